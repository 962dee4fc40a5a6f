package com.nordabex.velvetor.lib;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCompat version of the framework's AccountAuthenticatorActivity: when the account
 * authenticator started this activity, finish() hands the result set with
 * setAccountAuthenticatorResult back to the AccountManager (or tells it the user cancelled).
 */
public class AccountAuthenticatorActivityCompat extends AppCompatActivity {

    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    private Bundle resultBundle;

    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) accountAuthenticatorResponse.onRequestContinued();
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) accountAuthenticatorResponse.onResult(resultBundle);
            else accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
