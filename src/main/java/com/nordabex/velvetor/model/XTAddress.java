/*
 * Maps a delivery address between the server's snake_case JSON keys and public fields, and turns
 * it into three display lines for a list row. fromJSON reads the id, but toJSON writes every field
 * except the id, so a serialized address carries only its owner reference and its address parts.
 */
package com.nordabex.velvetor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XTAddress implements JSONable<XTAddress> {

    public long id;

    public long rif_user;

    public String fullName;

    public String line1;

    public String line2;

    public String city;

    public String region;

    public String countryCode;

    public String postalCode;

    public String additionalInfo;

    public String phoneNumber;

    public XTAddress(JSONObject payload){
        this.fromJSON(payload);
    }

    public XTAddress(){

    }

    /**
     * Only the id is set; every other field stays null or zero.
     */
    public XTAddress(Long deliveryAddressId){
        this.id = deliveryAddressId;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("rif_user",this.rif_user);
            payload.put("fullname",this.fullName);
            payload.put("line_1",this.line1);
            payload.put("line_2",this.line2);
            payload.put("city",this.city);
            payload.put("region",this.region);
            payload.put("country_code",this.countryCode);
            payload.put("postal_code",this.postalCode);
            payload.put("additional_info",this.additionalInfo);
            payload.put("phone_number",this.phoneNumber);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }


    @Override
    public void fromJSON(JSONObject payload) {
        // optLong yields 0 when the key is missing or not numeric.
        this.id = payload.optLong("id");
        this.rif_user = payload.optLong("rif_user");
        // An explicit JSON null becomes "", while a missing key makes opt return null, so the
        // field stays null. Any other value is cast to String, so a non-string value throws
        // ClassCastException. The same rule applies to each text field below.
        this.fullName = (payload.opt("fullname")==JSONObject.NULL)?"":(String) payload.opt("fullname");
        this.line1 = (payload.opt("line_1")==JSONObject.NULL)?"":(String) payload.opt("line_1");
        this.line2 = (payload.opt("line_2")==JSONObject.NULL)?"":(String) payload.opt("line_2");
        this.city =  (payload.opt("city")==JSONObject.NULL)?"":(String) payload.opt("city");
        this.region = (payload.opt("region")==JSONObject.NULL)?"":(String) payload.opt("region");
        this.countryCode = (payload.opt("country_code")==JSONObject.NULL)?"":(String) payload.opt("country_code");
        this.postalCode = (payload.opt("postal_code")==JSONObject.NULL)?"":(String) payload.opt("postal_code");
        this.additionalInfo = (payload.opt("additional_info")==JSONObject.NULL)?"":(String) payload.opt("additional_info");
        this.phoneNumber = (payload.opt("phone_number")==JSONObject.NULL)?"":(String) payload.opt("phone_number");
    }

    /**
     * XTCountryLocale.init() runs before the lookup on every call. line2, additionalInfo and
     * phoneNumber are not shown. Example: city "Turin", region "TO" and postal code "10121" give
     * "Turin, TO, 10121, " followed by the name XTCountryLocale maps the code to. A null part
     * prints as "null".
     */
    public List<String> getViewHolderLines(){
        XTCountryLocale.init();
        List<String> lines = new ArrayList<>(3);

        lines.add(this.fullName);
        lines.add(this.line1);
        lines.add(this.city + ", "+this.region+", "+this.postalCode+ ", "+XTCountryLocale.getValueFromKey(countryCode));

        return lines;
    }


}
