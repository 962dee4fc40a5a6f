/*
 * Callback invoked with the XTAd the user tapped.
 */
package com.nordabex.velvetor.ui;

import com.nordabex.velvetor.model.XTAd;

public interface AdClickedCallback {
    void onTapOnAd(XTAd ad);
}
