/*
 * Models a marketplace ad and converts it to and from org.json objects. fromJSON fills the fields
 * from a server payload, and toJSON writes them back under the same keys; attributes travel as a
 * string in both directions. The constructors that take a JSONObject or a search list entry both
 * go through fromJSON, so a key that is absent leaves the zero or null default of a new instance.
 * The display helpers work on the parsed state. Most prices are formatted with the ad's own
 * currency, and dates pass through FormatUtils' time zone conversion. The percentage discount
 * counts as running until its expiry date, if one is set, has passed, and AdStatus maps the
 * integer status codes used in the JSON to enum constants.
 */
package com.nordabex.velvetor.model;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velvetor.jess.json.JSON;
import com.velvetor.jess.json.JSONInterface;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XTAd implements JSONable<XTAd> {
    /**
     * Boxed so that an unsaved ad can have no id. toJSON then omits the "id" key, because
     * org.json's put removes a key whose value is null.
     */
    private Long ID;
    /**
     * Taken from the _links.user.href path in fromJSON. getUserId falls back to it only when no
     * embedded user was parsed.
     */
    private long userID;

    public Date date_insert;
    public Date date_update;
    public Date date_expiry;
    public Date discountPercentageDateExpiry;

    public String title;
    public String position_description;
    public String desc;
    public XTImageUrls imageUrls;

    public Double latitude;
    public Double longitude;

    /**
     * Original price before a discount. fromJSON stores 0.0 when full_price is absent or null, and
     * getDiscount treats only a positive, non-NaN value as a set full price.
     */
    private Double fullPrice;
    public XTCurrency currency;
    private Double price;
    public XTCondition condition;
    /**
     * Null until setDeals is called; getDeals reports that case as 0.
     */
    private Long deals;

    private boolean in_showcase;

    public String imageNotification;

    public int active;
    /**
     * Integer flags from the JSON. isBarterEnabled treats any non-zero barter as on, while
     * isRentEnabled accepts only rent == 1.
     */
    public int barter;
    public int rent;
    public XTDeal active_deal;
    public long visits;

    public int multiple_quantity;
    /**
     * Percentage taken off price. It applies only when no positive full price is set and
     * discountPercentageDateExpiry, if present, has not passed.
     */
    public int discountPercentage;
    public int fixed_price;

    public int highligthed;
    public int durationTemp;
    /**
     * The value 1 marks a fixed position (isFixedPosition). fromJSON reads it before
     * position_description, lat and lng because the way those are parsed depends on it.
     */
    public int positionType;

    public String distance_unit;
    /**
     * Null when the server sent no usable distance; getDistance rounds it for display.
     */
    public Float distance;

    public AdType type;
    public AdStatus status;
    private List<XTTag> tags;
    private List<XTAd> related;

    public XTCategory category;
    private List<JoinAdDeliveryMethod> deliveryMethods;

    public XTFavoriteLink favorite; // not null if the Ad is a favorite

    public User user;

    private List<XTVideo> videos;
    private List<XTVideoPendingUpload> videoPendingUploads;
    private int videoMaxItems;

    /**
     * Free-form attributes, carried as a JSON string in the payload.
     */
    private JSONInterface attributes;

    public XTAd() {}
    public XTAd(long ad_id) {this.ID = ad_id;}
    public XTAd(JSONObject json) {fromJSON(json);}
    /**
     * Copies the i-th entry of l.ads by serializing it with toJSON and parsing the result, so the
     * new ad holds only what that JSON contains.
     */
    public XTAd(XTSearchList l, int i) {fromJSON(l.ads.get(i).toJSON());}

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // A null ID, latitude, longitude, title or description drops its key entirely, since
            // org.json's put removes the mapping for a null value. full_price, currency and price
            // use JSONObject.NULL instead, so their keys stay present.
            json.put("id", ID);
            // type is dereferenced without a null check, so it must be set before serializing.
            json.put("type", type.toInt());
            if (imageUrls != null) {
                json.put("image", imageUrls.toJSON());
            }
            json.put("name", title);
            json.put("description", desc);
            json.put("active", active);
            json.put("barter", barter);
            json.put("rent", rent);
            json.put("position_type", positionType);
            json.put("position_description", position_description);
            json.put("lat", latitude);
            json.put("lng", longitude);
            json.put("date_insert", FormatUtils.getInstance().stringFromDate(date_insert));
            json.put("date_update", FormatUtils.getInstance().stringFromDate(date_update));
            json.put("discount_percentage_date_expiry", FormatUtils.getInstance().stringFromDate(discountPercentageDateExpiry));
            json.put("discount_percentage", discountPercentage);
            json.put("fixed_price", fixed_price);

            if (condition != null) {
                json.put("conditions", condition.getId());
            }

            json.put("visits", visits);
            // A missing status is written as 0, the AdStatusPublished code.
            if (status == null) {
                json.put("status", 0);
            } else {
                json.put("status", status.getStatus());
            }
            json.put("multiple_quantity", multiple_quantity);
            json.put("highligthed", highligthed);
            if (this.fullPrice == null) {
                json.put("full_price", JSONObject.NULL);
            } else {
                // org.json's put throws for non-finite doubles, so a NaN full price, which
                // fromJSON can produce through optDouble, is written as null instead.
                json.put("full_price", this.fullPrice.isNaN() ? JSONObject.NULL : this.fullPrice);
            }
            json.put("date_expiry", FormatUtils.getInstance().stringFromDate(date_expiry));
            json.put("currency", currency == null ? JSONObject.NULL : currency.getValue());

            if(category != null) {
                json.put("category", category.toJSON());
            }

            if(condition != null) {
                json.put("conditions", condition.getId());
            }

            json.put("price", price == null ? JSONObject.NULL : price);

            if (attributes != null) {
                // attributes go out as a string, the same form fromJSON expects when it rebuilds
                // them.
                json.put("attributes", attributes.stringify());
            }

            // Entries without a delivery method are skipped. Each entry that is written keeps its
            // join id next to the nested method JSON.
            if(deliveryMethods != null && deliveryMethods.size() > 0) {
                JSONArray deliveryMethodsJoinJson = new JSONArray();
                for (JoinAdDeliveryMethod deliveryMethod : deliveryMethods) {
                    if (deliveryMethod.getDeliveryMethod() == null) {
                        continue;
                    }

                    JSONObject deliveryMethodJoinJson = new JSONObject();
                    deliveryMethodJoinJson.put("id", deliveryMethod.getJoinId());
                    deliveryMethodJoinJson.put("delivery_method", deliveryMethod.getDeliveryMethod().toJSON());
                    deliveryMethodsJoinJson.put(deliveryMethodJoinJson);
                }
                json.put("delivery_methods", deliveryMethodsJoinJson);

            }
        } catch (JSONException e) {
            // A JSONException here ends serialization early, and the partly filled object is still
            // returned.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Serializes this ad like {@link #toJSON()}, but without the currency, lat, lng
     * and position_description fields when they are set.
     */
    public JSONObject toJSONForSellFragment() {
        // isNull is also true for keys that hold JSONObject.NULL, so a currency written as
        // JSONObject.NULL stays in the result.
        JSONObject jsonObject = this.toJSON();

        if (!jsonObject.isNull("currency")) {
            jsonObject.remove("currency");
        }

        if (!jsonObject.isNull("lat")) {
            jsonObject.remove("lat");
        }

        if (!jsonObject.isNull("lng")) {
            jsonObject.remove("lng");
        }

        if (!jsonObject.isNull("position_description")) {
            jsonObject.remove("position_description");
        }

        return jsonObject;
    }


    @Override
    public void fromJSON(JSONObject json) {
        FormatUtils formatUtils = FormatUtils.getInstance();
        try {
            // Each key is read on its own. A JSONException from any getter jumps to the outer
            // catch, and every later field keeps its previous value.
            ID = json.isNull("id") ? null : json.getLong("id");

            type = json.isNull("type") ? null : AdType.fromId(json.getInt("type"));

            // A malformed image object is ignored and imageUrls stays unchanged, so the rest of
            // the ad still parses.
            if (json.isNull("image") == false) {

                try {
                    JSONObject jsonimages = json.getJSONObject("image");
                    imageUrls = new XTImageUrls(jsonimages);
                }
                catch (Exception e) {

                }

            }

            if(!json.isNull("distance") ) {
                // Distance arrives as text that may read NaN or null. For example, "2.5" becomes
                // 2.5f, while "NaN" clears the field; when the key is absent, the previous value
                // is kept.
                String distanceValue = json.getString("distance");
                if (!distanceValue.contains("NaN") && !distanceValue.contains("null")) {
                    distance = Float.valueOf(json.getString("distance"));
                } else {
                    distance = null;
                }
            }
            // optString returns an empty string for a missing key, so distance_unit and title are
            // strings rather than null after parsing.
            distance_unit = json.optString("distance_unit");

            title = json.optString("name");

            desc = json.isNull("description") ? null : json.getString("description");

            active = json.isNull("active") ? 0 : json.getInt("active");

            barter = json.isNull("barter") ? 0 : json.getInt("barter");

            rent = json.isNull("rent") ? 0 : json.getInt("rent");

            positionType = json.isNull("position_type") ? 0 : json.getInt("position_type");

            // For a fixed position the strict getters apply, so a non-numeric lat or lng throws
            // and stops the rest of parsing. Otherwise optDouble turns a value it cannot parse
            // into NaN.
            position_description = json.isNull("position_description") ? null : isFixedPosition() ?
                    json.getString("position_description") :
                    json.optString("position_description");

            latitude = json.isNull("lat") ? null : isFixedPosition() ? json.getDouble("lat") : json.optDouble("lat");

            longitude = json.isNull("lng") ? null : isFixedPosition() ? json.getDouble("lng") : json.optDouble("lng");

            price = json.isNull("price") ? null : json.getDouble("price");

            fixed_price = json.isNull("fixed_price") ? 0 : json.getInt("fixed_price");

            discountPercentage = json.isNull("discount_percentage") ? 0 : json.getInt("discount_percentage");

            // Dates are stored as FormatUtils parses them; the time zone shift is applied later,
            // in getDateInsert and getDateExpiry.
            discountPercentageDateExpiry = json.isNull("discount_percentage_date_expiry") ? null : formatUtils.dateFromString(json.optString("discount_percentage_date_expiry"));

            // A NullPointerException while parsing these dates is reported to Crashlytics with the
            // whole payload attached, and parsing then continues with the next fields.
            try {
                date_insert = json.isNull("date_insert") ? null : formatUtils.dateFromString(json.optString("date_insert"));

                date_update = json.isNull("date_update") ? null : formatUtils.dateFromString(json.optString("date_update"));

                date_expiry = json.isNull("date_expiry") ? null : formatUtils.dateFromString(json.optString("date_expiry"));
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("Crash_report_date_insert", json.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (!json.isNull("conditions")) {

                condition = new XTCondition(json.getInt("conditions"));
            }

            visits = json.optLong("visits");

            if (!json.isNull("status")) {
                // AdStatus.fromId throws IllegalArgumentException for codes outside 0 to 3. The
                // JSONException handler does not catch it, so it propagates to the caller.
                status = AdStatus.fromId(json.getInt("status"));
            }

            multiple_quantity = json.isNull("multiple_quantity") ? 0 : json.getInt("multiple_quantity");

            highligthed = json.isNull("highligthed") ? 0 : json.getInt("highligthed");

            // A missing or null full_price becomes 0.0, which getDiscount treats as unset; a
            // non-numeric value becomes NaN through optDouble.
            fullPrice = !json.isNull("full_price") && !json.isNull("full_price") ? json.optDouble("full_price") : 0.0;

            if (!json.isNull("currency")) {
                currency = XTCurrency.fromDef(json.getString("currency"));
            }

            //#. add category
            JSONObject ojCat = json.optJSONObject("category");
            if (ojCat != null) {
                category = new XTCategory(ojCat);
            }

            //#. add user
            JSONObject ojUser = json.optJSONObject("user");
            if (ojUser != null) {
                user = new User(ojUser);
            }

            //#. add favorite
            JSONObject ojFavorite = json.optJSONObject("favorite");
            if(ojFavorite != null) {
                favorite = new XTFavoriteLink(ojFavorite);
            }

            // get user id
            JSONObject links = json.optJSONObject("_links");
            if (links != null) {

                JSONObject oj = links.optJSONObject("user");
                if (oj != null) {
                    // The user id is the last path segment of the link, so an href ending in
                    // /users/42 gives 42.
                    userID = Long.parseLong(Uri.parse(oj.getString("href")).getLastPathSegment());
                }
            }

            JSONArray arrVideos = json.optJSONArray("videos");
            if (arrVideos != null && arrVideos.length() > 0) {
                // A list is created only for a non-empty array, so an empty array leaves the field
                // null. The getters for videos and pending uploads substitute an empty list.
                videos = new ArrayList<>(arrVideos.length());
                for (int i=0; i < arrVideos.length(); i++) {
                    videos.add(new XTVideo(arrVideos.getJSONObject(i)));
                }
            }
            JSONArray arrVideoPendingUploads = json.optJSONArray("video_pending_uploads");
            if (arrVideoPendingUploads != null && arrVideoPendingUploads.length() > 0) {
                videoPendingUploads = new ArrayList<>(arrVideoPendingUploads.length());
                for (int i=0; i < arrVideoPendingUploads.length(); i++) {
                    videoPendingUploads.add(new XTVideoPendingUpload(arrVideoPendingUploads.getJSONObject(i)));
                }
            }
            // 0 when the key is missing.
            videoMaxItems = json.optInt("video_max_items");

            // Only an actual object builds a deal; null or a non-object value keeps the previous
            // active_deal.
            if (json.isNull("active_deal") == false && json.optJSONObject("active_deal") != null) {

                active_deal = new XTDeal(json.getJSONObject("active_deal"));
            }

            in_showcase = json.isNull("in_showcase") ? false : json.getBoolean("in_showcase");

            JSONArray arrTags = json.optJSONArray("tags");
            if (arrTags != null && arrTags.length() > 0) {
                tags = new ArrayList<>(arrTags.length());
                for (int i=0; i < arrTags.length(); i++) {
                    tags.add(new XTTag(arrTags.getJSONObject(i)));
                }
            }

            JSONArray arrRelated = json.optJSONArray("related");
            if (arrRelated != null && arrRelated.length() > 0) {
                related = new ArrayList<>(arrRelated.length());
                for (int i=0; i<arrRelated.length(); i++) {
                    // Related ads are parsed recursively by the same rules, including their own
                    // related arrays.
                    related.add(new XTAd(arrRelated.getJSONObject(i)));
                }
            }
            JSONArray arrDeliveryMethods = json.optJSONArray("delivery_methods");
            if(arrDeliveryMethods != null && arrDeliveryMethods.length() > 0) {
                deliveryMethods = new ArrayList<>(arrDeliveryMethods.length());
                for (int i=0; i<arrDeliveryMethods.length(); i++) {
                    deliveryMethods.add(new JoinAdDeliveryMethod(arrDeliveryMethods.getJSONObject(i)));
                }
            }

            // The attributes string is wrapped in a JSON instance, mirroring the stringify call in
            // toJSON.
            attributes = json.isNull("attributes") ? null : new JSON(json.getString("attributes"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Long getId() { return ID;}

    /**
     * Prefers the id of the embedded user. Without one it returns the id taken from _links, which
     * is 0 if neither was present.
     */
    public long getUserId() {
        return user != null ? user.getIdLong() : userID;
    }

    public boolean isBarterEnabled() { return barter != 0;}

    public boolean isRentEnabled() { return rent == 1; }

    /**
     * An ad without an expiry date never counts as expired. Otherwise the current time is compared
     * with the time-zone-adjusted expiry.
     */
    public boolean isExpired() {
        if (getDateExpiry() == null) return false;
        return Calendar.getInstance().getTime().after(getDateExpiry());
    }

    public List<XTAd> getRelated() { return related; }

    public void setDeals(long nDeals) { deals = nDeals; }

    public long getDeals() {
        if(deals == null) {
            return 0;
        } else {
            return deals;
        }
    }

    public String getPrice() {
        // currency must be non-null here, and in getFullPrice.
        return getLocalizedPrice() + " " + currency.getValue();
    }

    public String getFullPrice() {
        return getLocalizedFullPrice() + " " + currency.getValue();
    }

    public String getVisits() {
        return Long.toString(visits);
    }

    public boolean isFixedPosition() { return positionType == 1; }

    public String getDate_insert() {
        return FormatUtils.getInstance().prettyStringFromDateWithoutTimeZone(getDateInsert());
    }

    public Date getDateInsert() {
        if (date_insert == null) return null;
        return FormatUtils.getInstance().timezoneFromDate(date_insert);
    }

    public String getDate_expiry() {
        return FormatUtils.getInstance().prettyStringFromDateWithTimeZone(getDateExpiry());
    }

    public Date getDateExpiry() {
        if (date_expiry == null) return null;
        return FormatUtils.getInstance().timezoneFromDate(date_expiry);
    }

    public boolean hasFixedPrice() {
        return fixed_price == 1;
    }

    public boolean isMyFavorite() {
        return favorite != null;
    }

    /**
     * Returns 0 when a positive full price is set, which wins over any percentage; 1 when a
     * positive percentage is running; and -1 otherwise. For example, fullPrice 0.0 with
     * discountPercentage 20 and an expiry tomorrow gives 1, while the same ad with an expiry
     * yesterday gives -1.
     */
    public int getDiscount() {
        if (fullPrice != null && !fullPrice.isNaN() && fullPrice > 0) {
            return 0; // a full price is set
        }

        if (discountPercentage > 0  && !isTodayAfterDiscountPercentageDateExpiry()) {
            return 1; // percentage discount meaning if x percentage discount is set to active, return 1
        }
        return -1;
    }

    public String getDiscountText() {
        // The full price case returns the formatted full price. fullPrice is unboxed here, and
        // getDiscount returning 0 guarantees that it is non-null.
        if (getDiscount() == 0) { // full_price
            return getLocalizedPriceFromInputPrice(fullPrice);
        } else if (getDiscount() == 1) {

            // A 20 percent discount yields the discounted_by text followed by " 20%". When an
            // expiry is set, a new line follows with either the hours left or the end date.
            String text = VelveTorApplication.getAppContext().getResources().getString(R.string.discounted_by) + " " + discountPercentage + "%";

            if (discountPercentageDateExpiry != null) {

                text = text.concat("\n");

                // Within a day of the expiry the remaining hours are shown; otherwise the end date
                // is shown.
                if (isDiscountPercentageDateExpiryTo24Hours()) {

                    String fmtHours = FormatUtils.getInstance().getHoursRemaining(convertDiscountPercentageDateExpiryFromUtc());
                    String date = VelveTorApplication.getAppContext().getResources().getString(R.string.ancora_per) + fmtHours;
                    return text.concat(date);

                } else {

                    String fmtDate = FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(convertDiscountPercentageDateExpiryFromUtc());
                    String date = VelveTorApplication.getAppContext().getResources().getString(R.string.until_to) + fmtDate;
                    return text.concat(date);
                }
            }

            return text;
        }

        return null;
    }

    public Date convertDiscountPercentageDateExpiryFromUtc() {

        // Passes the stored Date through its toString text into FormatUtils' UTC parser, so
        // discountPercentageDateExpiry must be non-null.
        return FormatUtils.getInstance().getUTCDateFromString(discountPercentageDateExpiry.toString());
    }

    public boolean isDiscountPercentageDateExpiryTo24Hours() {

        if (discountPercentageDateExpiry == null) return false;

        GregorianCalendar todayDate = new GregorianCalendar(); /** Today */
        todayDate.setTime(new Date());

        GregorianCalendar expiredDate = new GregorianCalendar();
        expiredDate.setTime(convertDiscountPercentageDateExpiryFromUtc());


        // The absolute difference is truncated to whole days, so anything under 24 hours on either
        // side of now gives 0. An expiry 23 hours ahead returns true, while one 25 hours ahead
        // returns false, and so does one 25 hours in the past.
        long diff = Math.abs(expiredDate.getTimeInMillis() - todayDate.getTimeInMillis());
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        if(diffDays == 0)
            return true;
        else
            return false;
    }

    private boolean isTodayAfterDiscountPercentageDateExpiry() {

        // With no expiry set, the discount never lapses.
        if (discountPercentageDateExpiry == null) return false;

        GregorianCalendar todayDate = new GregorianCalendar(); /** Today */
        todayDate.setTime(new Date());

        GregorianCalendar expiredDate = new GregorianCalendar();
        expiredDate.setTime(convertDiscountPercentageDateExpiryFromUtc());
        return todayDate.after(expiredDate);
    }

    //return null if no distance available
    public Float getDistance() {
        if(distance == null)
            return null;
        // Going through Float.toString keeps the decimal digits as printed rather than the float's
        // exact binary value. Rounding UP moves away from zero, so 1.231 becomes 1.24 while 1.23
        // stays 1.23.
        BigDecimal bd = new BigDecimal(Float.toString(distance));
        bd = bd.setScale(2, RoundingMode.UP);
        return bd.floatValue();
    }

    public String getDistanceAsString() {
        return getDistance() + " " + distance_unit;
    }

    public String getDaysRemaining(Context context) {
        // null when the ad has no expiry date.
        return getDateExpiry() != null ? FormatUtils.getInstance().getDaysRemaining(context, getDateExpiry()) : null;
    }

    public boolean getInShowcase() {
        return in_showcase;
    }

    public List<XTTag> getTags()
    {
        return tags;
    }

    public List<JoinAdDeliveryMethod> getJoinAdDeliveryMethods() {
        return deliveryMethods;
    }

    public List<DeliveryMethod> getDeliveryMethods() {
        // Returns an immutable empty list when there are no join entries. Otherwise it returns a
        // new list of the non-null methods, so changes to that list do not reach the ad.
        if(deliveryMethods == null || deliveryMethods.isEmpty()) return Collections.emptyList();

        List<DeliveryMethod> deliveryMethodList = new ArrayList<>();
        for (JoinAdDeliveryMethod joinAdDeliveryMethod : deliveryMethods) {
            if (joinAdDeliveryMethod.getDeliveryMethod() != null) {
                deliveryMethodList.add(joinAdDeliveryMethod.getDeliveryMethod());
            }
        }

        return deliveryMethodList;
    }

    public void setDeliveryMethods(List<JoinAdDeliveryMethod> deliveryMethods) { this.deliveryMethods = deliveryMethods; }

    public String getImageForChat() {
        // imageUrls must be non-null.
        return ChatImageURLsHandler.getInstance().getImageNameFromFullURL(imageUrls.getImageUrl(XTImageUrls.Size.DEFAULT), ChatImageURLsHandler.Size.DEFAULT);
    }

    public Double getRawPrice() {
        return price;
    }

    public Double getRawFullPrice() {
        return  fullPrice;
    }


    public String getLocalizedPrice() {
        return getLocalizedPriceFromInputPrice(this.price);
    }

    public String getLocalizedFullPrice() {
        // Formats with the default locale's currency instance rather than the ad's currency, and
        // needs fullPrice to be non-null.
        return NumberFormat.getCurrencyInstance().format(this.fullPrice);
    }

    public String getLocalizedPriceFromInputPrice(double _price) {
        // A price of zero or less is shown as the letstalk string instead of an amount.
        if (_price > 0) {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            DecimalFormat df = new DecimalFormat(".##");
            // currency must be non-null, and its value must be a code that Currency.getInstance
            // accepts.
            format.setCurrency(Currency.getInstance(currency.getValue()));

            // This relies on the currency format printing two fraction digits. A whole price such
            // as 12.0 formats to, for example, "12.00", loses its last three characters and shows
            // as "12". 12.5 loses only the trailing zero to give "12.5", and 12.25 is kept as it
            // is. The XTCurrency symbol is appended after a space.
            if (_price % 1 == 0) {
                String priceformatted = deleteCurrencyFromFormattedString(format.format(_price));
                return  priceformatted.substring(0, priceformatted.length() - 3) + " " + currency.getSymbol();

            } else if ((_price * 10) % 1 == 0) {
                String priceformatted = deleteCurrencyFromFormattedString(format.format(_price));
                return  priceformatted.substring(0, priceformatted.length() - 1) + " " + currency.getSymbol();
            } else {
                return deleteCurrencyFromFormattedString(format.format(_price)) + " " + currency.getSymbol();
            }
        } else {
            return VelveTorApplication.getAppContext().getResources().getString(R.string.letstalk);
        }
    }

    public void setId(Long id) { ID = id; }

    public void setPrice(Double price) { this.price = price; }

    public void setFullPrice(Double fullPrice) { this.fullPrice = fullPrice; }

    /**
     * Trims non-digit characters from both ends while keeping inner separators, so "€12.00"
     * becomes "12.00" and "12,00 €" becomes "12,00".
     */
    private String deleteCurrencyFromFormattedString(String _string) {
        char[] cArray = _string.toCharArray();

        int lastCharToCancel = 0;

        int firstCharToCancel = 0;

        for (int i = cArray.length - 1; i >= 0 && !isANumber(cArray[i]); i--) {
            lastCharToCancel++;
        }

        for (int i = 0; i < cArray.length - 1 && !isANumber(cArray[i]); i++) {
            firstCharToCancel++;
        }

        return _string.substring(firstCharToCancel,_string.length() - lastCharToCancel);
    }

    private boolean isANumber(char c) {
        // Only ASCII digits count, so other characters at the ends are trimmed along with currency
        // symbols.
        return c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9';
    }

    public Double getPriceWithDiscountPercentage() {

        // A null price yields 0.0.
        if (price == null) {
            return 0.0;
        } else if (getDiscount() != 1) {
            return price; // not a discount percentage, returning full price
        } else if (isTodayAfterDiscountPercentageDateExpiry()) {
            return price; // discount expired, returning full published price
        }
        // For example, price 50.0 with 20 percent gives 50.0 - 50.0 * 20 / 100 = 40.0. The
        // multiplication is done in double, so the percentage is not truncated.
        return price - (price * discountPercentage / 100);
    }

    public List<XTVideo> getVideos() {
        // Returns a fresh empty list when none were parsed; items added to it are not stored on
        // the ad. getVideoPendingUploads behaves the same way.
        if (videos == null) {
            return new ArrayList<>();
        }
        return videos;
    }

    public List<XTVideoPendingUpload> getVideoPendingUploads() {
        if (videoPendingUploads == null) {
            return new ArrayList<>();
        }
        return videoPendingUploads;
    }

    public void setAttributes(JSONInterface attributes) {
        this.attributes = attributes;
    }

    public JSONInterface getAttributes() {
        return attributes;
    }

    /**
     * Codes 0 to 3 match the integers read and written under the status key.
     */
    public enum AdStatus {
        AdStatusPublished(0),
        AdStatusSold(1),
        AdStatusClosed(2),
        AdStatusBlocked(3);

        private int _id;

        AdStatus(int id) {
            this._id = id;
        }

        public int getStatus() {
            return _id;
        }

        public static AdStatus fromId(int id) {
            switch (id) {
                case 0:
                    return AdStatusPublished;
                case 1:
                    return AdStatusSold;
                case 2:
                    return AdStatusClosed;
                case 3:
                    return AdStatusBlocked;
                default:
                    throw new IllegalArgumentException("Invalid XTAd status: " + id);
            }
        }
    }
}
