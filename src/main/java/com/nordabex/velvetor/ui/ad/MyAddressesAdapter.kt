/*
 * Shows the user's addresses in a RecyclerView through the base class's differ and tracks one
 * long-pressed row as selected. A bind with no payloads fills a row from its item, while a bind
 * with payloads only switches the row's selected look. A long press records the new and previous
 * selection, rebinds all rows with a payload, then passes the row to the fragment. A tap while the
 * action toolbar is visible clears the selection instead of doing a normal click.
 */
package com.nordabex.velvetor.ui.ad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAddress
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.AddressItemViewHolder
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter

class MyAddressesAdapter(val fragment: MyAddressesFragment) :
    BaseDiffRecyclerAdapter<XTAddress>() {
    private var itemSelected: Int? = null
    private var previouslySelectedItem: Int? = null
    /**
     * The cast runs at construction and throws if the last displayed activity is not a
     * MainActivity.
     */
    val mainActivity: MainActivity = Client.getInstance().lastActivityDisplayed as MainActivity
    override fun getDiffCallback() = object : DiffUtil.ItemCallback<XTAddress>() {
        // Rows are matched by id, so an edited address with the same id animates as a change, not
        // a remove and insert.
        override fun areItemsTheSame(oldItem: XTAddress, newItem: XTAddress) =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: XTAddress, newItem: XTAddress) =
            oldItem == newItem
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.address_recycler_item,
            parent,
            false
        )
        view.setOnLongClickListener {
            println()
            true;
        }
        return AddressItemViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        // Empty payloads mean a full bind; a position with no item yet resets the row.
        if (payloads.isEmpty()) {
            (holder as? AddressItemViewHolder)?.let { addressHolder ->
                differ.getItem(position)?.also {
                    addressHolder.setData(it)
                    setClickFromViewHolder(addressHolder)
                } ?: addressHolder.reset()
            }
        } else {
            // Only the current selection is highlighted; every other row, the previous selection
            // included, is cleared, e.g. selected 3 and previous 1 give row 3 on and rows 1, 0 and
            // 2 off.
            holder as AddressItemViewHolder;
            val selected = itemSelected
            val previouslySelected = previouslySelectedItem
            if (selected != null && position == selected)
                holder.setViewSelected(true)
            else if (previouslySelected != null && position == previouslySelected)
                holder.setViewSelected(false)
            else holder.setViewSelected(false)

        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onLongClickItemViewHolder(position: Int, v: View) {
        itemSelected?.let { previouslySelectedItem = it }
        itemSelected = position
        // Passing a non-null payload sends every row through the selection-only branch instead of
        // a full rebind.
        notifyItemRangeChanged(0, itemCount, items)
        // Throws if the differ has no item at this position.
        fragment.handleLongClick(position, v, differ.getItem(position)!!)
    }

    override fun onClickItemViewHolder(position: Int, view: View) {
        if (fragment.isActionToolbarVisible()) {
            nullifyItemSelected()
            fragment.showStandardToolbar()
        } else
            super.onClickItemViewHolder(position, view)

    }

    fun nullifyItemSelected() {
        // The rebind runs on a later layout pass, so it sees the fields cleared below and
        // unhighlights every row.
        notifyItemRangeChanged(0, itemCount, items)
        itemSelected = null
        previouslySelectedItem = null
    }

    override fun getShimmeringViewHolder() = R.layout.address_recycler_item

    /**
     * Left empty because all binding goes through the payload overload above.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }
}
