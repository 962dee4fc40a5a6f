/*
 * Finishes a third-party sign-in by collecting a username and password, using the same live
 * validation as sign-up but with no email field. The caller supplies the provider and tokens
 * through setData before the view is created, because onViewCreated reads the provider to build
 * the title. On submit, initSignIn gathers locale defaults and calls signIn, which sends
 * everything to providersAuthentication. For Google it first requests fresh tokens from
 * LoginActivity and calls signIn from the token callback. The activity's sign-in title is hidden
 * while this view exists and shown again in onDestroy.
 */
package com.nordabex.velvetor.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.account.VelvetorLoginThirdPartsHandler;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.FormFragment;
import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.network.AuthenticationData;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.VelvetorErrorEditText;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ThirdPartLoginFragment extends FormFragment {

    private static final String USERNAME_REGEX = "^[a-zA-Z0-9_.\\\\-]+$";
    private VelvetorErrorEditText mUsername;
    private VelvetorErrorEditText mPassword;
    private AppCompatTextView mErrorPassword;
    private VelvetorErrorEditText mConfirmPassword;
    private AppCompatTextView mErrorConfirmPassword;
    private AppCompatTextView mErrorUsername;
    private XTDeactivableButton mSubmit;
    private AppCompatTextView mTitle;
    /**
     * Set only through setData; if it is still null, onViewCreated throws when it builds the
     * title.
     */
    private VelvetorLoginThirdPartsHandler.Provider provider;
    /**
     * signIn uses these for providers other than Google; for Google the token callback supplies
     * its own pair instead.
     */
    private String token;
    private String idToken;
    /**
     * Stored so that onDestroy can restore the title without depending on getActivity at that
     * point.
     */
    private LoginActivity activity;

    public static ThirdPartLoginFragment newInstance() {
        return new ThirdPartLoginFragment();
    }

    /**
     * Must be called before the view is created. The values are plain fields and are not put into
     * the arguments, so they exist only on this instance.
     */
    public void setData(VelvetorLoginThirdPartsHandler.Provider provider, String token, String idToken) {
        this.provider = provider;
        this.token = token;
        this.idToken = idToken;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.third_part_login_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to the last displayed activity when the fragment is not attached; both
        // branches cast to LoginActivity.
        if(getActivity() == null) {
            activity = (LoginActivity) Client.getInstance().getLastActivityDisplayed();
        } else {
            activity = (LoginActivity) getActivity();
        }
        activity.setSignInFlowFragmentTitleVisibility(View.INVISIBLE);
        mTitle = view.findViewById(R.id.thirdpart_title);
        // Upper-cases only the first character, so a provider string "google" becomes "Google".
        String providerText = provider.toString().substring(0, 1).toUpperCase() + provider.toString().substring(1);
        mTitle.setText(VelveTorApplication.getAppContext().getResources().getString(R.string.external_auth_provider_continue_with, providerText));

        mErrorPassword = (AppCompatTextView) view.findViewById(R.id.thirdpart_password_error);
        mErrorConfirmPassword = (AppCompatTextView) view.findViewById(R.id.thirdpart_confirm_password_error);
        mErrorUsername = (AppCompatTextView) view.findViewById(R.id.thirdpart_username_error);

        mUsername = (VelvetorErrorEditText) view.findViewById(R.id.thirdpart_username);
        TextView disappearingUsernameHint = view.findViewById(R.id.thirdpart_username_title);
        mUsername.setDisappearingTextView(disappearingUsernameHint);
        mUsername.assignErrorTextView(mErrorUsername);
        enrollFieldForValidation(mUsername);


        mPassword = (VelvetorErrorEditText) view.findViewById(R.id.thirdpart_password);
        mPassword.assignErrorTextView(mErrorPassword);
        TextView disappearingPwdHint = view.findViewById(R.id.thirdpart_password_title);
        mPassword.setDisappearingTextView(disappearingPwdHint);
        enrollFieldForValidation(mPassword);

        mConfirmPassword = (VelvetorErrorEditText) view.findViewById(R.id.thirdpart_verify_password);
        TextView disappearingPwdConfirmHint = view.findViewById(R.id.thirdpart_confirm_password_title);
        mConfirmPassword.setDisappearingTextView(disappearingPwdConfirmHint);
        mConfirmPassword.assignErrorTextView(mErrorConfirmPassword);
        enrollFieldForValidation(mConfirmPassword);

        mSubmit = (XTDeactivableButton) view.findViewById(R.id.thirdpart_submit);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden even when validation then fails.
                hideKeyboard();
                if (isValid()) {

                    // The button is made inactive before the request, and both callbacks in signIn
                    // make it active again.
                    mSubmit.setButtonActive(false);
                    // Clearing focus fires that field's focus listener, which sets the button from
                    // validate() again.
                    disableSuggestions();
                    ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).enableLoading(getLifecycle());
                    initSignIn();
                }
            }
        });

    }

    @Override
    public boolean isValid() {
        return validate();
    }

    /**
     * Builds the request map. For an English (United States) locale in the Europe/Rome zone this
     * gives default_language "en-US", default_country "US" and default_timezone "Europe/Rome".
     * default_currency is left out when localeCurrencyCode returns null.
     */
    private void initSignIn() {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        String defaultCountry = Locale.getDefault().getCountry();
        // Language and country are joined with a hyphen; a locale with no country gives a value
        // such as "en-".
        String defaultLanguage = Locale.getDefault().getLanguage() + "-" + defaultCountry;
        String defaultCurrency = XTCurrency.localeCurrencyCode();
        String defaultTimeZone = TimeZone.getDefault().getID();
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("default_language", defaultLanguage);
        if (defaultCurrency != null) {
            params.put("default_currency", defaultCurrency);
        }
        params.put("default_timezone", defaultTimeZone);
        params.put("default_country", defaultCountry);

        // This local variable shadows the field set in onViewCreated and is the one both branches
        // below use.
        LoginActivity activity = (LoginActivity) Client.getInstance().getLastActivityDisplayed();

        // Google needs fresh tokens, so sign in again and authenticate once they arrive
        if (provider == VelvetorLoginThirdPartsHandler.Provider.google) {
            // The callback is registered before sign-in starts so the tokens from the
            // GOOGLE_REFRESH_TOKEN request reach signIn. The lambda's token and idToken replace the
            // stored ones.
            activity.setTokenCallback((token, idToken) -> signIn(activity, provider, token, idToken, params, username, password));
            activity.getVelvetorLoginThirdPartsHandler().signInWithGoogle(activity, LoginActivity.GOOGLE_REFRESH_TOKEN);
        } else {
            signIn(activity, provider, token, idToken, params, username, password);
        }
    }


    /**
     * Sends the provider, the tokens and the form parameters in one request. On success the
     * activity completes the login with the typed credentials. On failure loading is hidden, code
     * 1001 is shown under the username, and any other code becomes a generic toast.
     */
    public void signIn(LoginActivity activity, VelvetorLoginThirdPartsHandler.Provider provider,
                       String token, String idToken, HashMap<String, String> params, String username, String password) {

        Client.getInstance().providersAuthentication(provider, token, idToken, params, new NetworkCallback<AuthenticationData>() {
            @Override
            public void onSuccess(AuthenticationData result) {
                mSubmit.setButtonActive(true);
                activity.completeLogin(username, password, result, provider);
            }

            @Override
            public void onFailure(NetworkError err) {
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).disableLoading(getLifecycle());

                mSubmit.setButtonActive(true);
                if (err.getInternalCode() == 1001) {

                    mUsername.showErrorMessage(Client.matchError(getContext(), err));

                } else {

                    // The toast uses the application context, so it does not depend on this
                    // fragment still being attached.
                    Toast.makeText(VelveTorApplication.getAppContext(), activity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Uses the same wiring as sign-up: focus changes refresh the button, and text edits also
     * update the edited field's error label.
     */
    private void enrollFieldForValidation(VelvetorErrorEditText attribute) {
        attribute.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mSubmit.setButtonActive(validate());

            }
        });

        attribute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateSingleEditText(attribute);
                mSubmit.setButtonActive(validate());
            }
        });
    }

    /**
     * There is no email branch. Password and confirmation are checked together when either
     * changes, so typing the last matching character in either field clears the mismatch message.
     */
    private void validateSingleEditText(VelvetorErrorEditText editText) {

        if (editText.getId() == mPassword.getId() || editText.getId() == mConfirmPassword.getId()) {
            // The minimum is 8 characters: a 7-character password shows short_password, and an
            // empty one hides the message.
            if (mPassword.getText().toString().length() < 8) {
                if (mPassword.getText().length() == 0) {
                    mPassword.clearError();
                    mPassword.hideErrorMessage();
                } else {
                    String errorMsg = getString(R.string.short_password);
                    mPassword.showErrorMessage(errorMsg);
                }
            } else {
                mPassword.clearError();
            }
        }

        if (editText.getId() == mConfirmPassword.getId() || editText.getId() == mPassword.getId()) {
            if (!mConfirmPassword.getText().toString().equals(mPassword.getText().toString())) {
                if (mConfirmPassword.getText().toString().length() == 0) {
                    mConfirmPassword.clearError();
                    mConfirmPassword.hideErrorMessage();
                } else {
                    String errorMsg = getString(R.string.code_1010);
                    mConfirmPassword.showErrorMessage(errorMsg);
                }
            } else {
                mConfirmPassword.clearError();
            }
        }

        // An empty username clears its error; any text outside the pattern shows code_1003.
        if (editText.getId() == mUsername.getId()) {
            if (!mUsername.getText().toString().matches(USERNAME_REGEX)) {
                if (mUsername.getText().toString().length() == 0) {
                    mUsername.clearError();
                    mUsername.hideErrorMessage();
                } else {
                    mUsername.showError();
                    String errorMsg = getString(R.string.code_1003);
                    mUsername.showErrorMessage(errorMsg);
                }
            } else {
                mUsername.clearError();
            }
        }

    }

    /**
     * Applies three rules and returns false at the first failure; it only reads the fields and
     * shows nothing.
     */
    private boolean validate() {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        if (password.length() < 8) {
            return false;
        }

        if (!confirmPassword.equals(password)) {
            return false;
        }
        if (!username.matches(USERNAME_REGEX)) {
            return false;
        }

        return true;
    }

    /**
     * Only one view can hold focus, so the first focused field found is cleared and the rest are
     * skipped.
     */
    private void disableSuggestions() {
        if (mPassword.isFocused()) {
            mPassword.clearFocus();
            return;
        }

        if (mConfirmPassword.isFocused()) {
            mConfirmPassword.clearFocus();
            return;
        }

        if (mUsername.isFocused()) {
            mUsername.clearFocus();
        }
    }

    /**
     * Restores the title hidden in onViewCreated, using the activity stored there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.setSignInFlowFragmentTitleVisibility(View.VISIBLE);
    }
}
