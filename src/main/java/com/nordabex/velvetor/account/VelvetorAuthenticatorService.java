/*
 * Builds one authenticator when the service is created. onBind hands that authenticator's binder
 * to the AccountManager, which calls the authenticator's methods through it.
 */
package com.nordabex.velvetor.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes the account authenticator to the AccountManager (see res/xml/authenticator.xml).
 */
public class VelvetorAuthenticatorService extends Service {

    private VelvetorAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new VelvetorAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
