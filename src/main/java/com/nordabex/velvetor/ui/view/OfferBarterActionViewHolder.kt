/*
 * Binds a barter offer row by running the shared offer binding and then setting the barter icon;
 * null data leaves the row untouched.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction

class OfferBarterActionViewHolder(itemView: View) : BaseOfferActionViewHolder(itemView) {
    override fun setData(data: XTAction?) {
        if (data == null) return

        super.setData(data)

        setImage(R.drawable.ic_bart)
    }
}
