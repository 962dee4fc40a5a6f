/*
 * Reads the differ's currentList once, when the holder is constructed, and exposes it to
 * offer-result subclasses.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import androidx.paging.AsyncPagedListDiffer
import androidx.paging.PagedList
import com.nordabex.velvetor.model.XTAction

abstract class BaseOfferResultActionViewHolder(
    itemView: View,
    diff: AsyncPagedListDiffer<XTAction>
) : MainActionViewHolder(itemView) {
    protected val currentList: PagedList<XTAction>? = diff.currentList
}
