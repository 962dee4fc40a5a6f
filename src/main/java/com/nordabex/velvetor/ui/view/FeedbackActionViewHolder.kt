/*
 * Binds a feedback action row, showing a plus icon for positive feedback and a red minus icon
 * otherwise. For the latest action of a closed deal, it hides the row's bottom connector line
 * unless the list ends with the info-box row.
 */
package com.nordabex.velvetor.ui.view

import android.view.View
import androidx.paging.AsyncPagedListDiffer
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.model.XTDeal
import com.nordabex.velvetor.ui.activity.activity.ActionRecyclerAdapter

class FeedbackActionViewHolder(
    itemView: View,
    private val actionList: AsyncPagedListDiffer<XTAction>
) : MainActionViewHolder(itemView) {

    override fun setData(action: XTAction?) {
        if (action == null) return
        super.setData(action)
        if (action.deal.status == XTDeal.DealStatus.DealStatus_Chiusa && action.isLastAction) {
            // The last item in the list decides: only an ActionViewType_last_infoBox row at the
            // end keeps the line, and INVISIBLE still keeps the line's space in the layout.
            val item: XTAction? = actionList.getItem(actionList.itemCount - 1)
            if (item?.actionViewType != ActionRecyclerAdapter.ActionViewType.ActionViewType_last_infoBox) {
                itemView.findViewById<View>(R.id.action_line_bottom).visibility = View.INVISIBLE
            }
        }
        setImage(
            if (action.feedback_positive) {
                R.drawable.ic_add_circle_black_24dp
            } else {
                R.drawable.ic_feedback_minus_red
            }
        )
    }

}
