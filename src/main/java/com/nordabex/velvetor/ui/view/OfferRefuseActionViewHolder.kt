/*
 * Binds the row for a refused offer. A seller sees no option buttons. A buyer sees the bar, with
 * chat only when this is the last action and re-offer decided by the action just before it in the
 * list. Re-offer is then greyed out and disabled when the ad is no longer available, overriding
 * the enabled style that super.setData may have set.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import androidx.core.content.ContextCompat
import androidx.paging.AsyncPagedListDiffer
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.XTAction

class OfferRefuseActionViewHolder(itemView: View, diff: AsyncPagedListDiffer<XTAction>)
    : BaseOfferResultActionViewHolder(itemView, diff) {

    override fun setData(data: XTAction?) {
        if (data == null || currentList == null) return
        super.setData(data)

        if (isSeller(data)) {
            setOptionButtonVisibility(View.GONE)
        } else {
            // Re-offer is possible after a barter or rent proposal, or when the ad has no fixed price
            val buttonReOfferVisibility = if (data.isLastAction) currentList!![adapterPosition - 1]?.let {
                if (it.type == XTAction.ActionType.ActionType_Proposta_Baratto
                        || it.type == XTAction.ActionType.ActionType_Proposta_Noleggio)
                    View.VISIBLE
                else {
                    if (!data.deal.ad.hasFixedPrice()) View.VISIBLE else View.GONE
                }
            } ?: View.GONE else View.GONE
            val buttonChatVisibility = if (data.isLastAction) View.VISIBLE else View.GONE

            setOptionButtonVisibility(View.VISIBLE, buttonChatVisibility, View.GONE, buttonReOfferVisibility)

            // This must come after super.setData, which computes isAdAvailable and may have just
            // re-enabled re-offer.
            if (!isAdAvailable) {
                leaveReOffer.background = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.button_white_grey_borders)
                leaveReOffer.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.VelvetorAdDetailLightGray))
                leaveReOffer.isEnabled = false
            }
        }

        setImage(R.drawable.ic_delete_grey)
    }
}
