/*
 * Receives the chosen popup menu item with its related object.
 */
package com.nordabex.velvetor.ui.base;

import android.view.MenuItem;

public interface PopupCallback<T> {
    void onClickPopup(MenuItem item, T obj);
}
