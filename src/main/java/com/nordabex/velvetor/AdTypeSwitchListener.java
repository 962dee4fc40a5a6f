/*
 * Contract for objects notified with a newly chosen ad type.
 */
package com.nordabex.velvetor;

public interface AdTypeSwitchListener {
    void onAdTypeChanged(final AdType type);
}
