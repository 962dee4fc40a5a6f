/*
 * Gives account-aware activities one login and logout flow built on the platform AccountManager,
 * local broadcasts and the chat connection. onStart registers the activity for account updates and
 * for three logout broadcasts, and onStop undoes both. When an account of the app's type is found,
 * it is cached, onUserFound runs and shared lookup data is reloaded. When no account is found,
 * logoutSequence runs, after the chat connection disconnects if it was authenticated. The static
 * updateImmediatelyAccountCheck flag is shared by every instance and decides whether the next
 * registration asks AccountManager for an immediate callback.
 */
package com.nordabex.velvetor.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTRosterManager;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.utils.AccountManagerWrapper;
import com.nordabex.velvetor.utils.EssentialItems;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class PrivateAuthActivity extends BaseActivity implements OnAccountsUpdateListener, XTChatConnectionManager.VelvetorXmppAuthenticateListener {

    /**
     * Action strings for the local broadcasts that the receiver built in onCreate and registered
     * in onStart listens for.
     */
    public abstract static class Authorization {
        public static final String EMAIL_CHANGED_INTENT_ACTION = "com.nordabex.velvetor.emailchanged";
        public static final String UNAUTHORIZED_INTENT_ACTION = "com.nordabex.velvetor.unauthorized";
        public static final String ACCOUNT_ERROR_INTENT_ACTION = "com.nordabex.velvetor.accounterror";
    }

    public abstract static class RequestCode {
        public static final int CODE_AUTHENTICATION = 1001;
    }

    /**
     * Static, so a value set by one activity carries over to the next one that starts. It is
     * passed as the updateImmediately argument when the listener is registered, which makes
     * AccountManager call onAccountsUpdated at once with the current accounts.
     */
    private static boolean updateImmediatelyAccountCheck = true;

    /**
     * Set by the receiver just before onLogoutReceived runs: true for the email-changed action,
     * false for the other two.
     */
    protected boolean hasEmailChanged = false;

    private BroadcastReceiver mLogoutReceiver;

    /**
     * Uses the runtime subclass's simple name, so log lines show the concrete activity.
     */
    private final String TAG = this.getClass().getSimpleName();
    protected boolean haveAccountListener = false;
    private boolean isLogout;

    private Locale currentLocale;

    /**
     * A HashSet, so adding the same listener twice keeps one copy, and the order of notification
     * is not defined.
     */
    private Set<OnOrientationChanged> onOrientationChangedSet = new HashSet<>();

    /**
     * Starts at -2, which matches no orientation value, so the first orientation seen after
     * creation always counts as a change.
     */
    private int prevOrientation = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof MainActivity) { //re-check account on MainActivity onCreate (for the first time the app is launched)
            updateImmediatelyAccountCheck = true;
        }

        currentLocale = getResources().getConfiguration().locale;

        mLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;

                switch (action) {
                    case Authorization.EMAIL_CHANGED_INTENT_ACTION:
                        hasEmailChanged = true;
                        onLogoutReceived();
                        break;
                    case Authorization.UNAUTHORIZED_INTENT_ACTION:
                    case Authorization.ACCOUNT_ERROR_INTENT_ACTION:
                        hasEmailChanged = false;
                        onLogoutReceived();
                        break;
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        AccountManager accountManager = AccountManager.get(this);
        // With no stored account, the next registration asks for an immediate check, so the logout
        // path runs even if the flag had been cleared.
        if (AccountManagerWrapper.getInstance().getAccounts("com.nordabex.velvetor").size() == 0) updateImmediatelyAccountCheck = true;

        // The guard keeps to one registration per start/stop cycle. The flag is cleared after use,
        // so later activities register without an immediate callback until something sets it
        // again.
        if (!haveAccountListener) {
            accountManager.addOnAccountsUpdatedListener(this, null, updateImmediatelyAccountCheck);
            haveAccountListener = true;
            updateImmediatelyAccountCheck = false;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Authorization.UNAUTHORIZED_INTENT_ACTION);
        intentFilter.addAction(Authorization.EMAIL_CHANGED_INTENT_ACTION);
        intentFilter.addAction(Authorization.ACCOUNT_ERROR_INTENT_ACTION);

        LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AccountManager accountManager = AccountManager.get(this);

        // isLogout is reset only when a listener was actually removed.
        if (haveAccountListener) {
            accountManager.removeOnAccountsUpdatedListener(this);
            haveAccountListener = false;
            isLogout = false;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutReceiver);
    }

    /**
     * Empty hook for subclasses. It is called from the logout HandlerThread, not the main thread,
     * so overrides must not touch views directly.
     */
    protected synchronized void clearUserState() {
    }

    protected abstract void onUserFound(Account account);
    protected abstract void onLogin();
    protected abstract void onLogout();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Returning from these screens makes the next onStart ask for an immediate account
            // check.
            case SELLACTIVITY_RESULT:
            case GDOACTIVITY_RESULT:
                updateImmediatelyAccountCheck = true;
                break;
            case RequestCode.CODE_AUTHENTICATION:
                // RESULT_OK means login finished and RESULT_CANCELED closes this activity. Any
                // other result code is ignored.
                switch(resultCode) {
                    case Activity.RESULT_OK:
                        onLogin();
                        break;

                    case Activity.RESULT_CANCELED:
                        this.finish();
                        break;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Although these are instance fields, they are final ints with constant initializers, so Java
     * accepts them as switch case labels above.
     */
    protected final int SELLACTIVITY_RESULT = 637;
    protected final int GDOACTIVITY_RESULT = 638;

    /*
     * AccountManager callback after check if there is a valid account on the phone
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // Only the first account of the app's type is used. The method returns right after it, so
        // shared data is reloaded once per callback.
        for (Account account : accounts) {
            if (account.type.equals("com.nordabex.velvetor")) {
                Log.i(TAG, "have account");
                AccountManagerWrapper.getInstance().setCachedAccount(account);

                onUserFound(account);
                //cache all the essential items
                EssentialItems.INSTANCE.getAllCategories(AdType.PRODUCT, null, true);
                EssentialItems.INSTANCE.getAllCategories(AdType.SERVICE, null, true);
                EssentialItems.INSTANCE.getAllDeliveryMethods(null, true);
                EssentialItems.INSTANCE.getAllGeoAreas(null, true);

                ChatImageURLsHandler.getInstance().init();
                return;
            }
        }

        Log.i(TAG, "not have account");

        // When chat is still authenticated, logout waits for its onDisconnected callback, which
        // removes this listener and then runs logoutSequence. The disconnect runs on a new thread,
        // off the thread that delivered this callback.
        XTChatConnectionManager cm = XTChatConnectionManager.getInstance();
        if (cm.isAuthenticated()) {
            cm.addVelvetorXmppAuthenticateListener(this);
            new Thread(() -> XTChatConnectionManager.getInstance().getConnection().disconnect()).start();
        } else logoutSequence();
    }

    /**
     * Sets updateImmediatelyAccountCheck, so the next activity to start checks accounts at once
     * and sees the logged-out state.
     */
    private void logoutSequence() {
        onLogout();
        isLogout = true;
        updateImmediatelyAccountCheck = true;
        XTRosterManager.getInstance().notifyLogout();
    }

    /**
     * Removes the cached account. The result callback is delivered on a dedicated HandlerThread,
     * which is quit on every path: at once when no account is cached, otherwise in the callback's
     * finally block.
     */
    protected void onLogoutReceived() {
        HandlerThread logoutHT = new HandlerThread("com.nordabex.velvetor__LOGOUT_HT");
        logoutHT.start();
        Handler handler = new Handler(logoutHT.getLooper());
        final Handler mtHandler = new Handler(Looper.getMainLooper());

        updateImmediatelyAccountCheck = true;

        final Account origAccount = AccountManagerWrapper.getInstance().getCachedAccount();
        if (origAccount == null) {
            logoutHT.quit();
            return;
        }

        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = null;
                try {
                    result = future.getResult();

                    // User state is cleared only when removal returned a result. A cancelled, I/O
                    // or authenticator failure is printed and clearUserState is skipped.
                    if (result != null) {
                        clearUserState();
                    }

                    mtHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mtHandler.removeCallbacks(this);
                        }
                    });

                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    e.printStackTrace();
                } finally {
                    logoutHT.quit();
                }
            }
        };

        AccountManagerWrapper.getInstance().removeAccount(origAccount, callback, handler);
    }

    public void makePossibleChangeScreenOrientation(boolean isGdo) {
        // GDO screens follow the user's rotation setting, and all other screens are locked to
        // portrait.
        this.setRequestedOrientation(isGdo ? ActivityInfo.SCREEN_ORIENTATION_USER
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public interface OnOrientationChanged {
        public void orientationChanged(int newOrientation);
    }
    /**
     * A locale change takes priority over orientation. Locales are compared by value, so only a
     * different locale counts as a change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // locale has changed
        if (!currentLocale.equals(newConfig.locale)) {
            onLocaleChanged(newConfig.locale);
        }
        else if (newConfig.orientation != prevOrientation && onOrientationChangedSet != null && onOrientationChangedSet.size() > 0){
            for (OnOrientationChanged listener : onOrientationChangedSet) {
                listener.orientationChanged(newConfig.orientation);
            }
        }
        // Updated on every call, including a locale change, so a later call compares against the
        // newest orientation.
        prevOrientation = newConfig.orientation;
    }

    private void onLocaleChanged(Locale newLanguage) {
        // Every activity except GdoActivity closes itself. MainActivity restarts from its own
        // intent and records the new locale, so the next comparison uses it.
        if (!(this instanceof GdoActivity)) {
            finish();
        }
        if (this instanceof MainActivity) {
            startActivity(getIntent());
            currentLocale = newLanguage;
            // so that those essential items will be refreshed
            updateImmediatelyAccountCheck = true;
        }
    }

    public void addOnOrientationChangedListener(OnOrientationChanged listener) {
        onOrientationChangedSet.add(listener);
    }

    public void removeOnOrientationChangedListener(OnOrientationChanged listener) {
        onOrientationChangedSet.remove(listener);
    }

    //region XTchat authentication listeners
    @Override
    public void onAuthenticated() {

    }

    /**
     * Completes the logout that onAccountsUpdated deferred while chat was authenticated. Removing
     * the listener first stops later disconnects from repeating it.
     */
    @Override
    public void onDisconnected() {
        XTChatConnectionManager.getInstance().removeVelvetorXmppAuthenticateListener(this);
        logoutSequence();
    }
    //endregion
}
