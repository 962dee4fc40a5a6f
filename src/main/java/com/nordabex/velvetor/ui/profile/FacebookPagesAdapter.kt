package com.nordabex.velvetor.ui.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.FacebookPage
import com.nordabex.velvetor.ui.FacebookPageViewHolder
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter

/**
 * Paged list of the user's Facebook pages shown by FacebookPagesFragment. Rows are inflated with
 * the fragment's inflater; taps go to the listener set with setItemClickListener.
 */
class FacebookPagesAdapter(private val fragment: FacebookPagesFragment) : BaseDiffRecyclerAdapter<FacebookPage>() {

    override fun getDiffCallback(): DiffUtil.ItemCallback<FacebookPage> {
        return object : DiffUtil.ItemCallback<FacebookPage>() {
            override fun areItemsTheSame(oldItem: FacebookPage, newItem: FacebookPage): Boolean =
                    oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: FacebookPage, newItem: FacebookPage): Boolean =
                    oldItem.name == newItem.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.facebook_pages_recycler_item, parent, false)
        return FacebookPageViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FacebookPageViewHolder) {
            val page = differ.getItem(position)
            // A null page is a placeholder not loaded yet; it stays in its loading state.
            if (page == null) {
                holder.reset()
            } else {
                setClickFromViewHolder(holder)
                holder.setData(page)
            }
        }
    }

    override fun onLongClickItemViewHolder(adapterPosition: Int, view: View?) {
    }

    override fun getShimmeringViewHolder(): Int = R.layout.facebook_pages_recycler_item
}
