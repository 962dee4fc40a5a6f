package com.nordabex.velvetor.ui;

/**
 * Single-method back-press hook whose boolean result is defined by implementers.
 */
public interface OnBackPressed {
    boolean backPressed();
}
