/*
 * Models an account profile that moves between server JSON, Android Parcels and display text.
 * fromJSON fills the fields from a server object, including a nested avatar, store, payment
 * methods and follow link, and toJSON writes most plain fields back under the same snake_case
 * keys. writeToParcel and the Parcel constructor carry only a subset of the fields and must write
 * and read them in the same order. The remaining methods derive display strings such as the
 * subtitle, full name, location and positive-feedback percentage from the loaded fields.
 */
package com.nordabex.velvetor.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordabex.velvetor.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements JSONable<User>, Parcelable {



    /**
     * Account kinds with the integer codes the server uses; fromId and fromString accept only 1
     * and 2 and throw IllegalArgumentException for anything else.
     */
    public enum AccountType {
        USER(1),
        STORE(2);

        private int _id;
        AccountType(int id) {
            _id = id;
        }

        public int toInt() {
            return _id;
        }

        /**
         * Returns the code as text, "1" or "2", which fromString turns back into the same
         * constant.
         */
        public String toTypeString() {
            switch (_id) {
                case 1:
                    return "1";
                case 2:
                    return "2";
                default:
                    throw new IllegalArgumentException("Invalid account type: " + _id);
            }
        }

        /**
         * A null argument throws NullPointerException, because a Java switch on a null String does
         * so.
         */
        public static AccountType fromString(String accountType) {
            switch (accountType) {
                case "1":
                    return USER;
                case "2":
                    return STORE;
                default:
                    throw new IllegalArgumentException("Invalid account type: " + accountType);
            }
        }

        public static AccountType fromId(int id) {
            switch (id) {
                case 1:
                    return USER;
                case 2:
                    return STORE;
                default:
                    throw new IllegalArgumentException("Invalid account type: " + id);
            }
        }

    }

    /**
     * Position kinds coded 0 to 2; fromId throws IllegalArgumentException outside that range, and
     * fromJSON lets that exception through for an unknown position_type.
     */
    public enum PositionType {
        NO_POSITION(0),
        FIXED_POSITION(1),
        MOBILE_POSITION(2);

        private int _id;
        PositionType(int id) {
            _id = id;
        }

        public int toInt() {
            return _id;
        }

        public static PositionType fromId(int id) {
            switch (id) {
                case 0:
                    return NO_POSITION;
                case 1:
                    return FIXED_POSITION;
                case 2:
                    return MOBILE_POSITION;
                default:
                    throw new IllegalArgumentException("Invalid position type: " + id);
            }
        }

    }

    /**
     * Boxed so that an absent id can be represented; getIdLong unboxes it and throws
     * NullPointerException while it is null.
     */
    private Long ID;
    public String email;
    public String username;
    private boolean isBanned;
    public XTImageUrls avatar;
    public PositionType positionType;
    public Date registerDate;
    public AccountType accountType;
    /**
     * fromJSON appends to this list rather than replacing it.
     */
    private List<PaymentMethod> payment_methods = new ArrayList<>();
    public String password;

    public String positionDescription;
    public Double lat;
    public Double lon;
    public Date dateOfBirth;
    public String placeOfBirth;
    public String country_code;
    public String country;
    public String city;
    public String zipCode;
    public String address;
    public String name;
    public String surname;
    public XTGender gender;
    public long feedbackPositive;
    public long feedbackNegative;
    public String profileStatus;
    public Date profileStatusDate;
    public long adCounter;
    public String phone;
    public String deliveryAndReturnsInfo;

    public Date navigatorDateExpiry;

    public XTCurrency currency;
    public String language;
    public String timezone;
    /**
     * Stored raw; getPositionCheckin and setPositionCheckin treat null, empty and the literal text
     * "null" as no check-in.
     */
    private String positionCheckin;
    /**
     * Store id parsed from the last path segment of the _links store href; getStoreId uses it only
     * when no embedded store object was parsed, and it stays 0 otherwise.
     */
    private long storeID;

    public XTFollowLink followLink;

    public Store store;



    /**
     * Throws IllegalArgumentException when a required key, id or username, is missing.
     */
    public User(final JSONObject json) {
        super();
        fromJSON(json);
    }

    public User() {}

    public long getIdLong() {
        return ID;
    }


    /**
     * Keys mirror those read by fromJSON, except that avatar, store, payment methods, follow link
     * and the ban flag are not written; dates are turned into text with
     * FormatUtils.stringFromDate.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject jot = new JSONObject();
        try {
            FormatUtils formatUtils = FormatUtils.getInstance();
            // In org.json, putting a null value removes the key, so null fields are left out of
            // the output rather than written as JSON null.
            jot.put("id", ID);
            jot.put("e_mail", email);
            jot.put("username", username);
            jot.put("password", password);
            if (positionType != null) jot.put("position_type", positionType.toInt());
            if (registerDate != null) jot.put("register_date", formatUtils.stringFromDate(registerDate));
            jot.put("account_type", accountType.toInt());
            jot.put("position_description", positionDescription);
            jot.put("lat", lat);
            jot.put("lng", lon);
            jot.put("date_of_birth", formatUtils.stringFromDate(dateOfBirth));
            jot.put("place_of_birth", placeOfBirth);
            jot.put("country_code", country_code);
            jot.put("city", city);
            jot.put("zip_code", zipCode);
            jot.put("address", address);
            jot.put("name", name);
            jot.put("surname", surname);
            jot.put("gender", gender == null ? null : gender.toString());
            jot.put("feedback_positive", feedbackPositive);
            jot.put("feedback_negative", feedbackNegative);
            jot.put("profile_status", profileStatus);
            jot.put("profile_status_date", formatUtils.stringFromDate(profileStatusDate));
            jot.put("ad_counter", adCounter);
            jot.put("phone", phone);
            jot.put("navigator_date_expiry", formatUtils.stringFromDate(navigatorDateExpiry));
            jot.put("default_currency", currency);
            jot.put("default_language", language);
            jot.put("default_timezone", timezone);
            jot.put("default_country", country);
            jot.put("check_in", positionCheckin);
            jot.put("delivery_info", deliveryAndReturnsInfo);
        } catch (JSONException e) {
            // A JSONException is only printed, and the object filled so far is still returned.
            e.printStackTrace();
        }

        return jot;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only a subset is written: avatar, account and position types, register, birth and
     * profile-status dates, currency, country, check-in, gender, ban flag, follow link, store and
     * payment methods are left at their defaults on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Each nullable boxed number is preceded by a presence byte, 0 for null or 1 followed by
        // the value, and the Parcel constructor checks that byte before reading.
        if (this.ID == null) dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeLong(ID);
        }
        dest.writeString(this.email);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.positionDescription);
        if (this.lat == null) dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(lat);
        }
        if (this.lon == null) dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(lon);
        }
        dest.writeString(this.placeOfBirth);
        dest.writeString(this.country_code);
        dest.writeString(this.city);
        dest.writeString(this.zipCode);
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeString(this.surname);
        dest.writeLong(this.feedbackPositive);
        dest.writeLong(this.feedbackNegative);
        dest.writeString(this.profileStatus);
        dest.writeLong(this.adCounter);
        dest.writeString(this.phone);
        // The date crosses the parcel as formatted text and is parsed back with dateFromString in
        // the constructor.
        dest.writeString(FormatUtils.getInstance().stringFromDate(this.navigatorDateExpiry));
        dest.writeString(this.language);
        dest.writeString(this.timezone);
        dest.writeLong(this.storeID);
        dest.writeString(deliveryAndReturnsInfo);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or reordering a
     * field means changing both methods together.
     */
    protected User(Parcel in) {
        if (in.readByte() == 0)
            this.ID = null;
        else this.ID = in.readLong();
        this.email = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.positionDescription = in.readString();
        if (in.readByte() == 0)
            this.lat = null;
        else this.lat = in.readDouble();
        if (in.readByte() == 0)
            this.lon = null;
        else this.lon = in.readDouble();
        this.placeOfBirth = in.readString();
        this.country_code = in.readString();
        this.city = in.readString();
        this.zipCode = in.readString();
        this.address = in.readString();
        this.name = in.readString();
        this.surname = in.readString();
        this.feedbackPositive = in.readLong();
        this.feedbackNegative = in.readLong();
        this.profileStatus = in.readString();
        this.adCounter = in.readLong();
        this.phone = in.readString();
        this.navigatorDateExpiry = FormatUtils.getInstance().dateFromString(in.readString());
        this.language = in.readString();
        this.timezone = in.readString();
        this.storeID = in.readLong();
        this.deliveryAndReturnsInfo = in.readString();
    }

    /**
     * Only id and username are required; most other keys become null, or 0 for the counters, when
     * absent or JSON null. A JSONException is rethrown as IllegalArgumentException carrying the
     * whole object text, while IllegalArgumentException from the enum lookups passes through
     * unchanged.
     */
    @Override
    public void fromJSON(JSONObject jot) {
        try {
            FormatUtils fu = FormatUtils.getInstance();
            ID = jot.getLong("id");
            email = jot.isNull("e_mail") ? null : jot.getString("e_mail");
            username = jot.getString("username");
            // The avatar is assigned only when present, so a missing avatar keeps whatever value
            // the field already held.
            if (!jot.isNull("avatar")) {
                JSONObject avatar = jot.getJSONObject("avatar");
                this.avatar = new XTImageUrls(avatar);
            }
            password = jot.isNull("password") ? null : jot.getString("password");
            registerDate = !jot.isNull("register_date") ? fu.dateFromString(jot.optString("register_date")) : null;
            accountType = !jot.isNull("account_type") ? AccountType.fromId(jot.getInt("account_type")) : null;
            positionType = !jot.isNull("position_type") ? PositionType.fromId(jot.optInt("position_type")) : null;
            // For a fixed position the description must be a JSON string, since getString throws
            // otherwise; for other position types optString turns any value into text.
            positionDescription = !jot.isNull("position_description") ? (positionType == PositionType.FIXED_POSITION ? jot.getString("position_description") : jot.optString("position_description")) : null;
            lat = !jot.isNull("lat") ? jot.optDouble("lat") : null;
            lon = !jot.isNull("lng") ? jot.optDouble("lng") : null;
            dateOfBirth = !jot.isNull("date_of_birth") ? fu.dateFromString(jot.optString("date_of_birth")) : null;
            placeOfBirth = !jot.isNull("place_of_birth") ? jot.optString("place_of_birth") : null;
            country_code = !jot.isNull("country_code") ? jot.optString("country_code") : null;
            city = !jot.isNull("city") ? jot.optString("city") : null;
            zipCode = !jot.isNull("zip_code") ? jot.optString("zip_code") : null;
            address = !jot.isNull("address") ? jot.optString("address") : null;
            name = !jot.isNull("name") ? jot.optString("name") : null;
            surname = !jot.isNull("surname") ? jot.optString("surname") : null;
            gender = !jot.isNull("gender") ? XTGender.fromString(jot.optString("gender")) : null;
            feedbackPositive = !jot.isNull("feedback_positive") ? jot.optLong("feedback_positive") : 0;
            feedbackNegative = !jot.isNull("feedback_negative") ? jot.optLong("feedback_negative") : 0;
            profileStatus = !jot.isNull("profile_status") ? jot.optString("profile_status") : null;
            profileStatusDate = !jot.isNull("profile_status_date") ? fu.dateFromString(jot.optString("profile_status_date")) : null;
            adCounter = !jot.isNull("ad_counter") ? jot.optLong("ad_counter") : 0;
            phone = !jot.isNull("phone") ? jot.optString("phone") : null;
            navigatorDateExpiry = !jot.isNull("navigator_date_expiry") ? fu.dateFromString(jot.optString("navigator_date_expiry")) : null;
            currency = !jot.isNull("default_currency") ? XTCurrency.fromDef(jot.getString("default_currency")) : null;
            language = !jot.isNull("default_language") ? jot.getString("default_language") : null;
            timezone = !jot.isNull("default_timezone") ? jot.getString("default_timezone") : null;
            country = !jot.isNull("default_country") ? jot.optString("default_country") : null;
            positionCheckin = !jot.isNull("check_in") ? jot.optString("check_in") : null;
            // A missing or null ban entry reads as not banned.
            isBanned = !jot.isNull("ban") && jot.optBoolean("ban");
            deliveryAndReturnsInfo = !jot.isNull("delivery_info") ? jot.optString("delivery_info") : null;


            // optJSONObject returns null when the key is absent or not an object, so a store given
            // in another form is ignored.
            final JSONObject store = jot.optJSONObject("store");
            if (store != null) {
                this.store = new Store(store);
            }

            // Each array element must be an object, or getJSONObject throws and the whole parse
            // fails.
            if (!jot.isNull("payment_methods")) {
                final JSONArray payment_methods = jot.getJSONArray("payment_methods");
                for (int i = 0; i < payment_methods.length(); i++) {
                    this.payment_methods.add(new PaymentMethod(payment_methods.getJSONObject(i)));
                }
            }

            final JSONObject jo_follow = jot.optJSONObject("followed");
            if (jo_follow != null) {
                this.followLink = new XTFollowLink(jo_follow);
            }

            JSONObject links = !jot.isNull("_links") ? jot.getJSONObject("_links") : null;
            if (links != null) {
                JSONObject storeLink = !jot.isNull("store") ? links.optJSONObject("store") : null;
                if (storeLink != null) {
                    // the store id is the last path segment of the store link
                    Uri uri = Uri.parse(storeLink.getString("href"));
                    // For an href ending in "/stores/42" this gives 42; a last segment that is not
                    // a number throws NumberFormatException, which the JSONException handler below
                    // does not convert.
                    storeID = Long.parseLong(uri.getLastPathSegment());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Malformed json: " + jot);
        }
    }

    /**
     * Prefers the id of the embedded store and falls back to the id parsed from the link.
     */
    public long getStoreId() {
        return store != null ? store.getId() : storeID;
    }

    public long getFeedbackTotal() {
        return feedbackNegative + feedbackPositive;
    }

    /**
     * Example: 3 positive and 1 negative give 3 / 4 * 100 = 75, formatted with no decimals as
     * "75"; with no feedback at all it returns "0" without dividing.
     */
    public String getFeedbackPositivePercentual() {
        if(getFeedbackTotal() == 0)
            return String.format("%.0f", 0f);

        return String.format("%.00f", (((float) feedbackPositive / (float) getFeedbackTotal())*100));
    }

    /**
     * Joins full name and location with " | " when both are non-empty (name N and location L give
     * "N | L"), returns whichever one is non-empty otherwise, and returns "" when both are empty.
     */
    public String getSubtitle() {
        return !isEmptyString(getCompleteName()) && !isEmptyString(getLocation())?
                getCompleteName()+" | "+ getLocation() :
                isEmptyString(getCompleteName()) && isEmptyString(getLocation())?
                        "" :
                        !isEmptyString(getCompleteName())?
                                getCompleteName() :
                                getLocation();
    }

    /**
     * Returns the empty string when both name and surname are empty.
     */
    public String getCompleteName() {
        // Non-empty name and surname are joined with one space; when only one of them is
        // non-empty, that one is returned alone.
        return !isEmptyString(name) && !isEmptyString(surname)?
                name+" "+surname :
                isEmptyString(name) && isEmptyString(surname)?
                        "" :
                        !isEmptyString(name)?
                                name :
                                surname;
    }

    /**
     * With city "Rome" and country "Italy" this returns "Rome, Italy"; when only one of the two is
     * non-empty, that one is returned alone.
     */
    public String getLocation() {
        return !isEmptyString(city) && country != null && !isEmptyString(country)?
               city+", "+country :
               isEmptyString(city) && country != null && isEmptyString(country)?
                       "" :
                       !isEmptyString(city)?
                               city :
                               country;
    }

    /**
     * Null counts as empty, while text made only of whitespace counts as non-empty.
     */
    public static boolean isEmptyString(String s){
        if (s == null){
            return true;
        }
        return s.isEmpty();
    }

    public boolean hasFollow() {
        return this.followLink != null;
    }


    /**
     * Reads from the embedded store, so it needs fromJSON to have parsed a store object.
     */
    public String getStoreName() {
        return store.store_name;
    }

    public String getPositionCheckin() {
        // Normalizes the three no-check-in forms to null for callers.
        return this.positionCheckin == null || this.positionCheckin.isEmpty() || this.positionCheckin.equals("null") ? null : this.positionCheckin;
    }

    public void setPositionCheckin(String positionCheckin) {
        // A null, empty or "null" argument keeps the current value instead of clearing it, so this
        // setter cannot reset the check-in.
        this.positionCheckin = positionCheckin == null || positionCheckin.isEmpty() || positionCheckin.equals("null") ? this.positionCheckin : positionCheckin;
    }

    public boolean isBanned() {
        return isBanned;
    }


    public List<PaymentMethod> getPayment_methods() {
        // Returns the field itself, so callers' changes to the list affect this user.
        return payment_methods;
    }



    /**
     * Android uses this to rebuild users from a Parcel through the protected constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
