/*
 * Runs the login screen: it shows an intro fragment in the login container, can lay a sign-in flow
 * fragment over it, and turns a successful login into a system account. Email/password logins go
 * through Client.login, while Facebook and Google logins go through
 * VelvetorLoginThirdPartsHandler, which reports back through onSignInSuccess, onSignInFailure and
 * onSignInSuccessWithNewUser. Every successful path ends in completeLogin, whose account creation
 * finishes the activity with RESULT_OK or RESULT_CANCELED. Google results come back through
 * onActivityResult under two request codes, and other codes are passed to the Facebook callback
 * manager. One shared loading dialog is shown and hidden around these flows, deferred while the
 * activity is not resumed.
 */
package com.nordabex.velvetor.ui.login;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nordabex.velvetor.CCPA.CCPAHandler;
import com.nordabex.velvetor.LoadingDialog;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.account.VelvetorLoginThirdPartsHandler;
import com.nordabex.velvetor.analytics.AnalyticsLogger;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.AccountAuthenticatorActivityCompat;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.location.GPSBroadcastReceiver;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.network.AuthenticationData;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.utils.AccountManagerWrapper;
import com.nordabex.velvetor.utils.HandlerLoadingOnResume;

import java.util.List;

/**
 * A login screen that offers login via email/password, Facebook or Google.
 */
public class LoginActivity extends AccountAuthenticatorActivityCompat implements LifecycleObserver, VelvetorLoginThirdPartsHandler.SignInCallback {

    /**
     * The first fragment placed in the container by onCreate.
     */
    IntroFragment introFragment;
    // Callback for the refreshed Google auth code and ID token
    private RefreshTokenCallback rtCallback;
    private String refreshedToken;
    private final String TAG = "LoginActivity";

    /**
     * One dialog instance is reused for every loading phase; the isAdded checks stop it from being
     * shown twice or dismissed when it is not showing.
     */
    private LoadingDialog mLoadingDialog = new LoadingDialog();

    /**
     * Third part login handler
     */
    private VelvetorLoginThirdPartsHandler velvetorLoginThirdPartsHandler;

    /**
     * Request code handed to the handler's signInWithGoogle; onActivityResult sends its result to
     * handleGoogleSignInResult and never to the Facebook callback manager.
     */
    public static final int GOOGLE_LOGIN_RC = 3000;
    /**
     * Results arriving under this code are delivered to rtCallback with the account's server auth
     * code and ID token.
     */
    public static final int GOOGLE_REFRESH_TOKEN = 3001;
    /**
     * Read from the launching intent in onCreate; it lets displayModal skip its intro check once
     * and is cleared after that call.
     */
    private boolean hasEmailChanged;

    public interface RefreshTokenCallback {
        void onRefreshedToken(String serverAuthCode, String credential);
    }

    /**
     * Only one callback is held, and a later call replaces it; with null, a refreshed-token result
     * is dropped.
     */
    public void setTokenCallback(RefreshTokenCallback callback) {
        this.rtCallback = callback;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the Play services error dialog comes back each time the user
        // returns while services are unavailable.
        checkPlayServices();
        GPSBroadcastReceiver.checkPresentDialogOnNewActivity();
    }

    /**
     * When the check does not return SUCCESS, the library's error dialog is shown with request
     * code 1 and made non-cancelable, so back presses or outside touches cannot dismiss it.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            Dialog errorDialog = googleAPI.getErrorDialog(this, result, 1);
            errorDialog.setCancelable(false);
            errorDialog.show();
        }
    }

    public VelvetorLoginThirdPartsHandler getVelvetorLoginThirdPartsHandler() {
        return this.velvetorLoginThirdPartsHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onActivityResult later reads this activity back from Client to hide the loading dialog.
        Client.getInstance().setLastActivityDisplayed(this);
        setContentView(R.layout.login_activity);
        // Init the third parts handler
        this.velvetorLoginThirdPartsHandler = new VelvetorLoginThirdPartsHandler();
        introFragment = IntroFragment.newInstance();
        // The container is empty here, so addFragment adds rather than replaces, and also records
        // a back stack entry.
        addFragment(introFragment);

        // An email change opens the sign-in flow at once in MODE_SIGNIN; the flag lets displayModal
        // skip its intro check.
        if (getIntent() != null) {
            hasEmailChanged = getIntent().getBooleanExtra("hasEmailChanged", false);
            if (hasEmailChanged) displayModal(SignInFlowFragment.MODE_SIGNIN);
        }

        // Google sign-in is set up, then both providers are logged out with no completion callback
        // on each creation of the screen.
        this.velvetorLoginThirdPartsHandler.initGoogleSignIn(this);
        this.velvetorLoginThirdPartsHandler.logoutFacebook(null);
        this.velvetorLoginThirdPartsHandler.logoutGoogle(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While fine location is not granted it is requested on every start, and the CCPA flow
        // waits for the permission result; once granted, the flow starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 770);
        } else {
            startCCPA();
        }
    }

    /**
     * Adds a SignInFlowFragment on top of the current content (add, not replace, so the intro
     * stays beneath) with a back stack entry so back removes it. If the container's top fragment
     * is not the intro, e.g. a sign-in flow is already open, nothing happens unless the flag is
     * set. In onCreate the intro commit may not have run yet, so findFragmentById can return null;
     * the flag is what lets that first call through.
     */
    public void displayModal(int mode){
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.login_container);
        if(fragment instanceof IntroFragment || hasEmailChanged){
            SignInFlowFragment signinFragment = SignInFlowFragment.newInstance(mode, hasEmailChanged);
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_y_in, R.anim.slide_y_out, R.anim.slide_y_in_reverse, R.anim.slide_y_out_reverse)
                    .add(R.id.login_container, signinFragment)
                    .addToBackStack(fragmentManager.getClass().getName() + "_mod").commit();
            hasEmailChanged = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Logs the analytics stop event before the superclass stop.
        AnalyticsLogger.INSTANCE.logEvent(true, true, "xt_onstop", new Object());
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Add or replace the fragment in the login container
     */
    private void addFragment(final Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.login_container);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (currentFragment == null) {
            ft.add(R.id.login_container, fragment, fragment.getClass().getName());
        } else {
            ft.replace(R.id.login_container, fragment, fragment.getClass().getName());
        }
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    /**
     * Delegates to the fragment now in the container, which must be a RootFragment; otherwise the
     * cast fails.
     */
    public void pushFragment(Fragment fr) {
        RootFragment f = (RootFragment) getSupportFragmentManager().findFragmentById(R.id.login_container);
        f.pushFragment(fr, false);
    }

    /**
     * Create account in System Account Manager to perform login
     */
    public final void createAccount(String userName, String password, AuthenticationData authData, VelvetorLoginThirdPartsHandler.Provider provider) {
        // A newly created account stores its result bundle as the authenticator result and returns
        // RESULT_OK; an already obtained account returns RESULT_CANCELED. Both close the activity.
        AccountManagerWrapper.getInstance().createAccount(userName, "com.nordabex.velvetor", password, authData, provider, new AccountManagerWrapper.OnAccountCreatedListener() {
            @Override
            public void onNewAccountCreated(@NonNull Account account, Bundle authResult) {
                setAccountAuthenticatorResult(authResult);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAccountObtained(@Nullable Account account) {
                LoginActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Counts every fragment in the activity's manager, treating one whose class name starts with
     * com.google as not a screen. For example, intro plus such a fragment gives 2 and the activity
     * finishes canceled. Otherwise, if the last fragment's child back stack holds more than one
     * entry, one child level is popped; failing that, a RootFragment in the container pops the
     * activity back stack, and anything else falls back to default back handling.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager=getSupportFragmentManager();
        int fragmentsAlive = fragmentManager.getFragments().size();
        boolean hasGoogleFragment=false;
        for (Fragment fragment:fragmentManager.getFragments()) {
            if(fragment.getClass().getName().startsWith("com.google")) {
                hasGoogleFragment=true;
            }

        }
        if(fragmentsAlive==1 || (fragmentsAlive==2 && hasGoogleFragment)) {
            setResult(RESULT_CANCELED);
            finish();

        }
        else{

            if(fragmentManager.getFragments().get(fragmentsAlive-1).getChildFragmentManager().getBackStackEntryCount()>1) {
                fragmentManager.getFragments().get(fragmentsAlive-1).getChildFragmentManager().popBackStack();

            }
            else {
                Fragment fragment=fragmentManager.findFragmentById(R.id.login_container);
                if(fragment instanceof RootFragment){
                    fragmentManager.popBackStack();
                }else{
                    super.onBackPressed();
                }
            }

        }
    }


    private void enableLoading() {
        if (!mLoadingDialog.isAdded())
            mLoadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
    }

    /**
     * When the lifecycle is neither RESUMED nor INITIALIZED, the action is handed to a
     * HandlerLoadingOnResume observer instead of running now. For example, onActivityResult runs
     * before onResume, so the Google cancel path takes this deferred branch.
     */
    public void enableLoading(Lifecycle lifecycle) {
        if (lifecycle.getCurrentState() != Lifecycle.State.RESUMED && lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(new HandlerLoadingOnResume(lifecycle, this::enableLoading));
        } else {
            enableLoading();
        }
    }

    private void disableLoading() {
        if (mLoadingDialog.isAdded()) {
            mLoadingDialog.dismiss();
        }
    }


    /**
     * Same deferral rule as enableLoading(Lifecycle), applied to dismissal.
     */
    public void disableLoading(Lifecycle lifecycle) {
        if (lifecycle.getCurrentState() != Lifecycle.State.RESUMED && lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(new HandlerLoadingOnResume(lifecycle, this::disableLoading));
        } else {
            disableLoading();
        }
    }

    /**
     * Runs only while no opt-in choice is stored (empty); the handler's callback starts AppsFlyer
     * with the user's choice.
     */
    private void startCCPA() {
        if (CCPAHandler.getInstance().getOptinResult().equals(CCPAHandler.OptinChoices.empty)) {
            CCPAHandler.getInstance().enterForeground(isOptIn -> {
                VelveTorApplication.startAppsFlyer(LoginActivity.this, isOptIn);
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made in onStart uses code 770; a denial of its first permission shows
        // the explanation dialog.
        if (requestCode == 770) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showDialogLocationPermissionDenied();
            }
        }
        // Runs for every permission result, granted or denied, so the flow deferred by onStart
        // still starts.
        startCCPA();
    }


    private void showDialogLocationPermissionDenied() {
        DialogFragment newFragment = VelvetorLocationManager.getInstance().showDialogLocationPermissionDenied(null);
        // The dialog from the location manager is made dismissible and shown under its own tag.
        newFragment.setCancelable(true);
        newFragment.show(getSupportFragmentManager(), newFragment.getTag());
    }

    /**
     * On each ON_PAUSE event delivered to this observer, CCPAHandler's can-start-flow state is
     * reset.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onMoveToBackground() {
        CCPAHandler.getInstance().resetCanStartFlow();
    }
/* GOOGLE SIGN-IN AND FACEBOOK RESULTS SECTION */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case GOOGLE_LOGIN_RC: {
                // On cancel, loading is hidden on the last displayed activity; the data still goes
                // to handleGoogleSignInResult, where the canceled sign-in surfaces as an
                // ApiException and is only logged.
                if (resultCode == Activity.RESULT_CANCELED) {
                    ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).disableLoading(getLifecycle());
                }
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(task);
                break;
            }

            case GOOGLE_REFRESH_TOKEN:
                try {


                    // getResult throws ApiException when the refresh failed, so the callback runs
                    // only on success.
                    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                    if (rtCallback != null)
                        rtCallback.onRefreshedToken(account.getServerAuthCode(), account.getIdToken());


                } catch (ApiException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Google login results are not forwarded to Facebook
        if (requestCode != GOOGLE_LOGIN_RC) {
            velvetorLoginThirdPartsHandler.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Perform Sign In
     */
    public interface SignInResultListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * On success, the account is created with no provider before the listener hears of it; on
     * failure, a toast shows the message matched by Client.matchError and the listener's onFailure
     * runs. The listener must not be null.
     */
    public void signIn(String email, String password, SignInResultListener listener) {
        Client.getInstance().login(email, password, new NetworkCallback<AuthenticationData>() {
            @Override
            public void onSuccess(AuthenticationData authData) {
                completeLogin(email, password, authData, null);
                listener.onSuccess();
            }

            @Override
            public void onFailure(NetworkError err) {
                Toast.makeText(LoginActivity.this, Client.matchError(VelveTorApplication.getAppContext(), err), Toast.LENGTH_SHORT).show();
                listener.onFailure();
            }
        });
    }

    /**
     * Account creation and the Firebase messaging token fetch start independently; the token is
     * posted only when the fetch succeeds, and a failed fetch is ignored.
     */
    public void completeLogin(String userName, String password, AuthenticationData authData, VelvetorLoginThirdPartsHandler.Provider provider) {
        createAccount(userName, password, authData, provider);
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> Client.getInstance().postDeviceDataWithToken(token));
    }

    /**
     * SOCIAL CALLBACKS SECTION - Facebook or Google sign in
     */



    public void signInWithFacebook() {

        // Loading is shown first; the cancel and error paths hide it, while the success path
        // leaves it for onSignInFailure, onSignInSuccessWithNewUser or the finish after account
        // creation.
        enableLoading(getLifecycle());

        AccessToken accessToken = velvetorLoginThirdPartsHandler.getCurrentAccessToken();


        // An existing Facebook token is reused without starting a new Facebook login.
        if (accessToken != null) {
                /* There is no user to be sent to API, only the access token is used */
            velvetorLoginThirdPartsHandler.providerSignIn(VelvetorLoginThirdPartsHandler.Provider.facebook, //Provider
                    null, // UserName
                    accessToken.getToken(), // Token recovered
                    null, // Id Token for Google
                    this);
        }else{
                /* If user is not logged in we start login*/
            velvetorLoginThirdPartsHandler.loginFacebook(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    velvetorLoginThirdPartsHandler.providerSignIn(VelvetorLoginThirdPartsHandler.Provider.facebook, // Provider
                            null, // Username
                            loginResult.getAccessToken().getToken(),
                            null, // Id Token for Google
                            LoginActivity.this);
                }

                @Override
                public void onCancel() {
                    disableLoading(getLifecycle());
                }

                @Override
                public void onError(FacebookException error) {
                    disableLoading(getLifecycle());
                    Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }
            }, false);
        }

    }

    public void signInWithGoogle() {
        enableLoading(getLifecycle());
        // The result returns through onActivityResult under GOOGLE_LOGIN_RC.
        velvetorLoginThirdPartsHandler.signInWithGoogle(this, GOOGLE_LOGIN_RC);
    }


    /**
     * Maps the Google account to the provider sign-in: email as username, server auth code as
     * token, ID token as credential. A failure is only logged, so the loading dialog is not hidden
     * here.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String token = account.getServerAuthCode();
            String credential = account.getIdToken();
            String email = account.getEmail();
            // Proceed with validation
            velvetorLoginThirdPartsHandler.providerSignIn(VelvetorLoginThirdPartsHandler.Provider.google, // Provider
                    email, // Username recovered
                    token,
                    credential, // Id Token for Google
                    this);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            e.printStackTrace();
        }
    }

    // Callbacks of VelvetorLoginThirdPartsHandler
    @Override
    public void onSignInSuccess(VelvetorLoginThirdPartsHandler.Provider provider, AuthenticationData data, String credential) {
        // The credential argument becomes the account's user name, with an empty password.
        completeLogin(credential, "", data, provider);
    }

    @Override
    public void onSignInFailure(NetworkError error) {
        // Hides loading, deferred if not resumed, and shows a generic error.
        disableLoading(getLifecycle());
        Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSignInSuccessWithNewUser(VelvetorLoginThirdPartsHandler.Provider provider, String username, String googleCredential) {
        // An unknown user continues in ThirdPartLoginFragment, pushed into the container's
        // RootFragment with the provider data before loading is hidden.
        ThirdPartLoginFragment thirdPartLoginFragment = ThirdPartLoginFragment.newInstance();
        thirdPartLoginFragment.setData(provider, username, googleCredential);
        this.pushFragment(thirdPartLoginFragment);
        disableLoading(getLifecycle());
    }

    /**
     * Applies to every SignInFlowFragment held directly by the activity's fragment manager;
     * fragments in child managers are not searched.
     */
    public void setSignInFlowFragmentTitleVisibility(int visibility) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof SignInFlowFragment) {
                    ((SignInFlowFragment) fragment).setTitleVisibility(visibility);
                }
            }
        }
    }
}
