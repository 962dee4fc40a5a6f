/*
 * Holds one action record parsed from server JSON, with its dates, type, price, feedback and an
 * optional linked ad, deal, sender and delivery or payment choices. fromJSON reads it in two
 * independent stages, so a failure among the delivery and payment objects does not stop the rest.
 * A separate constructor builds an outgoing object that carries only a delivery method code, an
 * address id and a payment method code. Parcelling carries only the id, price, feedback fields and
 * deal.
 */
package com.nordabex.velvetor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.ui.activity.activity.ActionRecyclerAdapter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTAction extends XTApiObject implements JSONable<XTAction>, Parcelable {


    public Date date_insert;
    public Date date_update;
    public Date date_start;
    public Date end_date;
    public Date expirationDate;
    public boolean isExpired;
    public long ID;
    public ActionType type;
    public String desc;
    public boolean is_read;
    public Double price;
    public boolean feedback_positive;
    public String feedback_message;
    /**
     * Set by callers through setIsLastAction and never from JSON; it is false until then.
     */
    private boolean isLastAction = false;

    public XTAd otherAd;
    public XTDeal deal;

    public DeliveryMethod deliveryMethod;
    public XTAddress deliveryAddress;
    public PaymentMethod paymentMethod;
    public ActionRecyclerAdapter.ActionViewType actionViewType;

    public User sender;
    public XTAction() {
    }

    public XTAction(JSONObject json) {
        fromJSON(json);
    }

    public void setIsLastAction(boolean isLast){
        this.isLastAction = isLast;
    }

    public boolean getIsLastAction() {
        return isLastAction;
    }

    public long getId() {
        return ID;
    }

    @Override
    public void fromJSON(JSONObject jot) {
        FormatUtils fu = FormatUtils.getInstance();

        try {
            // Each nested object is built only when its key holds a JSON object, and any other
            // value leaves the field null; a JSONException in this stage is swallowed so the
            // second stage still runs.
            deliveryMethod = !jot.isNull("delivery_method") ? (jot.optJSONObject("delivery_method") != null ? new DeliveryMethod(jot.getJSONObject("delivery_method")) : null) : null;
            deliveryAddress = !jot.isNull("delivery_address") ? (jot.optJSONObject("delivery_address") != null ? new XTAddress(jot.getJSONObject("delivery_address")) : null) : null;
            paymentMethod = !jot.isNull("payment_method") ? (jot.optJSONObject("payment_method") != null ? new PaymentMethod(jot.getJSONObject("payment_method")) : null) : null;
        } catch (JSONException e) {}
        try {
            // id, feedback_message, type and description are required; when one is missing, the
            // JSONException is only printed, and fields read before it stay set while later ones
            // keep their defaults.
            ID = jot.getLong("id");
            date_insert = fu.dateFromString(jot.optString("date_insert"));
            date_update = fu.dateFromString(jot.optString("date_update"));
            date_start = fu.dateFromString(jot.optString("start_date"));
            // Unlike the other dates, the expiry is parsed with the UTC variant of FormatUtils.
            expirationDate = fu.getUTCDateFromString(jot.optString("date_expiry"));
            isExpired = jot.optBoolean("is_expired");
            end_date = fu.dateFromString(jot.optString("end_date"));
            // optDouble yields NaN, not null, when price is absent, so this field holds a value
            // even then.
            price = jot.optDouble("price");
            // The server sends flags as integers, and only exactly 1 counts as true, here and for
            // feedback_value.
            is_read = jot.optInt("is_read") == 1;
            feedback_message = jot.getString("feedback_message");
            feedback_positive = jot.optInt("feedback_value") == 1;
            // An unknown type code throws IllegalArgumentException, which passes through the
            // JSONException handler.
            type = ActionType.fromId(jot.getInt("type"));
            desc = jot.getString("description");

            if(!jot.isNull("other_ad"))
                this.otherAd = new XTAd(jot.getJSONObject("other_ad"));

            final JSONObject deal = jot.optJSONObject("deal");
            if (deal != null) {
                this.deal = new XTDeal(deal);
            }

            final JSONObject sender = jot.optJSONObject("sender");
            if (sender != null) {
                this.sender = new User(sender);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeal(XTDeal deal) {
        this.deal = deal;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the id, the price behind a presence byte (0 for null, 1 followed by the value),
     * the feedback flag, the message and the deal; the Parcel constructor reads them in this same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ID);
        if (this.price == null) dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.price);
        }
        dest.writeByte((byte) (this.feedback_positive ? 1 : 0));
        dest.writeString(this.feedback_message);
        dest.writeParcelable(this.deal, flags);
    }

    public enum ActionType {
        ActionType_Proposta_Acquisto(1),
        ActionType_Proposta_Noleggio(2),
        ActionType_Proposta_Baratto(3),
        ActionType_Proposta_Accettata(4),
        ActionType_Proposta_Rifiutata(5),
        ActionType_Feedback_Acquirente(6),
        ActionType_Feedback_Venditore(7),
        ActionType_Shipping_Confirmed(8),
        ActionType_Shipping_Cancelled(9);

        private int _id;

        ActionType(int id) {
            _id = id;
        }

        public int toInt() {
            return _id;
        }

        /**
         * Maps server codes 1 to 9 to constants in declaration order; any other code throws
         * IllegalArgumentException.
         */
        public static ActionType fromId(int id) {

            switch (id) {
                case 1:
                    return ActionType_Proposta_Acquisto;
                case 2:
                    return ActionType_Proposta_Noleggio;
                case 3:
                    return ActionType_Proposta_Baratto;
                case 4:
                    return ActionType_Proposta_Accettata;
                case 5:
                    return ActionType_Proposta_Rifiutata;
                case 6:
                    return ActionType_Feedback_Acquirente;
                case 7:
                    return ActionType_Feedback_Venditore;
                case 8:
                    return ActionType_Shipping_Confirmed;
                case 9:
                    return ActionType_Shipping_Cancelled;
            }

            throw new IllegalArgumentException("Invalid action type: " + id);
        }
    }

    /**
     * Fields not written by writeToParcel, such as dates, type, description, sender and delivery
     * choices, keep their defaults after unparcelling.
     */
    protected XTAction(Parcel in) {
        this.ID = in.readLong();
        if (in.readByte() == 0)
            this.price = null;
        else this.price = in.readDouble();
        this.feedback_positive = in.readByte() != 0;
        this.feedback_message = in.readString();
        // The deal is read with XTDeal's class loader, matching the writeParcelable call on the
        // writing side.
        this.deal = in.readParcelable(XTDeal.class.getClassLoader());
    }


    /**
     * Builds an outgoing selection in which each wrapped object is created from its code or id
     * alone; a null argument leaves the matching field null.
     */
    public XTAction(final String deliveryMethodCode, final Long deliveryAddressId, final String paymentMethodCode) {
        if (deliveryMethodCode != null) {
            deliveryMethod = new DeliveryMethod(deliveryMethodCode);
        }

        if (deliveryAddressId != null) {
            deliveryAddress = new XTAddress(deliveryAddressId);
        }

        if (paymentMethodCode != null) {
            paymentMethod = new PaymentMethod(paymentMethodCode);
        }
    }

    /**
     * Android uses this to rebuild actions from a Parcel through the protected constructor.
     */
    public static final Creator<XTAction> CREATOR = new Creator<XTAction>() {
        @Override
        public XTAction createFromParcel(Parcel in) {
            return new XTAction(in);
        }

        @Override
        public XTAction[] newArray(int size) {
            return new XTAction[size];
        }
    };




}
