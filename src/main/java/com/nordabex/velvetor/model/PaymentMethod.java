/*
 * Represents a payment option read from JSON, with an optional image sent as Base64 and decoded
 * into a Bitmap. It also serves as a picker entry, using code as id and name as the shown value.
 * The no-arg constructor gives empty strings, while the JSON path keeps null for null or missing
 * keys.
 */
package com.nordabex.velvetor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod implements JSONable<PaymentMethod>, PickerInterface {
    private String code;
    Bitmap image;
    private String name;
    private String description;

    public PaymentMethod(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    public PaymentMethod(String code) {
        this.code = code;
    }

    public PaymentMethod() {
        this.description = "";
        this.name = "";
        this.code = "";
    }


    @Override
    public void fromJSON(JSONObject json) {
        try {
            // isNull also returns true for absent keys, so each field becomes null instead of
            // throwing.
            code = json.isNull("code") ? null : json.getString("code");
            String imageEncode = json.isNull("image") ? null : json.getString("image");
            if (imageEncode != null) {
                // Decodes the Base64 text to bytes, then to a Bitmap; BitmapFactory returns null
                // when the bytes are not a decodable image, leaving image null.
                byte[] imageByte = Base64.decode(imageEncode.getBytes(), Base64.DEFAULT);
                image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            }
            name = json.isNull("name") ? null : json.getString("name");
            description = json.isNull("description") ? null : json.getString("description");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCode() {
        return code;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public String getId() {
        return code;
    }

    @Override
    public String getValue() {
        return name;
    }
}
