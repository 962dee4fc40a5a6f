/*
 * Holds the criteria of an ad search, turns them into request parameters in getHashMap, checks
 * whether they still equal the defaults, and builds chip labels for the screen. The constructor
 * leaves text and orderBy null, so setDefault must run, or text must be set, before
 * isFilterWithDefaultValues, which calls text.isEmpty. The price range, when set, is a from/to
 * pair: a negative from means let's talk, and a to of 500000 or more means no upper limit.
 */
package com.nordabex.velvetor.model;

import android.content.res.Resources;
import android.location.Location;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XTFilter {

    // TEXTUAL SEARCH
    public String text;

    // CATEGORY of the products you're searching for
    public List<XTCategory> categories;

    // ORDER OF THE SEARCH RESULTS
    public SortType orderBy;

    // OFFERT TYPE
    public OffertType offertType;

    // GEOLOCALIZATION
    public Location location;
    public String locationText;
    public boolean isProduct;

    // CONTRACT TYPE OF PUBLICITY
    public boolean isPrivate;
    public boolean isStore;

    // CONDITION OF THE PRODUCT
    public boolean isNew;
    public boolean isUsed;

    // DELIVERY METHODS
    public List<DeliveryMethod> deliveryMethods;

    // HIDE USER'S ADS
    public boolean hideMyAds;

    // FIXED PRICE
    public boolean isFixedPrice;

    // PRICE RANGE
    public List<Double> priceRange;

    // AD TYPE
    public int adType;

    // TOTAL
    public int totalCategories;
    /**
     * Counts of the available categories and delivery methods. getHashMap omits a list whose size
     * equals its count, since every option selected means no filter; with a count left at 0, any
     * non-empty selection is sent.
     */
    public int totalDeliveryMethods;


    /**
     * The lists start empty and adType is product; text, orderBy and the booleans stay null or
     * false until setDefault.
     */
    public XTFilter () {
        totalCategories = 0;
        totalDeliveryMethods = 0;
        categories = new ArrayList<>();
        deliveryMethods = new ArrayList<>();
        priceRange = new ArrayList<>();
        adType = AdType.PRODUCT.toInt();
    }

    /**
     * Both options of each pair set to true means either is accepted, which getHashMap sends as no
     * parameter; adType and the two totals are kept.
     */
    public void setDefault () {
        text = "";
        orderBy = SortType.DISTANCE;
        this.hideMyAds = false;
        this.isPrivate = true;
        this.isStore = true;
        this.isNew = true;
        this.isUsed = true;
        this.isFixedPrice = false;
        this.categories.clear();
        this.offertType = null;
        this.location = null;
        this.locationText = null;
        // The list is a public field and may have been replaced by one that cannot be cleared,
        // such as a fixed-size list; in that case a new empty list takes its place.
        try {
            this.deliveryMethods.clear();
        }catch (UnsupportedOperationException e) {
            e.printStackTrace();
            this.deliveryMethods = new ArrayList<>();
        }
        this.priceRange.clear();
    }

    public void setAdType (int type) {
        this.adType = type;
    }

    public void setOrderBy(SortType type) {
        this.orderBy = type;
    }

    /**
     * Returns true only when every checked field equals what setDefault sets. Condition and offer
     * type are compared only for product ads, and locationText and adType itself are not compared.
     */
    public static boolean isFilterWithDefaultValues (XTFilter filter) {

        // CHECK THE AD TYPE FOR PRODUCT PREVIEW
        if (filter.adType == AdType.PRODUCT.toInt()) {

            // CONDITION OF THE AD
            if(!filter.isNew)
                return false;

            if(!filter.isUsed)
                return false;

            if(filter.offertType != null)
                return false;
        }

        // TEXTUAL QUERY SEARCH
        if(!filter.text.isEmpty())
            return false;

        // ORDER BY
        if(filter.orderBy != SortType.DISTANCE)
            return false;

        // LOCATION
        if(filter.location != null)
            return false;

        // CATEGORIES
        if( filter.categories.size() > 0)
            return false;

        // FIXED PRICE
        if(filter.isFixedPrice)
            return false;

        // ACCOUNT TYPE CORRECT
        if(!filter.isPrivate)
            return false;

        if(!filter.isStore)
            return false;

        // HIDE USER'S ADS
        if(filter.hideMyAds)
            return false;

        // DELIVERY METHODS
        if(filter.deliveryMethods.size() > 0)
            return false;

        // PRICE RANGE
        if(filter.priceRange.size() > 0)
            return false;

        return true;
    }

    public HashMap<String, String> getHashMap() {
        HashMap<String, String> method = new HashMap<>();

        // TEXT QUERY
        if (this.text != null) method.put("text", this.text);

        // PUBLICITY TYPE
        if ( isPrivate && !isStore ) {
            // account_type is sent only when exactly one of private and store is chosen: 1 for
            // private only, 2 for store only; both or neither send nothing.
            method.put("account_type", "1");
        }
        if ( !isPrivate && isStore ) {
            method.put("account_type", "2");
        }

        // PRODUCT CONDITION
        if ( isNew && !isUsed ) {
            // conditions follows the same rule: 0 for new only, 1 for used only.
            method.put("conditions", "0");
        }
        if ( !isNew && isUsed ) {
            method.put("conditions", "1");
        }

        // CATEGORIES
        if( categories.size() > 0 && categories.size() != totalCategories)
            method.put("categories", getStringForPickerInterfaceList(categories));

        // DELIVERY METHODS
        if(deliveryMethods.size() > 0 && deliveryMethods.size() != totalDeliveryMethods)
            method.put("delivery_methods", getStringForPickerInterfaceList(deliveryMethods));

        // OFFERT TYPE
        if ( offertType != null ) {
           // An offer type id of 1 adds barter and 2 adds rent; any other id adds neither.
           switch (offertType.getId()) {
               case "1":
                   method.put("barter", "1");
                   break;
               case "2":
                   method.put("rent", "1");
                   break;
           }
        }

        // SORT ITEMS
        if (orderBy != null) {
            switch (orderBy) {
                case DISTANCE: // By distance
                    method.put("order_by", "distance");
                    break;
                case DATE: // By date
                    method.put("order_by", "date");
                    break;
                case LOW_TO_HIGH: // By price ASC
                    method.put("order_by", "price_asc");
                    break;
                case HIGH_TO_LOW: // By price DESC
                    method.put("order_by", "price_desc");
                    break;
            }
        }

        // FIXED PRICE
        method.put("fixed_price", (isFixedPrice) ? "1" : "0");

        // HIDE MY ADS
        method.put("hide_my_ads", (hideMyAds) ? "1" : "0");

        // PRICE RANGE
        if(priceRange.size() > 0) {

            // A to value at or above this is treated as no upper limit, and no price_max is sent.
            int MAX_VALUE = 500000;

            // FROM AND TO VALUES
            int fromValue = (int)Math.round(priceRange.get(0));
            // Both bounds are rounded to whole numbers, so 24.6 becomes 25; the list must hold at
            // least two values.
            int toValue = (int)Math.round(priceRange.get(1));

            // CHECK IF THE PRICE IS "LET'S TALK"
            if (fromValue < 0 && toValue == 0) {
                method.put("price_min", "0");
                method.put("price_max", "0");
                // Returning here skips the later steps, but fixed_price and hide_my_ads are
                // already in the map.
                return method;
            }

            // CHECK FROM VALUE
            if(fromValue < 0) {
                method.put("price_min", "0");
            }
            else if(fromValue >= 0) {
                // Math.max with 0.01 yields a double, so a from of 0 is sent as 0.01 and a from of
                // 25 as 25.0.
                method.put("price_min", String.valueOf(Math.max(0.01, fromValue)));
            }

            // CHECK TO VALUE
            if(toValue < MAX_VALUE) {
                // For example, a to of 300 sends 300, while a to of 500000 sends no price_max.
                method.put("price_max", String.valueOf(toValue));
            }

        }

        return method;
    }

    /**
     * Joins the PickerInterface ids with commas, so ids 3 and 7 give 3,7; a single item gives its
     * id alone. An empty list throws IndexOutOfBoundsException, and an item that is not a
     * PickerInterface throws ClassCastException.
     */
    public String getStringForPickerInterfaceList (List<?> list) {
        StringBuilder sb = new StringBuilder();
        if(list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                sb.append(((PickerInterface)list.get(i)).getId());
                if (i != list.size() - 1)
                    sb.append(",");
            }
            return sb.toString();
        }
        return ((PickerInterface)list.get(0)).getId();
    }

    /**
     * Chooses the label from the rounded bounds: -1 to 0 gives let's talk, 10 to 200 gives 10 -
     * 200, -1 to 200 gives < 200, 10 to 500000 gives > 10, and 0 to 500000 gives > 0. A pair of -1
     * to 500000 matches no branch and yields null.
     */
    public String getChipStringFromPriceRange (Resources resources) {
        String priceString = resources.getString(R.string.price) + ": ";
        int fromValue = (int)Math.round(priceRange.get(0));
        int toValue = (int)Math.round(priceRange.get(1));

        // DEFINE ANY TYPE OF OPERATOR ACCORDING TO THE MIN AND MAX VALUE
        if (fromValue < 0 && toValue <= 0) { // Let's talk
            priceString += resources.getString(R.string.letstalk);
        }else if (fromValue >= 0 && toValue < 500000) { // Range
            priceString += fromValue + " - " + toValue;
        }else if (toValue < 500000) {           // Less than
            priceString += "< " + toValue;
        }else if (fromValue > 0) {              // Bigger than
            priceString += "> " + fromValue;
        }else if (fromValue == 0) {             // From 0
            priceString += "> 0";
        }

        // NULL IF THE PRICE STRING ISN'T UPDATED
        return (!priceString.equals(resources.getString(R.string.price) + ": "))? priceString : null;
    }

    public String getChipStringFromPickerInterfaceList (Resources resources, List<?> list, int typeString) {
        String chipText = resources.getString(typeString) + ": ";
        // More than one selected item shows the multiple label; otherwise the single item's
        // display value is shown, so an empty list throws.
        if (list.size() > 1)
            return chipText + resources.getString(R.string.multiple_string);
        else
            return chipText + ((PickerInterface)list.get(0)).getValue();
    }


    /**
     * getId gives the numeric id as a string, and getValue gives a localised label read through
     * the application context.
     */
    public enum SortType implements PickerInterface {
        // Order by is made by velvetor only for the distance, the date and  the price
        DISTANCE(0),
        DATE(1),
        LOW_TO_HIGH(2),
        HIGH_TO_LOW(3);

        private int _id;
        SortType(int id) {
            this._id = id;
        }

        public int toInt () {
            return this._id;
        }

        /**
         * Ids outside 0 to 3 throw IllegalArgumentException.
         */
        public static SortType fromId (int id) {
            switch (id) {
                case 0:
                    return DISTANCE;
                case 1:
                    return DATE;
                case 2:
                    return LOW_TO_HIGH;
                case 3:
                    return HIGH_TO_LOW;
                default:
                    throw new IllegalArgumentException("Invalid XTAd type: " + id);
            }
        }

        @Override
        public String getId() {
            return String.valueOf(_id);
        }

        @Override
        public String getValue() {
            switch (_id) {
                case 0:
                    return VelveTorApplication.getAppContext().getResources().getString(R.string.filter_item_sort_picker_by_distance);
                case 1:
                    return VelveTorApplication.getAppContext().getResources().getString(R.string.filter_item_sort_picker_by_date);
                case 2:
                    return VelveTorApplication.getAppContext().getResources().getString(R.string.filter_item_sort_picker_by_price_asc);
                case 3:
                    return VelveTorApplication.getAppContext().getResources().getString(R.string.filter_item_sort_picker_by_price_desc);
                default:
                    return "";
            }
        }
    }
}
