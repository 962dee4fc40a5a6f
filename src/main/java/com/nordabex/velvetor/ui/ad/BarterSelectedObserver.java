/*
 * Receives the ad chosen in BarterListFragment, serialized as a JSON string.
 */
package com.nordabex.velvetor.ui.ad;

public interface BarterSelectedObserver {
    public void onProductSelected(String serializedProduct);
}
