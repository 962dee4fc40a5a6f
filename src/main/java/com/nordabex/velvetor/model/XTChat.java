/*
 * Holds a chat conversation summary whose parsing fills only the ID, taken from the payload's code
 * key. The description, image, date, seller, title and image-URL fields are public and untouched
 * by parsing.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTChat implements JSONable<XTChat> {
    public long ID;

    public String desc;

    public String mainUrlImage;

    public Date lastMessageDate;

    public long IDSeller;//ID utente che ha messo in vendita
    public String title; //Titolo dell' inserzione
    public XTImageUrls XTImageUrls;


    public XTChat(JSONObject payload) {
        this.fromJSON(payload);
    }

    public long getId() {
        return this.ID;
    }

    @Override
    public void fromJSON(JSONObject payload) {
        FormatUtils.getInstance();
        try {
            // A missing or non-numeric code is logged and leaves ID at 0.
            this.ID = payload.getLong("code");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String geLastMessageTimeAgo() {
        return null;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }


}
