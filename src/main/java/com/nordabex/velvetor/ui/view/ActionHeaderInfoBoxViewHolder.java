/*
 * Holder for a header row in an action list; it binds no data and resets nothing, so the row shows
 * only what its layout defines.
 */
package com.nordabex.velvetor.ui.view;

import android.view.View;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;

public class ActionHeaderInfoBoxViewHolder extends BaseRecyclerAdapter.BaseViewHolder<XTAction> {
    public ActionHeaderInfoBoxViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void setData(XTAction action) {

    }


    @Override
    public void reset() {

    }
}
