/*
 * Adapter for picker dialogs that shows each item's getValue string as one text row. Rows are
 * inflated from the picker item layout. Each bind attaches the base adapter's click handling, so
 * taps reach the listener that the picker fragment registered.
 */
package com.nordabex.velvetor.ui.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.PickerInterface;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class DialogPickerAdapter<T extends PickerInterface> extends BaseRecyclerAdapter<T> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {

        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_picker_dialog_item, viewGroup, false);
        return new PickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        PickerViewHolder pickerViewHolder = (PickerViewHolder) viewHolder;
        // Binds only positions that exist in items; any other position leaves the row without a
        // label or click handler.
        if (position <= items.size() - 1) {
            setClickFromViewHolder(pickerViewHolder);
            // The row shows the item's display value, while the id is used elsewhere for
            // preselection.
            pickerViewHolder.setData(items.get(position).getValue());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onLongClickItemViewHolder(int position, View view) {
    }

    /**
     * Row holder that writes a string into its label view. reset does nothing, so the label is
     * only replaced by the next setData.
     */
    public class PickerViewHolder extends BaseRecyclerAdapter.BaseViewHolder<String> {

        public AppCompatTextView title;

        public PickerViewHolder(final View view) {
            super(view);
            title = (AppCompatTextView) view.findViewById(R.id.dialog_item_label);
        }

        @Override
        public void setData(final String value) {
            title.setText(value);
        }

        @Override
        public void reset() {

        }
    }
}
