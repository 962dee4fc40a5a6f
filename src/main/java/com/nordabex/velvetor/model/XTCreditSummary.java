/*
 * Reads one credit transaction from a JSON object into public fields; toJSON returns null, so the
 * mapping only runs one way. Keys are read in order, and the first missing one raises
 * JSONException, which is logged with the JSON under the tag BuyCredit and leaves the remaining
 * fields at their defaults. An unknown type string raises IllegalArgumentException, which is not
 * caught and leaves the constructor.
 */
package com.nordabex.velvetor.model;

import android.util.Log;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTCreditSummary implements JSONable<XTCreditSummary> {

    public String title;
    public CreditSummaryType type;
    public String product;
    private String ID;

    public String getId() {
        return ID;
    }


    public int credits;
    public boolean sign;

    public Date purchasedTime;

    public XTCreditSummary(JSONObject json) {
        fromJSON(json);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject json) {

        FormatUtils format = FormatUtils.getInstance();

        // SIMPLE DATA
        try {
            ID = json.getString("id");
            title = json.getString("description");
            type = setTypeTransaction(json.getString("type"));
            product = json.getString("product");
            credits = json.getInt("credits");
            // Only a sign of "+" counts as positive; any other string sets false.
            sign = json.getString("sign").equalsIgnoreCase("+");
            purchasedTime = format.dateFromString(json.optString("date"));


        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("BuyCredit", "json:\n" + json);
        }
    }

    public enum CreditSummaryType {
        VelvetorStore(0),
        Promotion(1),
        AppStore(2),
        Award(3);

        private int id;

        CreditSummaryType(int intId) {
            id = intId;
        }
    }

    /**
     * Matches the exact, case-sensitive constant names, so "award" or an empty string throws.
     */
    private CreditSummaryType setTypeTransaction (final String typeStr) {
        switch (typeStr){
            case "VelvetorStore":
                return CreditSummaryType.VelvetorStore;
            case "Promotion":
                return CreditSummaryType.Promotion;
            case "AppStore":
                return CreditSummaryType.AppStore;
            case "Award":
                return CreditSummaryType.Award;
            default: throw new IllegalArgumentException("Type of the transaction is incorrect");
        }
    }

    public CreditSummaryType getType() {
        return type;
    }
}
