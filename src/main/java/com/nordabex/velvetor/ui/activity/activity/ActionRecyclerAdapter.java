/*
 * Renders a deal's XTAction list. Position 0 is always a header box, and every other row gets a
 * view type chosen from the item's actionViewType. Rows are diffed by id and then by equals, and
 * the list and click listener come from BaseDiffRecyclerAdapter. Binding first scans the whole
 * list for an accepted-offer action and tells a listener shared by all instances once per adapter.
 * Clicks from the view holders go to the base class listener.
 */
package com.nordabex.velvetor.ui.activity.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.view.ActionFooterInfoBoxViewHolder;
import com.nordabex.velvetor.ui.view.ActionHeaderInfoBoxViewHolder;
import com.nordabex.velvetor.ui.view.FeedbackActionViewHolder;
import com.nordabex.velvetor.ui.view.MainActionViewHolder;
import com.nordabex.velvetor.ui.view.OfferAcceptedActionViewHolder;
import com.nordabex.velvetor.ui.view.OfferBarterActionViewHolder;
import com.nordabex.velvetor.ui.view.OfferPurchaseActionViewHolder;
import com.nordabex.velvetor.ui.view.OfferRefuseActionViewHolder;
import com.nordabex.velvetor.ui.view.OfferRentActionViewHolder;
import com.nordabex.velvetor.ui.view.ShippingResultActionViewHolder;

public class ActionRecyclerAdapter extends BaseDiffRecyclerAdapter<XTAction> {

    /**
     * Static, so it is shared by every adapter instance. It must be set before a list containing
     * an accepted offer is bound, or onBindViewHolder throws NullPointerException.
     */
    static onOfferAccepted offerAcceptedListener;

    public static void setOfferAcceptedListener(onOfferAccepted offerAcceptedListener) {
        ActionRecyclerAdapter.offerAcceptedListener = offerAcceptedListener;
    }

    /**
     * Items match when their ids are equal and are unchanged when equals holds, which lets the
     * differ move or rebind only changed rows.
     */
    @Override
    protected DiffUtil.ItemCallback<XTAction> getDiffCallback() {

        return new DiffUtil.ItemCallback<XTAction>() {
            @Override
            public boolean areItemsTheSame(@NonNull XTAction oldItem, @NonNull XTAction newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull XTAction oldItem, @NonNull XTAction newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    /**
     * The offer, feedback and shipping types all inflate action_offer_base_layout and differ only
     * in holder class. The accepted, refused, feedback and shipping holders also receive the
     * differ. Any view type that getItemViewType cannot return throws.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;

        switch (viewType) {
            case VIEW_ACTION_OFFER_PURCHASE:
                view = layoutInflater.inflate(R.layout.action_offer_base_layout, parent, false);
                return new OfferPurchaseActionViewHolder(view);

            case VIEW_ACTION_OFFER_RENT:
                view = layoutInflater.inflate(R.layout.action_offer_base_layout, parent, false);
                return new OfferRentActionViewHolder(view);

            case VIEW_ACTION_OFFER_BARTER:
                view = layoutInflater.inflate(R.layout.action_offer_base_layout, parent, false);
                return new OfferBarterActionViewHolder(view);

            case VIEW_FOOTER_INFO_BOX:
                view = layoutInflater.inflate(R.layout.action_footer_info_box, parent, false);
                return new ActionFooterInfoBoxViewHolder(view);

            case VIEW_HEADER_INFO_BOX:
                view = layoutInflater.inflate(R.layout.action_header_info_box, parent, false);
                return new ActionHeaderInfoBoxViewHolder(view);

            case VIEW_ACTION_OFFER_ACCEPTED:
                view = layoutInflater.inflate(R.layout.action_offer_base_layout, parent, false);
                return new OfferAcceptedActionViewHolder(view, differ);

            case VIEW_ACTION_OFFER_REFUSED:
                view = layoutInflater.inflate(R.layout.action_offer_base_layout, parent, false);
                return new OfferRefuseActionViewHolder(view, differ);

            case VIEW_ACTION_FEEDBACK:
                view = layoutInflater.inflate(R.layout.action_offer_base_layout, parent, false);
                return new FeedbackActionViewHolder(view, differ);

            case VIEW_ACTION_SHIPPING_RESULT:
                view = layoutInflater.inflate(R.layout.action_offer_base_layout, parent, false);
                return new ShippingResultActionViewHolder(view, differ);

            default:
                throw new IllegalArgumentException("Invalid viewType: " + viewType);
        }
    }

    /**
     * Read from each item in getItemViewType; ActionViewType_last_infoBox selects the footer box.
     * The header has no value here because position alone decides it.
     */
    public enum ActionViewType {

        ActionViewType_last_infoBox,
        ActionViewType_OfferPurchase,
        ActionViewType_OfferRent,
        ActionViewType_OfferBarter,
        ActionViewType_OfferAccepted,
        ActionViewType_OfferRefused,
        ActionViewType_Feedback,
        ActionViewType_ShippingResult
    }

    /**
     * These values only need to be distinct per RecyclerView view type; 3 to 11 are used.
     */
    private static final int VIEW_HEADER_INFO_BOX = 3;
    private static final int VIEW_FOOTER_INFO_BOX = 4;
    private static final int VIEW_ACTION_OFFER_PURCHASE = 5;
    private static final int VIEW_ACTION_OFFER_RENT = 6;
    private static final int VIEW_ACTION_OFFER_BARTER = 7;
    private static final int VIEW_ACTION_OFFER_ACCEPTED = 8;
    private static final int VIEW_ACTION_OFFER_REFUSED = 9;
    private static final int VIEW_ACTION_FEEDBACK = 10;
    private static final int VIEW_ACTION_SHIPPING_RESULT = 11;


    /**
     * Set once an accepted offer is seen and never reset, so later list updates skip the scan and
     * the listener fires at most during one scan per adapter.
     */
    private boolean offerAcceptedFound = false;

    @Override
    public void onLongClickItemViewHolder(int i,View v) {

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The loop does not stop at the first match. In the scan where a match is found, each
        // ActionType_Proposta_Accettata item calls the listener, so two such items give two calls.
        if (!offerAcceptedFound) {
            for (XTAction item : differ.getCurrentList()) {
                if (item.type != null && item.type.equals(XTAction.ActionType.ActionType_Proposta_Accettata)) {
                    offerAcceptedFound = true;
                    offerAcceptedListener.onOfferAccepted();
                }
            }
        }

        // Holders that are not a MainActionViewHolder get nothing bound here.
        if (holder instanceof MainActionViewHolder) {

            MainActionViewHolder myHolder = (MainActionViewHolder) holder;

            XTAction item = differ.getItem(position);

            // A null entry resets the recycled holder, so it shows no data from a previous row.
            if(item == null) {
                myHolder.reset();
            } else {
                setClickFromViewHolder(myHolder);
                myHolder.setData(item);
            }
        }
    }


    /**
     * Position 0 is always the header, whatever its item holds. For example, an item at position 2
     * with ActionViewType_OfferRent maps to 6. Items past position 0 must be non-null with a
     * listed type, or this throws.
     */
    @Override
    public int getItemViewType(int position) {
        XTAction item = differ.getItem(position);

        if (position == 0) {
            return VIEW_HEADER_INFO_BOX;
        } else {

            switch (item.actionViewType) {

                case ActionViewType_OfferPurchase:
                    return VIEW_ACTION_OFFER_PURCHASE;

                case ActionViewType_OfferBarter:
                    return VIEW_ACTION_OFFER_BARTER;

                case ActionViewType_OfferRent:
                    return VIEW_ACTION_OFFER_RENT;

                case ActionViewType_OfferAccepted:
                    return VIEW_ACTION_OFFER_ACCEPTED;

                case ActionViewType_OfferRefused:
                    return VIEW_ACTION_OFFER_REFUSED;
                case ActionViewType_Feedback:
                    return VIEW_ACTION_FEEDBACK;

                case ActionViewType_ShippingResult:
                    return VIEW_ACTION_SHIPPING_RESULT;

                case ActionViewType_last_infoBox:
                    return VIEW_FOOTER_INFO_BOX;

                default:
                    throw new IllegalArgumentException("Invalid actionViewType: " + item.actionViewType);
            }
        }
    }

    @Override
    public void onClickItemViewHolder(int position, @NonNull View view) {

        if (listener != null) {

            listener.onClickItem(position, differ.getItem(position), view);
        }
    }

    /**
     * The item argument is ignored; the listener gets the differ's current item at that position
     * instead.
     */
    @Override
    public void onClickItem(int position, XTAction item, View view) {

        if (listener != null) {

            listener.onClickItem(position, differ.getItem(position), view);
        }

    }

    /**
     * Unlike onClickItem, this passes the caller's item through unchanged.
     */
    @Override
    public void onClickInnerViewItem(int pos, XTAction item, View view) {
        if (listener != null) {

            listener.onClickInnerViewItem(pos, item, view);
        }
    }
}
