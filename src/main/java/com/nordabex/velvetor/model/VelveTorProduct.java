/*
 * Holds one purchasable product read from a JSON object with the keys prod_code, description,
 * credits and affected_items_count, and toJSON writes the same four keys back. The product code is
 * mapped between its wire string and the Code enum in both directions, and that string also serves
 * as the product's id. A JSONException from a missing key is printed and swallowed, so any fields
 * after the failing key keep their previous values.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VelveTorProduct implements JSONable<VelveTorProduct> {

    public Code code;
    public String description;
    public Long credits;
    public Long affectedItems;

    public VelveTorProduct(JSONObject obj){
        fromJSON(obj);
    }

    public enum Code {
        SHOWCASE("Showcase"),
        NAVIGATOR("Navi"),
        RENEW("Renew"),
        SLOT("SlotAd"),
        RENEW_ALL("RenewAll");

        public final String code;

        public String getCode() {
            return code;
        }

         Code(String code) {
            this.code = code;
        }

        /**
         * Reverse of getCode. Each wire string maps to its constant by exact, case-sensitive
         * match, so "navi" throws IllegalArgumentException, and a null string throws
         * NullPointerException in the switch.
         */
        static Code fromString(final String code){
             switch (code){
                 case "Showcase": return SHOWCASE;
                 case "Navi": return NAVIGATOR;
                 case "Renew": return RENEW;
                 case "SlotAd": return SLOT;
                 case "RenewAll": return RENEW_ALL;
                 default: throw new IllegalArgumentException("Invalid code: " + code);
             }
         }
    }



    /**
     * Returns the wire string of the code, e.g. "SlotAd" for SLOT, and throws NullPointerException
     * if code was never set.
     */
    public String getId() {
        return code.getCode();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = null;
        try  {
            obj = new JSONObject();
            obj.put("prod_code", code.getCode());
            obj.put("description", description);
            obj.put("credits", credits);
            obj.put("affected_items_count", affectedItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJSON(JSONObject obj) {
        try  {
            // An unknown prod_code throws IllegalArgumentException, which passes through the
            // JSONException handler below.
            code = Code.fromString(obj.getString("prod_code"));
            description = obj.getString("description");
            credits = obj.getLong("credits");
            affectedItems = obj.getLong("affected_items_count");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
