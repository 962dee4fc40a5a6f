/*
 * Shows payment methods as checkable rows. The list is diffed by payment code, and the checked
 * state of each method lives in paymentsMap rather than in the list items. When a row is bound,
 * its entry is looked up by code and handed to the view holder as selected or unselected.
 * getSelectedPaymentMethods later reads the same map to collect every method whose value is true.
 */
package com.nordabex.velvetor.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.AcceptedPaymentsViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AcceptedPaymentsRecyclerAdapter extends BaseDiffRecyclerAdapter<PaymentMethod> implements BaseRecyclerAdapterCallback<PaymentMethod> {

    /**
     * Checked state per payment method, true meaning checked. It is public and shared with the
     * view holders. During bind it is searched by code, not by key lookup.
     */
    public Map<PaymentMethod, Boolean> paymentsMap = new HashMap<>();

    public AcceptedPaymentsRecyclerAdapter() {

    }

    @Override
    protected DiffUtil.ItemCallback<PaymentMethod> getDiffCallback() {
        return new DiffUtil.ItemCallback<PaymentMethod>() {
            @Override
            public boolean areItemsTheSame(@NonNull PaymentMethod oldItem, @NonNull PaymentMethod newItem) {
                // Rows are identified by code alone, so an item whose other fields changed is
                // rebound in place instead of being removed and inserted.
                return oldItem.getCode().equals(newItem.getCode());
            }

            @Override
            public boolean areContentsTheSame(@NonNull PaymentMethod oldItem, @NonNull PaymentMethod newItem) {
                // check the data change...
                return oldItem.equals(newItem);
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.accepted_payments_recycler_item, parent, false);
        // The adapter passes itself as the click callback, since it implements
        // BaseRecyclerAdapterCallback.
        return new AcceptedPaymentsViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final AcceptedPaymentsViewHolder vh = (AcceptedPaymentsViewHolder) holder;
        final PaymentMethod data = differ.getItem(position);
        // A null item from the differ gets a reset holder, and its checked state is not touched.
        if (data == null) {
            vh.reset();
        } else {
            vh.setData(data);
            boolean alreadyInMap = false;
            // Matching on getCode instead of calling paymentsMap.get finds the entry even when the
            // stored key is an older instance whose other fields differ, because the diff's
            // content check uses equals.
            Iterator<Map.Entry<PaymentMethod, Boolean>> it = paymentsMap.entrySet().iterator();
            while (it.hasNext() && !alreadyInMap) {
                // get key
                Map.Entry<PaymentMethod, Boolean> entry = it.next();

                final PaymentMethod key = entry.getKey();
                if (key.getCode().equals(data.getCode())) {
                    alreadyInMap = true;

                    boolean isChecked = entry.getValue();
                    // The matching entry is consumed here, and setViewSelected below puts it back
                    // under the bound item. The loop condition stops before it.next() runs again,
                    // so the iterator never advances after the map changed.
                    paymentsMap.remove(key);

                    vh.setViewSelected(isChecked);
                }
            }
            // A method with no entry is shown unchecked, for example a code that has never been
            // toggled.
            if (!alreadyInMap) {
                vh.setViewSelected(false);
            }
        }
    }

    @Override
    public int getShimmeringViewHolder() {
        return R.layout.accepted_payments_recycler_item;
    }

    @Override
    public void onLongClickItemViewHolder(int position, View view) {

    }

    /**
     * Returns only keys mapped to true, in HashMap order rather than list order.
     */
    public List<PaymentMethod> getSelectedPaymentMethods() {
        final List<PaymentMethod> selectedPaymentMethods = new ArrayList<>();
        for (Map.Entry<PaymentMethod, Boolean> entry: paymentsMap.entrySet()) {
            // The Boolean value is unboxed here.
            if (entry.getValue()) {
                selectedPaymentMethods.add(entry.getKey());
            }
        }
        return selectedPaymentMethods;
    }
}
