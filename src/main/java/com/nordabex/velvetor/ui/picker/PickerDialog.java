/*
 * Concrete picker over items exposing an id and a display value. It supplies the list adapter and
 * finds the preselected index by id. A tap hands the item to the registered callback and closes
 * the dialog.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.PickerInterface;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class PickerDialog<T extends PickerInterface> extends BasePickerListDialogFragment<T> {

    private static final String TAG = "PickerDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from the layout file are
        // not applied.
        return inflater.inflate(R.layout.dialog_picker_base, null);
    }

    @Override
    protected BaseRecyclerAdapter getAdapter() {
        return new DialogPickerAdapter<>();
    }

    @Override
    protected int getInitIndexFromIdItem(String idInit) {
        // Linear, case-insensitive search that returns the first match. For example, with ids "a",
        // "B", "c" and idInit "b", it returns 1.
        int index = 0;
        for (final PickerInterface pickerUserInterface : mAdapter.getItems()) {
            if (pickerUserInterface.getId().equalsIgnoreCase(idInit)) {
                return index;
            }
            index++;
        }

        return BasePickerListDialogFragment.DIALOG_NOT_INIT_INDEX;
    }

    @Override
    public void onClickItem(int position, T item, View view) {
        // With no callback set, a tap does nothing and the dialog stays open.
        if (mCallback != null)
        {
            mCallback.onPositiveButton(item);
            dismiss();
        }
    }
}
