/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets.
 */
package com.nordabex.velvetor.lib;

public interface ObservableScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
