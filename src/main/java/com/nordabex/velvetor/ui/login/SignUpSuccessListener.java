/*
 * Single-method callback interface; implementers react through onSignupSuccess.
 */
package com.nordabex.velvetor.ui.login;

public interface SignUpSuccessListener {
    void onSignupSuccess();
}
