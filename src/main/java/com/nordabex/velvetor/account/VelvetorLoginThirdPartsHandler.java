package com.nordabex.velvetor.account;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.AuthenticationData;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.Arrays;
import java.util.Collections;

/**
 * Sign-in through Google and Facebook: the provider SDKs give a token, which the backend trades
 * for the app's own authentication data (auth-providers/{provider}/login).
 */
public class VelvetorLoginThirdPartsHandler {

    /**
     * The name goes into the URL and into the account's user data.
     */
    public enum Provider {google, facebook}

    public interface SignInCallback {
        void onSignInSuccess(Provider provider, AuthenticationData data, String credential);

        void onSignInFailure(NetworkError error);

        void onSignInSuccessWithNewUser(Provider provider, String token, String idToken);
    }

    /**
     * Backend code for a provider identity that no user is registered with yet.
     */
    private static final int CODE_PROVIDER_USER_NOT_FOUND = 1009;

    private final CallbackManager facebookCallbackManager = CallbackManager.Factory.create();
    private GoogleSignInClient googleSignInClient;

    public VelvetorLoginThirdPartsHandler() {
        // On a device FacebookInitProvider has done this already
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(VelveTorApplication.getAppContext());
    }

    public void initGoogleSignIn(Activity activity) {
        String serverClientId = activity.getString(R.string.google_server_client_id);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(serverClientId)
                .requestServerAuthCode(serverClientId)
                .build();
        googleSignInClient = GoogleSignIn.getClient(activity, options);
    }

    public void signInWithGoogle(Activity activity, int requestCode) {
        activity.startActivityForResult(googleSignInClient.getSignInIntent(), requestCode);
    }

    public void logoutGoogle(OnCompleteListener<Void> listener) {
        if (googleSignInClient == null) return;
        if (listener != null) googleSignInClient.signOut().addOnCompleteListener(listener);
        else googleSignInClient.signOut();
    }

    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    public AccessToken getCurrentAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * With pagesPermission the user is also asked for the pages they manage (profile editing).
     */
    public void loginFacebook(FacebookCallback<LoginResult> callback, boolean pagesPermission) {
        LoginManager.getInstance().registerCallback(facebookCallbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(Client.getInstance().getLastActivityDisplayed(),
                pagesPermission ? Arrays.asList("public_profile", "email", "pages_show_list") : Collections.singletonList("email"));
    }

    public void logoutFacebook(Runnable onLoggedOut) {
        LoginManager.getInstance().logOut();
        if (onLoggedOut != null) onLoggedOut.run();
    }

    /**
     * A provider identity the backend doesn't know yet goes on to the registration of a new user,
     * with the same tokens. The account is named after the user name, or the user id when the
     * provider gives no name.
     */
    public void providerSignIn(Provider provider, String userName, String token, String idToken, SignInCallback callback) {
        Client.getInstance().providersAuthentication(provider, token, idToken, null, new NetworkCallback<AuthenticationData>() {
            @Override
            public void onSuccess(AuthenticationData result) {
                callback.onSignInSuccess(provider, result, userName != null ? userName : result.getStringId());
            }

            @Override
            public void onFailure(NetworkError error) {
                if (error.getInternalCode() == CODE_PROVIDER_USER_NOT_FOUND)
                    callback.onSignInSuccessWithNewUser(provider, token, idToken);
                else callback.onSignInFailure(error);
            }
        });
    }
}
