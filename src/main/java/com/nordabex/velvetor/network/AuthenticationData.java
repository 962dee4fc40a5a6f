/*
 * Holds a user's access token, account type and user id, read either from a login JSON object or
 * from three strings.
 */
package com.nordabex.velvetor.network;

import com.nordabex.velvetor.model.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationData implements JSONable<AuthenticationData> {
    private volatile Integer type;

    private volatile Long id;

    private volatile String token;


    public AuthenticationData(final JSONObject json) {
        fromJSON(json);
    }

    /**
     * Long.parseLong and Integer.parseInt throw NumberFormatException on text that is not a whole
     * number, such as "12a".
     */
    public AuthenticationData(String id, String type, String token)
    {
        this.id = Long.parseLong(id);
        this.type = Integer.parseInt(type);
        this.token = token;
    }


    @Override
    public void fromJSON(JSONObject authData) {
        // Keys are read in the order token, type, id. A missing key stops parsing there, leaving
        // that field and every later one null, and the error is only printed.
        try {
            token = authData.getString("access_token");
            type = authData.getInt("account_type");
            id = authData.getLong("user_id");
        }
        catch (final JSONException ex) {
            ex.printStackTrace();
        }
    }

    public Long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Both string getters unbox their field, so type or id must have been set.
     */
    public String getStringType() {
        return Integer.toString(type);
    }

    public String getStringId() {
        return Long.toString(id);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
