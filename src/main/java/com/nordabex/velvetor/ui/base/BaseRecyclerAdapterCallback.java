/*
 * Receives taps on a row or a view inside it, with its item.
 */
package com.nordabex.velvetor.ui.base;

import android.view.View;

public interface BaseRecyclerAdapterCallback<T> {
    void onClickItem(int position, T item, View view);

    void onClickInnerViewItem(int position, T item, View view);
}
