package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field XTImageUrls shares its name with its type. "new XTImageUrls(...)" still resolves to
 * the type, while a bare name resolves to the field.
 */
public class Notification implements JSONable<Notification> {
    private long ID;
    public Date date;
    public String title;
    public String description;
    public XTImageUrls XTImageUrls;
    public XTImageUrls XTImageUrlsSecondary;
    public NotificationTypeView typeView;

    public Notification(JSONObject json) {
        fromJSON(json);
    }

    public long getId() {
        return ID;
    }

    @Override
    public void fromJSON(JSONObject json) {
        FormatUtils fu = FormatUtils.getInstance();

        // "code", "title", "desc", "image" and "imageSecondary" are required. A JSONException
        // stops parsing and leaves later fields unset. typeView is never read from JSON.
        try {
            ID = json.getLong("code");
            date = fu.dateFromString(json.optString("date_insert"));
            title = json.getString("title");
            description = json.getString("desc");
            XTImageUrls = new XTImageUrls(json.getJSONObject("image"));
            XTImageUrlsSecondary = new XTImageUrls(json.getJSONObject("imageSecondary"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    /**
     * La visualizzazione da utilizzare per il tipo di notifica in questione
     */
    public enum NotificationTypeView {
        NotificationOneImage,
        NotificationTwoImages
    }

    ;
}
