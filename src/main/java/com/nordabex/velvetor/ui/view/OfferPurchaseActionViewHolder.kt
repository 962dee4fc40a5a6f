/*
 * Binds a purchase offer row after the shared offer binding, showing a buy-now icon when the ad
 * has a fixed price and a shop icon otherwise, then drawing shipping and payment details.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction

class OfferPurchaseActionViewHolder(itemView: View) : BaseOfferActionViewHolder(itemView) {
    override fun setData(data: XTAction?) {
        if (data == null) return

        super.setData(data)

        setImage(if (data.deal.ad.hasFixedPrice()) R.drawable.ic_buy_now else R.drawable.ic_shop)
        drawShippingAndPayment(data)
    }
}
