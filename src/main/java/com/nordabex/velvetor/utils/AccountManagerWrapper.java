/*
 * Wraps the AccountManager obtained from the application context behind one lazily created shared
 * instance, so callers can filter accounts by type, look one up by name and type, create or remove
 * it, and read or write its password, token and user data. createAccount and removeAccount keep
 * cachedAccount in step: it holds the last account created or obtained, and a removal that does
 * not throw clears it. New accounts store their token under the same token type that
 * getAccountAuthToken peeks.
 */
package com.nordabex.velvetor.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nordabex.velvetor.account.VelvetorLoginThirdPartsHandler;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.AuthenticationData;
import com.nordabex.velvetor.network.Client;

import java.util.ArrayList;
import java.util.List;

public class AccountManagerWrapper {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AccountManagerWrapper instance;
    private final AccountManager accountManager;
    private Account cachedAccount = null;

    public AccountManagerWrapper(){ accountManager = AccountManager.get(VelveTorApplication.getAppContext()); }

    public static AccountManagerWrapper getInstance() {
        if (instance == null){
            synchronized (AccountManagerWrapper.class){
                if (instance == null)
                    instance = new AccountManagerWrapper();
            }
        }
        return instance;
    }

    /**
     * Returns a new list, empty when no visible account has the type; the comparison is exact and
     * case-sensitive.
     */
    public List<Account> getAccounts(String accountType){
        Account[] accounts = accountManager.getAccounts();
        List<Account> allowedAccounts = new ArrayList<>();

        for (Account ac: accounts)
            if (ac.type.equals(accountType)) allowedAccounts.add(ac);

        return allowedAccounts;
    }

    /**
     * Returns the first account whose name and type both match exactly, or null when none does.
     */
    public Account getAccount(String email, String accountType){
        Account[] accounts = accountManager.getAccounts();

        for (Account ac: accounts)
            if (ac.name.equals(email) && ac.type.equals(accountType)) return ac;

        return null;
    }

    public void createAccount(String email, String accountType, String password, AuthenticationData response,  VelvetorLoginThirdPartsHandler.Provider provider, OnAccountCreatedListener listener){
        Account account = new Account(email, accountType);
        // addAccountExplicitly returns false when the account cannot be added, for example when it
        // already exists; that path stores no token or user data and reports the account through
        // onAccountObtained instead.
        if (accountManager.addAccountExplicitly(account, password, null)) {
            accountManager.setAuthToken(account, "com.nordabex.velvetorUSER",  response.getToken());

            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, email);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.nordabex.velvetor");
            result.putString(AccountManager.KEY_AUTHTOKEN, response.getToken());
            result.putString(AccountManager.KEY_PASSWORD, password);

            // These keys are the ones later read back through getUserDataFromAccount; the provider
            // key is written only when a provider is given.
            accountManager.setUserData(account, "__VELVETOR_USER_ID__", response.getStringId());
            accountManager.setUserData(account, "__VELVETOR_USER_TYPE__", response.getStringType());
            if (provider != null) accountManager.setUserData(account, "__VELVETOR_USER_PROVIDER__", provider.name());

            listener.onNewAccountCreated(account, result);
        }
        else listener.onAccountObtained(account);
        // Reached on both branches, so after any call cachedAccount is the account for email and
        // accountType.
        cachedAccount = account;
    }

    public void removeAccount(Account account, AccountManagerCallback<Bundle> cb, Handler eh) {
        try {
            // The activity lets the authenticator launch its own screen if it needs one;
            // cachedAccount is cleared only when this call does not throw.
            accountManager.removeAccount(account, Client.getInstance().getLastActivityDisplayed(), cb, eh);
            cachedAccount = null;

        } catch (IllegalArgumentException iae) {
            FirebaseCrashlytics.getInstance().setCustomKey("Cached_Account_Removed", "cachedAccount null");
            FirebaseCrashlytics.getInstance().recordException(iae);
        }
    }

    public String getUserDataFromAccount(Account account, String key){ return accountManager.getUserData(account, key); }
    public void setUserDataForAccount(Account account, String key, String value){ accountManager.setUserData(account, key, value); }
    public void setAccountPassword(Account account, String password){ accountManager.setPassword(account, password); }
    public String getAccountPassword(Account account){ return accountManager.getPassword(account); }
    /**
     * peekAuthToken returns only a stored token, or null when there is none, and does not ask the
     * authenticator for a new one.
     */
    public String getAccountAuthToken(Account account){ return accountManager.peekAuthToken(account, "com.nordabex.velvetorUSER"); }

    public Account getCachedAccount() {
        return cachedAccount;
    }

    public void setCachedAccount(Account cachedAccount) {
        this.cachedAccount = cachedAccount;
    }

    public interface OnAccountCreatedListener{
        void onNewAccountCreated(Account account, Bundle result);
        void onAccountObtained(Account account);
    }
}
