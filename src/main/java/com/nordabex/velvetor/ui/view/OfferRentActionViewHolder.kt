/*
 * Binds a rent offer row after the shared offer binding, setting the rent icon and drawing
 * shipping and payment details; null data is ignored.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction

class OfferRentActionViewHolder(itemView: View) : BaseOfferActionViewHolder(itemView) {
    override fun setData(data: XTAction?) {
        if (data == null) return

        super.setData(data)

        setImage(R.drawable.ic_rent)
        drawShippingAndPayment(data)
    }
}
