/*
 * Plain enum of three ad states, with no fields or behaviour beyond the constant names.
 */
package com.nordabex.velvetor.ui.ad;

public enum AdState {
    INIT,
    TO_CHECK,
    EXPIRED
}
