/*
 * Shows one delivery method in a selectable list row and toggles a checkmark on each tap. Every
 * selection change is reported to AllDeliveryMethodsRecyclerAdapter through updateMapWithElement,
 * and the adapter can veto a deselection.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import com.elyeproj.loaderviewlibrary.LoaderTextView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter
import com.nordabex.velvetor.ui.list.AllDeliveryMethodsRecyclerAdapter

class DeliveryMethodViewHolder(val adapter: AllDeliveryMethodsRecyclerAdapter, val v: View) :
    BaseRecyclerAdapter.BaseViewHolder<DeliveryMethod>(v) {
    /**
     * Selection state of this holder, flipped by each click on the row.
     */
    private var isSelected = false
    private val dmName: LoaderTextView = v.findViewById(R.id.category_name)
    private val dmImage: AppCompatImageButton = v.findViewById(R.id.category_checkmark)
    /**
     * Set in setData and read by setViewSelected, so the holder must be bound before the first
     * click.
     */
    private lateinit var item: DeliveryMethod

    init {
        v.setOnClickListener { setViewSelected(!isSelected) }
        dmImage.visibility = View.GONE
    }

    override fun reset() {
        dmName.resetLoader()
    }

    override fun setData(item: DeliveryMethod) {
        this.item = item
        dmName.text = item.name
    }


    fun setViewSelected(selected: Boolean) {
        if (selected) {
            isSelected = true
            dmImage.visibility = View.VISIBLE
            adapter.updateMapWithElement(item, true)
        } else {
            // When the adapter says the last item cannot be unselected, the tap is ignored, and
            // the checkmark, the state and the adapter's map all stay unchanged.
            if (adapter.shouldLastItemBeUnSelectable()) return
            isSelected = false
            dmImage.visibility = View.GONE
            adapter.updateMapWithElement(item, false)
        }
    }

}
