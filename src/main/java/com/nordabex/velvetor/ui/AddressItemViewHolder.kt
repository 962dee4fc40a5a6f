/*
 * Binds an XTAddress to a recycler row of three loader text views, clears their loader state on
 * reset, and toggles a selection overlay over the row.
 */
package com.nordabex.velvetor.ui

import android.view.View
import com.elyeproj.loaderviewlibrary.LoaderTextView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAddress
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter
import com.nordabex.velvetor.utils.addRippleForeground

class AddressItemViewHolder(view: View) : BaseRecyclerAdapter.BaseViewHolder<XTAddress>(view) {

    private val name: LoaderTextView = view.findViewById(R.id.address_recycler_item_name)
    private val address: LoaderTextView = view.findViewById(R.id.address_recycler_item_address)
    private val thirdLine: LoaderTextView = view.findViewById(R.id.address_recycler_item_third_line)
    private val rootView: View = view.findViewById(R.id.address_recycler_item_rootlayout)
    private val overlay: View = view.findViewById(R.id.address_recycler_item_overlay)

    /**
     * Runs once per holder, so the ripple foreground stays on the root layout when the holder is
     * reused.
     */
    init {
        rootView.addRippleForeground()
    }

    override fun reset() {
        name.resetLoader()
        address.resetLoader()
        thirdLine.resetLoader()
    }

    override fun setData(item: XTAddress) {
        // Reads entries 0, 1 and 2 into name, address and third line, so the list needs at least
        // three entries.
        val viewHolderLines = item.viewHolderLines
        name.text = viewHolderLines[0]
        address.text = viewHolderLines[1]
        thirdLine.text = viewHolderLines[2]
    }

    fun setViewSelected(isSelected: Boolean) {
        // Unselected uses GONE, so the overlay takes no layout space.
        if (isSelected) {
            overlay.visibility = View.VISIBLE
        } else {
            overlay.visibility = View.GONE
        }
    }

}
