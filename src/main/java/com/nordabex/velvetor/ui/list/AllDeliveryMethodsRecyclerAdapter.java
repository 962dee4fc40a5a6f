package com.nordabex.velvetor.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.DeliveryMethod;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.view.DeliveryMethodViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-select list of delivery methods. The selection is kept by code, so methods chosen before
 * the list loads match the loaded instances.
 */
public class AllDeliveryMethodsRecyclerAdapter extends BaseRecyclerAdapter<DeliveryMethod> {

    /**
     * Selected delivery methods by code, in selection order.
     */
    private final Map<String, DeliveryMethod> selectionMap = new LinkedHashMap<>();
    /**
     * When false, the last selected method cannot be deselected.
     */
    private final boolean unselectAllAvailable;
    /**
     * True while a row is bound, so that showing a row as unselected is never blocked.
     */
    private boolean isBinding = false;

    public AllDeliveryMethodsRecyclerAdapter(boolean unselectAllAvailable) {
        super();
        this.unselectAllAvailable = unselectAllAvailable;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_recycler_item, parent, false);
        return new DeliveryMethodViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DeliveryMethodViewHolder viewHolder = (DeliveryMethodViewHolder) holder;
        DeliveryMethod item = getItem(position);
        isBinding = true;
        viewHolder.setData(item);
        viewHolder.setViewSelected(selectionMap.containsKey(item.getCode()));
        isBinding = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void updateMapWithElement(DeliveryMethod deliveryMethod, boolean selected) {
        if (selected) {
            selectionMap.put(deliveryMethod.getCode(), deliveryMethod);
        } else {
            selectionMap.remove(deliveryMethod.getCode());
        }
    }

    public List<DeliveryMethod> getSelectedDeliveryMethods() {
        return new ArrayList<>(selectionMap.values());
    }

    /**
     * True when deselecting is not allowed: unselecting all is unavailable and at most one method
     * is still selected.
     */
    public boolean shouldLastItemBeUnSelectable() {
        return !isBinding && !unselectAllAvailable && selectionMap.size() <= 1;
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {
    }
}
