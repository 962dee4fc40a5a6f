/*
 * Single-method listener notified when an offer has been accepted.
 */
package com.nordabex.velvetor.ui.activity.activity;

public interface onOfferAccepted
{
    void onOfferAccepted();
}
