/*
 * Lets a view holder report taps, long presses and inner taps by position.
 */
package com.nordabex.velvetor.ui.base;

import android.view.View;

public interface BaseViewHolderCallback {
    void onClickItemViewHolder(int adapterPosition, View view);

    void onLongClickItemViewHolder(int adapterPosition, View view);

    void onClickInnerViewHolder(int adapterPosition, View view);
}
