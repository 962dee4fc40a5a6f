/*
 * Answers the AccountManager for this app's accounts. addAccount, and getAuthToken when no token
 * is stored, return a Bundle holding an intent for LoginActivity that carries the caller's
 * AccountAuthenticatorResponse. A stored token is returned directly with the account's name and
 * type. Feature queries always report false.
 */
package com.nordabex.velvetor.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordabex.velvetor.ui.login.LoginActivity;

/**
 * Owner of the "com.nordabex.velvetor" account type: accounts are added by LoginActivity
 * (addAccountExplicitly), and the token of type "com.nordabex.velvetorUSER" it stores is handed
 * out; without one the user has to sign in again.
 */
public class VelvetorAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public VelvetorAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return loginIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // peekAuthToken only reads the token already cached for this account and type, so it never
        // calls back into this authenticator.
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        // A missing token does not fail the request: the caller gets the login intent to start.
        if (token == null) return loginIntent(response);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    private Bundle loginIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, LoginActivity.class);
        // The response travels with the intent, so the login screen can deliver its result to the
        // caller still waiting on AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query is answered false, so a lookup that requires any feature finds none
        // of these accounts.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
