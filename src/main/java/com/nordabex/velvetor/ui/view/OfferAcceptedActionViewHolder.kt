/*
 * Binds the row for an accepted offer, choosing buttons from the deal status and from whether the
 * viewer is the seller. A seller whose deal is waiting for shipping gets confirm and refuse
 * shipping buttons; the feedback statuses offer chat and feedback to the other party. Before
 * offering feedback, it scans the inherited currentList for any shipping-confirmed or
 * shipping-cancelled action, and finding one suppresses those buttons.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import android.widget.RelativeLayout
import androidx.paging.AsyncPagedListDiffer
import androidx.paging.PagedList
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.model.XTDeal

class OfferAcceptedActionViewHolder(itemView: View, diff: AsyncPagedListDiffer<XTAction>)
    : BaseOfferResultActionViewHolder(itemView, diff) {

    private val buttonConfirmShipping: RelativeLayout = itemView.findViewById(R.id.action_confirm_shipping_container)
    private val buttonRefuseShipping: RelativeLayout = itemView.findViewById(R.id.action_refuse_shipping_container)

    override fun setData(data: XTAction?) {
        // Binding is skipped until data and currentList both exist, because the status branches
        // below dereference currentList.
        if (data == null || currentList == null) return
        super.setData(data)

        setImage(R.drawable.ic_wink)
        // Hidden on every bind so a recycled row doesn't keep them; only setShippingButtonsVisible
        // shows them again.
        buttonConfirmShipping.visibility = View.GONE
        buttonRefuseShipping.visibility = View.GONE

        when (data.deal.status) {
            XTDeal.DealStatus.DealStatus_Waiting_For_Shipping -> {
                if (isSeller(data)) {
                    setShippingButtonsVisible()
                } else {
                    setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE)
                }
            }
            XTDeal.DealStatus.DealStatus_Feedback_Acquirente -> {
                if (isSeller(data)) {
                    // When a shipping result already exists, or the viewer isn't the seller,
                    // nothing is called here and the buttons keep their earlier visibility.
                    if (!hasActionTypeShippingResult(currentList!!))
                        setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE)

                }
            }
            XTDeal.DealStatus.DealStatus_Feedback_Venditore -> {
                if (!isSeller(data)) {
                    if (!hasActionTypeShippingResult(currentList!!))
                        setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE)
                }
            }
            // A closed deal leaves the buttons exactly as they were.
            XTDeal.DealStatus.DealStatus_Chiusa -> {
            }
            XTDeal.DealStatus.DealStatus_Bloccata -> {
                setOptionButtonVisibility(View.GONE)
            }
            else -> {
                if (hasActionTypeShippingResult(currentList!!))
                    setOptionButtonVisibility(View.GONE)
                else
                    setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE)
            }
        }
    }

    /**
     * Scans every loaded item; any single cancelled or confirmed shipping action returns true, and
     * an empty list returns false.
     */
    private fun hasActionTypeShippingResult(currentList: PagedList<XTAction>) : Boolean {
        val shippingActions = ArrayList<XTAction>()
        currentList.forEach {
            if (it.type == XTAction.ActionType.ActionType_Shipping_Cancelled || it.type == XTAction.ActionType.ActionType_Shipping_Confirmed)
                shippingActions.add(it)
        }
        return shippingActions.size > 0
    }

    private fun setShippingButtonsVisible() {
        setOptionButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE)
        buttonConfirmShipping.visibility = View.VISIBLE
        buttonRefuseShipping.visibility = View.VISIBLE
    }
}
