/*
 * Row holder for a list of payment methods, in which tapping a row toggles its checkmark. setData
 * shows the bound method's name and bitmap. setViewSelected keeps three things in step: the local
 * flag, the checkmark's visibility and the bound item's entry in the adapter's shared paymentsMap.
 * The adapter can then read from that map the last state the user chose for each toggled method.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.elyeproj.loaderviewlibrary.LoaderImageView;
import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.list.AcceptedPaymentsRecyclerAdapter;

public class AcceptedPaymentsViewHolder extends BaseRecyclerAdapter.BaseViewHolder<PaymentMethod> {
    private final LoaderTextView payment_name;

    private final AppCompatImageButton payment_checkmark;

    /**
     * Starts false for every new holder, and setData does not change it, so a recycled holder
     * keeps the previous row's toggle state.
     */
    private boolean isSelected;

    private final LoaderImageView payment_image;

    PaymentMethod item;
    AcceptedPaymentsRecyclerAdapter adapter;


    public AcceptedPaymentsViewHolder(AcceptedPaymentsRecyclerAdapter adapter, View v) {
        super(v);
        isSelected = false;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the current state, so two taps return the row to unselected.
                setViewSelected(!isSelected);
            }
        });
        this.adapter = adapter;

        payment_name = v.findViewById(R.id.accepted_payments_name);
        payment_checkmark = v.findViewById(R.id.accepted_payments_checkmark);
        payment_image = v.findViewById(R.id.accepted_payments_image);
    }


    @Override
    public void reset() {
        payment_name.resetLoader();
        payment_image.resetLoader();
    }

    @Override
    public void setData(PaymentMethod item) {
        this.item = item;
        payment_name.setText(item.getName());
        payment_image.setImageBitmap(item.getImage());
    }

    /**
     * The map records false entries as well as true ones, so a method that was toggled on and then
     * off stays in the map with false.
     */
    public void setViewSelected(boolean selected) {
        if (selected) {
            isSelected = true;
            payment_checkmark.setVisibility(View.VISIBLE);
            adapter.paymentsMap.remove(item); //Remove it if already there
            adapter.paymentsMap.put(item, true);
        } else {
            isSelected = false;
            payment_checkmark.setVisibility(View.GONE);
            adapter.paymentsMap.remove(item); //Remove it if already there
            adapter.paymentsMap.put(item, false);
        }
    }
}
