/*
 * Binds credit summary entries from the base adapter's differ into rows of the credit summary
 * layout. It also shows a no-result text on the attached list whenever the list is empty. The list
 * view is supplied through setRecyclerView and is read by getItemCount, so it has to be set before
 * the adapter is asked for its count.
 */
package com.nordabex.velvetor.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTCreditSummary;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.PopupCallback;
import com.nordabex.velvetor.ui.view.CreditSummaryItemViewHolder;

import java.util.Objects;

public class CreditSummaryListRecyclerAdapter extends BaseDiffRecyclerAdapter<XTCreditSummary>
        implements BaseRecyclerAdapterCallback<XTCreditSummary> {

    private PopupCallback mPopupCallback;
    /**
     * The list that receives the no-result text in getItemCount; it is supplied by
     * setRecyclerView.
     */
    private VelvetorLoadingRecyclerView recyclerView;

    public void setPopupClickListener(PopupCallback listener) {
        mPopupCallback = listener;
    }

    @Override
    protected DiffUtil.ItemCallback<XTCreditSummary> getDiffCallback() {
        return new DiffUtil.ItemCallback<XTCreditSummary>() {


            @Override
            public boolean areItemsTheSame(XTCreditSummary oldItem, XTCreditSummary newItem) {
                // Objects.equals compares ids by value and treats two null ids as equal, so it
                // also works for boxed id types.
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(XTCreditSummary oldItem, XTCreditSummary newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public int getItemCount() {
        // Runs every time the framework asks for the count, so the no-result text is set again on
        // each empty query. The count itself still comes from the base class.
        if (differ.getItemCount() == 0) {
            recyclerView.enableNoResult(VelveTorApplication.getAppContext().getResources().getString(R.string.no_result), null);
        }
        return super.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.credit_summary_recycler_item, parent, false);
        return new CreditSummaryItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CreditSummaryItemViewHolder) {
            CreditSummaryItemViewHolder vh = (CreditSummaryItemViewHolder) holder;
            XTCreditSummary creditSummary = differ.getItem(position);
            if (creditSummary == null) {
                vh.reset();
            } else {
                // A null entry is only reset. Otherwise clicks are wired before the data is shown.
                setClickFromViewHolder(vh);
                vh.setData(creditSummary);
            }
        }
    }

    public void onLongClickItemViewHolder(int position, View v) {
    }

    /**
     * Must be called before the adapter is attached, because getItemCount reads this field as soon
     * as the list is empty.
     */
    public void setRecyclerView(VelvetorLoadingRecyclerView mCreditSummaryRecyclerView) {
        this.recyclerView = mCreditSummaryRecyclerView;
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.credit_summary_recycler_item;
    }
}
