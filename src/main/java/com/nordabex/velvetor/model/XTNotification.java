/*
 * Builds a notification from server JSON: the common fields first, then an ad, a deal or a
 * favorite id read from keys chosen by the numeric type code. NotificationType maps codes to
 * constants in both directions. fromId throws IllegalArgumentException for an unknown code, which
 * the JSONException handler does not catch, so it escapes the constructor. toJSON returns null.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XTNotification implements JSONable<XTNotification>
{
    private String ID;
    public NotificationType type;
    public User sender;
    public User receiver;
    public String message;
    public int status;
    public Date date_insert;
    public Date date_delivery;
    public Date date_read;
    public Map<String, String> _links;
    public int favorite_id;
    // Eventuales
    public XTAd ad;
    public XTDeal deal;

    public XTNotification(JSONObject json)
    {
        fromJSON(json);
    }

    public String getId() {
        return ID;
    }

    @Override
    public void fromJSON(JSONObject json)
    {

        FormatUtils formatUtils = FormatUtils.getInstance();

        try
        {
            this.ID = json.getString("id");
            // Type is resolved first, so an unknown code aborts construction before message, users
            // and dates are read.
            this.type = NotificationType.fromId(json.getInt("type"));
            this.message = json.getString("message");
            this.receiver = new User(json.getJSONObject("receiver"));
            // sender is optional and stays null when absent or not an object, while receiver must
            // be present or parsing stops here.
            this.sender = json.optJSONObject("sender") == null ? null : new User(json.getJSONObject("sender"));
            this.date_insert = formatUtils.dateFromString(json.optString("date_insert"));
            this.date_delivery = formatUtils.dateFromString(json.optString("date_delivery"));
            this.date_read = formatUtils.dateFromString(json.optString("date_read"));
            // status falls back to 0 when the key is absent or JSON null.
            this.status = json.isNull("status") ? 0 :json.optInt("status");

            JSONObject links = null;

            // _links is always a fresh non-null map, empty when _links is absent. It gets only
            // those of self, next, prev, last and first that are present and non-null.
            this._links = new HashMap<String, String>();
            if(!json.isNull("_links"))
                links = json.getJSONObject("_links");

            if(links != null){
                if(!links.isNull("self") )this._links.put("self", links.getString("self"));
                if(!links.isNull("next") )this._links.put("next", links.getString("next"));
                if(!links.isNull("prev") )this._links.put("prev", links.getString("prev"));
                if(!links.isNull("last") )this._links.put("last", links.getString("last"));
                if(!links.isNull("first") )this._links.put("first", links.getString("first"));
            }

            // Especiales
            switch(this.type) {
                // Codes 201 and 211 read an ad, 301 reads a deal, and 221 reads a favorite holding
                // an id and a nested ad. For example, {"type":221,"favorite":{"id":7,"ad":{...}}}
                // sets favorite_id 7 and builds ad from the nested object. Codes 101 and 120 read
                // nothing extra.
                case AdExpiringInOneDay: this.ad = new XTAd(json.getJSONObject("ad"));
                    break;
                case AdInShowcaseIsExpiringInOneDay:this.ad = new XTAd(json.getJSONObject("ad"));;
                    break;
                case AdInDealExpiringInOneDay:this.deal = new XTDeal(json.getJSONObject("deal"));;
                    break;
                case AdInYourFavoritesIsExpiringInOneDay: this.favorite_id= json.getJSONObject("favorite").getInt("id");
                                                          this.ad = new XTAd(json.getJSONObject("favorite").getJSONObject("ad"));
                    break;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    public enum NotificationType {
        NavigatorExpiringInOneDay(101),
        YouHaveANewFollower(120),
        AdExpiringInOneDay(201),
        AdInShowcaseIsExpiringInOneDay(211),
        AdInYourFavoritesIsExpiringInOneDay(221),
        AdInDealExpiringInOneDay(301)
        ;

        private int _id;

        NotificationType(int id) {
            this._id = id;
        }

        public int getType() {
            return this._id;
        }

        /**
         * Inverse of getType for the six listed codes; any other integer throws
         * IllegalArgumentException.
         */
        public static NotificationType fromId(int id) {
            switch(id) {
                case 101: return NavigatorExpiringInOneDay;
                case 120: return YouHaveANewFollower;
                case 201: return AdExpiringInOneDay;
                case 211: return AdInShowcaseIsExpiringInOneDay;
                case 221: return AdInYourFavoritesIsExpiringInOneDay;
                case 301: return AdInDealExpiringInOneDay;
                default: throw new IllegalArgumentException("Invalid XTNotification type: " + id);

            }
        }
    }

}
