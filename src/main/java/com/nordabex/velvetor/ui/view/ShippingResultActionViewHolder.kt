/*
 * Binds a shipping-result action row. After the base binding it chooses a confirmed or cancelled
 * shipping icon, then sets the option buttons from the deal status and the user's role. Closed
 * deals hide the buttons, blocked deals show three while the user's feedback is absent, and other
 * statuses show them per role.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import androidx.paging.AsyncPagedListDiffer
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.model.XTDeal

class ShippingResultActionViewHolder(itemView: View, private val actionList: AsyncPagedListDiffer<XTAction>) : MainActionViewHolder(itemView) {
    override fun setData(action: XTAction?) {
        if (action == null)
            return

        super.setData(action)

        // Any type other than ActionType_Shipping_Confirmed gets the cancelled icon.
        setImage(
            if (action.type == XTAction.ActionType.ActionType_Shipping_Confirmed)
                R.drawable.ic_shipping
            else
                R.drawable.ic_shipping_cancelled
        )

        // The status checks return early in this order, so a closed deal never reaches the blocked
        // or role branches.
        if (action.deal.status == XTDeal.DealStatus.DealStatus_Chiusa) {
            setOptionButtonVisibility(View.GONE)
            return
        }

        if (action.deal.status == XTDeal.DealStatus.DealStatus_Bloccata) {

            //deal blocked
            if (!hasUserReleaseFeedback(actionList, isSeller(action)))
                // If that feedback is found, this method leaves the buttons as they are.
                setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE)

            return
        }

        // Statuses outside each role's set below make no visibility call, for example a seller on
        // DealStatus_Feedback_Venditore.
        if (isSeller(action)) {
            //if seller
            if (
                action.deal.status == XTDeal.DealStatus.DealStatus_Feedback_Acquirente ||
                action.deal.status == XTDeal.DealStatus.DealStatus_Shipping_Confirmed ||
                action.deal.status == XTDeal.DealStatus.DealStatus_Shipping_Cancelled
            )
                setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE)

        } else {
            //if buyer
            if (
                action.deal.status == XTDeal.DealStatus.DealStatus_Feedback_Venditore ||
                action.deal.status == XTDeal.DealStatus.DealStatus_Shipping_Confirmed ||
                action.deal.status == XTDeal.DealStatus.DealStatus_Shipping_Cancelled
            )
                setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE)
        }
    }

    /**
     * Scans the differ's whole loaded list, not just this row's deal; a null currentList counts as
     * empty and gives false.
     */
    private fun hasUserReleaseFeedback(actionList: AsyncPagedListDiffer<XTAction>, isSeller: Boolean): Boolean {
        val list =
            actionList.currentList?.filter {
                it.type == XTAction.ActionType.ActionType_Feedback_Acquirente ||
                        it.type == XTAction.ActionType.ActionType_Feedback_Venditore
            } ?: emptyList()

        if (list.isEmpty())
            return false

        return if (isSeller)
            list.any { it.type == XTAction.ActionType.ActionType_Feedback_Venditore }
        else
            list.any { it.type == XTAction.ActionType.ActionType_Feedback_Acquirente }
    }
}
