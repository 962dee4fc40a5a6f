/*
 * Builds the sign-up form with email, username, password and confirmation fields, where every edit
 * and focus change re-runs the checks and keeps the submit button active only while all four rules
 * pass. A submit first asks the server about the username and email through verifyPreSignup, and
 * only a successful answer pushes a ProfilingFragment carrying the typed values. Server errors are
 * shown under the username or email field. The Facebook and Google cards hand off to LoginActivity
 * and stay disabled until onResume or a Google activity result enables them again.
 */
package com.nordabex.velvetor.ui.login;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.FormFragment;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.VelvetorErrorEditText;

import org.json.JSONObject;

public class SignUpFragment extends FormFragment  {

    /**
     * Anchored at both ends and needs one or more characters from the bracketed set, so an empty
     * username or one with a space never matches.
     */
    private static final String USERNAME_REGEX = "^[a-zA-Z0-9_.\\\\-]+$";
    private VelvetorErrorEditText mEmail;
    private AppCompatTextView mErrorEmail;

    private VelvetorErrorEditText mUsername;

    private VelvetorErrorEditText mPassword;
    private AppCompatTextView mErrorPassword;
    private VelvetorErrorEditText mConfirmPassword;
    private AppCompatTextView mErrorConfirmPassword;
    private AppCompatTextView mErrorUsername;
    /**
     * Its active state also sets its colors; the listeners added by enrollFieldForValidation keep
     * it in step with validate().
     */
    private XTDeactivableButton mSubmit;
    private CardView loginWithGoogle;
    private AppCompatTextView loginWithGoogleText;
    private CardView facebookContainer;


    /**
     * The arguments are an empty Bundle, so nothing is passed in and nothing is restored from
     * them.
     */
    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Used only to format the two "login with" labels below.
        Resources res = VelveTorApplication.getAppContext().getResources();
        mErrorEmail = (AppCompatTextView) view.findViewById(R.id.signup_email_error);
        mErrorPassword = (AppCompatTextView) view.findViewById(R.id.signup_password_error);
        mErrorConfirmPassword = (AppCompatTextView) view.findViewById(R.id.signup_confirm_password_error);
        mErrorUsername = (AppCompatTextView) view.findViewById(R.id.signup_username_error);
        mEmail = (VelvetorErrorEditText) view.findViewById(R.id.signup_email);
        // Each field gets its title view and its error view, and then enrollFieldForValidation
        // attaches the listeners that drive the submit button.
        TextView disappearingEmailHint = view.findViewById(R.id.signup_email_title);
        mEmail.setDisappearingTextView(disappearingEmailHint);
        mEmail.assignErrorTextView(mErrorEmail);
        enrollFieldForValidation(mEmail);

        mUsername = (VelvetorErrorEditText) view.findViewById(R.id.signup_username);
        TextView disappearingUsernameHint = view.findViewById(R.id.signup_username_title);
        mUsername.setDisappearingTextView(disappearingUsernameHint);
        mUsername.assignErrorTextView(mErrorUsername);
        enrollFieldForValidation(mUsername);


        mPassword = (VelvetorErrorEditText) view.findViewById(R.id.signup_password);
        mPassword.assignErrorTextView(mErrorPassword);
        TextView disappearingPwdHint = view.findViewById(R.id.signup_password_title);
        mPassword.setDisappearingTextView(disappearingPwdHint);
        enrollFieldForValidation(mPassword);

        mConfirmPassword = (VelvetorErrorEditText) view.findViewById(R.id.signup_verify_password);
        TextView disappearingPwdConfirmHint = view.findViewById(R.id.signup_confirm_password_title);
        mConfirmPassword.setDisappearingTextView(disappearingPwdConfirmHint);
        mConfirmPassword.assignErrorTextView(mErrorConfirmPassword);
        enrollFieldForValidation(mConfirmPassword);

        TextView fbLoginText = view.findViewById(R.id.facebook_login_container_text);
        fbLoginText.setText(res.getString(R.string.login_with, res.getString(R.string.facebook)));
        facebookContainer = (CardView) view.findViewById(R.id.facebook_login_container);
        facebookContainer.setOnClickListener(v -> {
            // The card stays disabled until onResume or onActivityResult enables it again, so
            // further taps are ignored in the meantime.
            facebookContainer.setEnabled(false);
            // The request is forwarded only when the last shown activity is a LoginActivity;
            // otherwise the tap just disables the card.
            if(Client.getInstance().getLastActivityDisplayed() instanceof LoginActivity) {
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).signInWithFacebook();
            }

        });
        mSubmit = (XTDeactivableButton) view.findViewById(R.id.signup_submit);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full check runs again on tap, and nothing happens when the form is invalid.
                if (isValid()) {
                    // Clearing focus fires that field's focus listener, which re-evaluates the
                    // submit button before loading starts.
                    disableSuggestions();

                    ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).enableLoading(getLifecycle());
                    // performSignUp only gathers the values; the server check in
                    // showProfilingFragment decides whether the next screen appears.
                    performSignUp();
                }
            }
        });

        //google login

        loginWithGoogle = (CardView) view.findViewById(R.id.login_with_google_container);
        loginWithGoogleText = view.findViewById(R.id.login_with_google_text);
        loginWithGoogleText.setText(res.getString(R.string.login_with, res.getString(R.string.google)));
        loginWithGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until onResume or onActivityResult re-enables it.
                loginWithGoogle.setEnabled(false);
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).signInWithGoogle();
            }
        });
    }

    @Override
    public boolean isValid() {
        return validate();
    }
    /**
     * The ProfilingFragment is built here from the raw field texts, but it is shown only if the
     * server accepts the username and email.
     */
    private void performSignUp() {
        String username = mUsername.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        ProfilingFragment profilingFragment = ProfilingFragment.newInstance(username, email, password);
        showProfilingFragment(profilingFragment, username, email);

    }

    private void showProfilingFragment(Fragment profilingFragment, String username, String email) {
        // Only the username and email go to the server at this step; the password stays in the
        // ProfilingFragment.
        Client.getInstance().verifyPreSignup(username, email, new NetworkCallback<JSONObject>(){
            @Override
            public void onSuccess(JSONObject result) {
                // A fragment that left its activity before the answer has no manager to add to.
                if (!isAdded()) return;
                // add keeps this fragment underneath, and the back-stack entry lets Back return to
                // the filled-in form. The answer may come while the app is in the background,
                // after the state was saved, so the commit allows losing it.
                getParentFragmentManager().beginTransaction().add(R.id.signin_flow_container, profilingFragment).addToBackStack(ProfilingFragment.class.getName()).commitAllowingStateLoss();
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).disableLoading(getLifecycle());
            }

            @Override
            public void onFailure(NetworkError err) {
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).disableLoading(getLifecycle());
                // Loading is hidden first so the form is usable again. Code 1001 is shown under
                // the username, and 1002 and 1004 under the email; any other code leaves the form
                // without a message.
                switch (err.getInternalCode()){
                    case 1001:
                        mUsername.showErrorMessage(Client.matchError(getContext(), err));
                        break;
                    case 1002:
                    // 1004 is the same code whose string the local email check shows for a
                    // malformed address.
                    case 1004:
                        mEmail.showErrorMessage(Client.matchError(getContext(), err));
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Each field gets two triggers: a focus change only refreshes the submit button, while each
     * text edit also updates that field's own error display.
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
                // The per-field check runs first so the error labels are current, and then
                // validate sets the button from all four fields together.
                validateSingleEditText(attribute);
                mSubmit.setButtonActive( validate());
            }
        });
    }

    /**
     * Shows errors only for the rule that the edited field affects. An empty field clears its
     * error and hides the message, so an untouched form shows no errors.
     */
    private void validateSingleEditText(VelvetorErrorEditText editText) {
        if(editText.getId() == mEmail.getId()) {
            if(!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                // Empty text also fails the email pattern, so the length test separates a field
                // not yet filled in from a malformed address.
                if(mEmail.getText().toString().length() == 0) {
                    mEmail.clearError();
                    mEmail.hideErrorMessage();
                } else {
                    String errorMsg = getString(R.string.code_1004);
                    mEmail.showErrorMessage(errorMsg);
                    mEmail.showError();
                }
            } else {
                mEmail.clearError();
            }
            // The email rule involves no other field, so nothing after this point applies to it.
            return;
        }
        // Password and confirmation are both checked when either one changes, because editing one
        // can make the pair match or stop matching.
        if(editText.getId() == mPassword.getId() || editText.getId() == mConfirmPassword.getId()) {
            // The minimum is 8 characters: "abcdefg" (7) shows short_password, and "abcdefgh"
            // passes.
            if(mPassword.getText().toString().length() < 8 ) {
                if(mPassword.getText().length() == 0) {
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

        if(editText.getId() == mConfirmPassword.getId() || editText.getId() == mPassword.getId()) {
            // For example, password "abcdefgh" with confirmation "abcdefg" shows code_1010 under
            // the confirmation; typing a final "h" there clears it. An empty confirmation never
            // shows the mismatch message.
            if(!mConfirmPassword.getText().toString().equals(mPassword.getText().toString())) {
                if(mConfirmPassword.getText().toString().length() == 0) {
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

        if(editText.getId() == mUsername.getId()) {
            if(!mUsername.getText().toString().matches(USERNAME_REGEX)) {
                if(mUsername.getText().toString().length() == 0) {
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
     * Applies all four rules and stops at the first failure. Unlike validateSingleEditText it only
     * reads text and changes no view, which is why it can run on every edit and focus change.
     */
    private boolean validate() {
        String username = mUsername.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return false;
        }

        if(password.length() < 8 ) {
            return false;
        }

        if(!confirmPassword.equals(password)) {
            return false;
        }
        if(!username.matches(USERNAME_REGEX)) {
            return false;
        }

        return true;
    }

    /**
     * Only one view holds focus at a time, so the first focused field found is cleared and the
     * rest are skipped.
     */
    private void disableSuggestions() {
        if(mEmail.isFocused()) {
            mEmail.clearFocus();
            return;
        }

        if(mPassword.isFocused()) {
            mPassword.clearFocus();
            return;
        }

        if(mConfirmPassword.isFocused()) {
            mConfirmPassword.clearFocus();
            return;
        }

        if(mUsername.isFocused()) {
            mUsername.clearFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GOOGLE_REFRESH_TOKEN is the code ThirdPartLoginFragment passes to signInWithGoogle. Either
        // code re-enables both login buttons, whatever the result.
        if (requestCode == LoginActivity.GOOGLE_LOGIN_RC || requestCode == LoginActivity.GOOGLE_REFRESH_TOKEN) {
            facebookContainer.setEnabled(true);
            loginWithGoogle.setEnabled(true);
        }
    }

    /**
     * Each resume re-enables both third-party cards, which releases the lock set by their click
     * handlers even when no activity result arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        facebookContainer.setEnabled(true);
        loginWithGoogle.setEnabled(true);
    }
}
