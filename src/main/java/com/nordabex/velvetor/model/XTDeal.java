/*
 * Models one deal between a buyer and a seller over an ad, read from JSON and handed between
 * Android components as a Parcelable. fromJSON fills the status, the dates, the nested buyer,
 * seller, ad and last action, and separately takes the ad, seller and buyer ids from the last path
 * segment of the _links hrefs. getAdId, getSellerId and getBuyerId prefer the nested object's id
 * and fall back to those link ids. The parcel carries only the id, both users, the last action and
 * the three link ids, so status, dates, the ad and action_to_read are lost after unparcelling.
 */
package com.nordabex.velvetor.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTDeal implements JSONable<XTDeal>, Parcelable {

    public long ID;
    /**
     * Null when the JSON has no last_action object; canSendOffer reads it without a check.
     */
    public XTAction lastAction;

    public Date date_insert;
    public Date date_update;
    public Date date_close;
    public DealStatus status;

    // SIMPLE DATA
    public int action_to_read;

    // USER BUYER/SELLER: the user sells an AD or buys one
    private long adID;
    private long sellerUserID;
    private long buyerUserID;


    // USER BUYER/SELLER: the user sells an AD or buys one
    public User buyerUser;
    public User sellerUser;

    // AD: the ad associated with this deal
    public XTAd ad;

    public XTDeal(JSONObject json) {
        fromJSON(json);
    }

    @Override
    public JSONObject toJSON() {return null;}

    public long getId() {return ID;}
    public boolean isIdNull () { return Long.valueOf(ID) == null; }

    public XTAd getAd() {
        return ad;
    }


    @Override
    public void fromJSON(JSONObject json) {
        FormatUtils format = FormatUtils.getInstance();

        // SIMPLE DATA
        try {
            // The id key is required: without it, JSONException ends parsing at once and every
            // later field keeps its default.
            ID = json.getLong("id");
            // The value is read as a string and parsed, so both a JSON number and a numeric string
            // work; for example, 3 or "3" both give 3. A non-numeric value throws
            // NumberFormatException, which the JSONException handler does not catch.
            action_to_read = (!json.isNull("actions_to_read")) ? Integer.parseInt(json.optString("actions_to_read")) : 0;

            // An id outside 0 to 9 makes fromId throw IllegalArgumentException, which escapes the
            // constructor.
            status = (!json.isNull("status")) ? DealStatus.fromId(json.getInt("status")) : null;
            date_insert = (!json.isNull("date_insert")) ? format.dateFromString(json.optString("date_insert")) : null;
            date_update = (!json.isNull("date_update")) ? format.dateFromString(json.optString("date_update")) : null;
            date_close = (!json.isNull("date_close")) ? format.dateFromString(json.optString("date_close")) : null;

            // USER BUYER/SELLER: the user sells an AD or buys one
            JSONObject jsonBuyerUser = json.optJSONObject("buyer_user");
            if (jsonBuyerUser != null)
                buyerUser = new User(jsonBuyerUser);
            JSONObject jsonSellerUser = json.optJSONObject("seller_user");
            if (jsonSellerUser != null) {
                sellerUser = new User(jsonSellerUser);
            }

            JSONObject jsonAd = json.optJSONObject("ad");
            if (jsonAd != null)
                ad = new XTAd(jsonAd);

            JSONObject lastAction = json.optJSONObject("last_action");
            if (lastAction != null)
                this.lastAction = new XTAction(lastAction);

            // A missing _links skips the three link ids and leaves them 0. Inside it, each of ad,
            // seller_user and buyer_user is optional, but one that is present without an href
            // throws JSONException.
            if(!json.isNull("_links")){
                JSONObject jsonAdLinks = json.getJSONObject("_links");

                JSONObject adLink = jsonAdLinks.optJSONObject("ad");
                if (adLink != null) {
                    // The id is the final path segment of the href; for example, one ending in
                    // /ads/42 gives 42. A non-numeric segment throws NumberFormatException.
                    Uri location = Uri.parse(adLink.getString("href"));
                    String adIdString = location.getLastPathSegment();
                    adID = Long.parseLong(adIdString);
                }

                JSONObject sellerUserLink = jsonAdLinks.optJSONObject("seller_user");
                if (sellerUserLink != null) {
                    Uri location = Uri.parse(sellerUserLink.getString("href"));
                    String sellerIdString = location.getLastPathSegment();
                    sellerUserID = Long.parseLong(sellerIdString);
                }

                JSONObject buyerUserLink = jsonAdLinks.optJSONObject("buyer_user");
                if (buyerUserLink != null) {
                    Uri location = Uri.parse(buyerUserLink.getString("href"));
                    String buyerIdString = location.getLastPathSegment();
                    buyerUserID = Long.parseLong(buyerIdString);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when neither the nested ad nor an ad link was present.
     */
    public long getAdId() {
        return (this.ad != null) ? this.ad.getId() : adID;
    }
    /**
     * Uses the same fallback as getAdId: the nested user's id first, then the id from the link,
     * else 0.
     */
    public long getSellerId() { return this.sellerUser != null ? this.sellerUser.getIdLong() : sellerUserID; }
    public long getBuyerId() { return this.buyerUser != null ? this.buyerUser.getIdLong() : buyerUserID; }

    // STATUS OF A DEAL
    public enum DealStatus {
        /**
         * Wire values run from 0 to 9 in declaration order; toInt and fromId convert in both
         * directions.
         */
        DealStatus_Proposta_Acquirente(0),
        DealStatus_Accettazione_Venditore(1),
        DealStatus_Rifiuto_venditore(2),
        DealStatus_Feedback_Acquirente(3),
        DealStatus_Feedback_Venditore(4),
        DealStatus_Chiusa(5),
        DealStatus_Bloccata(6),
        DealStatus_Waiting_For_Shipping(7),
        DealStatus_Shipping_Confirmed(8),
        DealStatus_Shipping_Cancelled(9);

        private int _id;
        DealStatus(int id) {
            this._id = id;
        }

        public int toInt () {
            return this._id;
        }

        public static DealStatus fromId (int id) {
            switch (id) {
                case 0:
                    return DealStatus_Proposta_Acquirente;
                case 1:
                    return DealStatus_Accettazione_Venditore;
                case 2:
                    return DealStatus_Rifiuto_venditore;
                case 3:
                    return DealStatus_Feedback_Acquirente;
                case 4:
                    return DealStatus_Feedback_Venditore;
                case 5:
                    return DealStatus_Chiusa;
                case 6:
                    return DealStatus_Bloccata;
                case 7:
                    return DealStatus_Waiting_For_Shipping;
                case 8:
                    return DealStatus_Shipping_Confirmed;
                case 9:
                    return DealStatus_Shipping_Cancelled;
                default:
                    throw new IllegalArgumentException("Invalid status type: " + id);
            }
        }
    }

    /**
     * fromId maps 0 to 3 in declaration order and throws for anything else.
     */
    public enum ActivityFilter {
        LastActivities(0),
        MyRequests(1),
        MyProposals(2),
        Feedback(3);

        private int _id;
        ActivityFilter(int id) {
            this._id = id;
        }

        public static ActivityFilter fromId (int id) {
            switch (id) {
                case 0:
                    return LastActivities;
                case 1:
                    return MyRequests;
                case 2:
                    return MyProposals;
                case 3:
                    return Feedback;
                default:
                    throw new IllegalArgumentException("Invalid status type: " + id);
            }
        }
    }

    /**
     * Must read the same values in the same order that writeToParcel writes them; any change to
     * one side needs the same change to the other.
     */
    protected XTDeal(Parcel in) {
        this.ID = in.readLong();
        this.buyerUser = in.readParcelable(User.class.getClassLoader());
        this.sellerUser = in.readParcelable(User.class.getClassLoader());
        this.lastAction = in.readParcelable(XTAction.class.getClassLoader());
        this.adID = in.readLong();
        this.sellerUserID = in.readLong();
        this.buyerUserID = in.readLong();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.ID);
        parcel.writeParcelable(this.buyerUser, i);
        parcel.writeParcelable(this.sellerUser, i);
        parcel.writeParcelable(this.lastAction, i);
        parcel.writeLong(adID);
        parcel.writeLong(sellerUserID);
        parcel.writeLong(buyerUserID);
    }

    public static final Creator<XTDeal> CREATOR = new Creator<XTDeal>() {
        @Override
        public XTDeal createFromParcel(Parcel in) {
            return new XTDeal(in);
        }

        @Override
        public XTDeal[] newArray(int size) {
            return new XTDeal[size];
        }
    };



    /**
     * Blocks a new offer while the last action is a purchase, rental or barter proposal whose
     * expiration date has not yet passed, and always after an accepted proposal; any other action
     * type allows it. For example, a proposal expiring tomorrow gives false, and one that expired
     * yesterday gives true.
     */
    public boolean canSendOffer () {
        boolean canSend = false;
        if ( this.lastAction.type == XTAction.ActionType.ActionType_Proposta_Acquisto ||
                this.lastAction.type == XTAction.ActionType.ActionType_Proposta_Noleggio   ||
                this.lastAction.type == XTAction.ActionType.ActionType_Proposta_Baratto  ) {
            if (this.lastAction.expirationDate == null || this.lastAction.expirationDate.before(new Date()))
                canSend = true;
        } else if (this.lastAction.type != XTAction.ActionType.ActionType_Proposta_Accettata ) {
            canSend = true;
        }
        return canSend;
    }
}
