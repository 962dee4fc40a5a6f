/*
 * An email and password sign-in form with a link to password recovery and two social sign-in
 * buttons, all acting through LoginActivity. Each field edit updates that field's message and
 * recomputes the submit state from validate, which isValid also exposes. Submitting turns on
 * loading and disables the social buttons, and only the failure callback restores them. The social
 * buttons disable themselves on click. They are enabled again by onResume, by a result for either
 * request code checked in onActivityResult, or, for the second button, by the next fragment
 * created in the parent manager. A static flag set by newInstance(true) makes the next created
 * view show a one-time info dialog about the changed email.
 */
package com.nordabex.velvetor.ui.login;

import android.content.Context;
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
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.FormFragment;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.VelvetorErrorEditText;
import com.nordabex.velvetor.utils.Utils;

import java.util.Objects;

/**
 * Sign in flow with email and password
 *
 */
public class SignInFragment extends FormFragment {

    private static final String TAG = "SignInFragment";

    private XTDeactivableButton mSubmit;
    private VelvetorErrorEditText mEmail;
    private VelvetorErrorEditText mPassword;
    private CardView facebookContainer;
    private CardView loginWithGoogle;
    private AppCompatTextView loginWithGoogleText;
    /**
     * Callback pending from the last tap on the second social button, kept so that a later tap or
     * onDestroyView can unregister it.
     */
    private FragmentManager.FragmentLifecycleCallbacks facebookCallback;
    private AppCompatTextView mErrorEmail;
    private AppCompatTextView mErrorPassword;
    /**
     * Static, so it crosses instances; newInstance(true) sets it and onViewCreated clears it when
     * it shows the dialog.
     */
    private static boolean hasEmailChanged;

    public SignInFragment() {
    }

    /**
     * Leaves the static email flag untouched, so a flag left by an earlier newInstance(true) still
     * applies to this instance.
     */
    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public static SignInFragment newInstance(boolean emailChanged) {
        hasEmailChanged = emailChanged;
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.signin_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Strings are read from the application context's resources rather than the fragment's own
        // context.
        Context applicationContext = VelveTorApplication.getAppContext();
        Resources resources = applicationContext.getResources();
        mErrorEmail = view.findViewById(R.id.signin_email_error);
        mErrorPassword = view.findViewById(R.id.signin_password_error);

        // Cleared before the dialog is built, so a recreated view does not show it again; the
        // dialog is made non-cancelable.
        if (hasEmailChanged) {
            hasEmailChanged = false;
            InfoFragment dialogFragment = InfoFragment.newInstance(resources.getString(R.string.change_email_vc_title),resources.getText(R.string.change_email_success_message), null,null);
            dialogFragment.setCancelable(false);
            Utils utils = new Utils();
            utils.showInfo(dialogFragment, this);
        }

        mEmail = view.findViewById(R.id.signin_email);
        mEmail.setDisappearingTextView(view.findViewById(R.id.signin_email_title));
        mEmail.assignErrorTextView(mErrorEmail);
        enrollFieldForValidation(mEmail);

        mPassword = view.findViewById(R.id.signin_password);
        mPassword.setDisappearingTextView(view.findViewById(R.id.signin_password_title));
        mPassword.assignErrorTextView(mErrorPassword);
        enrollFieldForValidation(mPassword);

        view.findViewById(R.id.signin_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoverPasswordFragment fragment = RecoverPasswordFragment.newInstance();
                ((LoginActivity) getActivity()).pushFragment(fragment);
            }
        });

        loginWithGoogle = view.findViewById(R.id.login_with_google_container);
        loginWithGoogleText = view.findViewById(R.id.login_with_google_text);
        loginWithGoogleText.setText(resources.getString(R.string.login_with,resources.getString(R.string.google)));

        loginWithGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled against repeat taps until onResume or a matching activity result
                // enables it again.
                loginWithGoogle.setEnabled(false);
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).signInWithGoogle();
            }
        });

        TextView facebookLoginText =  view.findViewById(R.id.facebook_login_container_text);
        facebookLoginText.setText(resources.getString(R.string.login_with,resources.getString(R.string.facebook)));

        facebookContainer = view.findViewById(R.id.facebook_login_container);
        facebookContainer.setOnClickListener(v -> {
            facebookContainer.setEnabled(false);

            // A callback left from an earlier tap is unregistered first, so at most one is
            // registered at a time.
            if (facebookCallback != null)
                getParentFragmentManager().unregisterFragmentLifecycleCallbacks(facebookCallback);
            facebookCallback = new FragmentManager.FragmentLifecycleCallbacks() {

                // Fires for the first fragment created in the parent manager after the tap,
                // whatever its type, then enables the button again and unregisters itself.
                @Override
                public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                    super.onFragmentCreated(fm, f, savedInstanceState);
                    // fragment created
                    facebookContainer.setEnabled(true);
                    getParentFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                    facebookCallback = null;
                }
            };
            // false limits the callback to fragments of the parent manager itself, not to their
            // children.
            getParentFragmentManager().registerFragmentLifecycleCallbacks(facebookCallback, false);

            // If the last displayed activity is not a LoginActivity, no sign-in starts and the
            // button stays disabled until a fragment is created or onResume runs.
            if(Client.getInstance().getLastActivityDisplayed() instanceof LoginActivity)
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).signInWithFacebook();
        });



        mSubmit = view.findViewById(R.id.signin_submit);
        mSubmit.setOnClickListener(v -> {
            // Nothing happens unless the last displayed activity is a LoginActivity.
            if (Client.getInstance().getLastActivityDisplayed() instanceof LoginActivity) {
                LoginActivity activity = (LoginActivity) Client.getInstance().getLastActivityDisplayed();
                activity.enableLoading(getLifecycle());
                mSubmit.setButtonActive(false);
                facebookContainer.setEnabled(false);
                loginWithGoogle.setEnabled(false);
                activity.signIn(Objects.requireNonNull(mEmail.getText()).toString(), Objects.requireNonNull(mPassword.getText()).toString(), new LoginActivity.SignInResultListener() {
                    // Success changes nothing here; loading and the disabled controls are left as
                    // they are.
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(){
                        // Failure undoes each step of the click: both social buttons, the loading
                        // state and the submit button.
                        facebookContainer.setEnabled(true);
                        loginWithGoogle.setEnabled(true);
                        activity.disableLoading(getLifecycle());
                        mSubmit.setButtonActive(true);
                    }
                });
            }
        });
    }

    private void enrollFieldForValidation(VelvetorErrorEditText field) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (validate())
                    mSubmit.setButtonActive(true);
                else mSubmit.setButtonActive(false);
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateSingleEditText(field);
                if (validate())
                    mSubmit.setButtonActive(true);
                else mSubmit.setButtonActive(false);
            }
        });
    }

    /**
     * The email must match the platform email pattern and the password only needs one character;
     * an empty field clears its error instead of being flagged.
     */
    private void validateSingleEditText(VelvetorErrorEditText editText) {
        if (editText.getId()==mEmail.getId()) {
            if(!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                if (mEmail.getText().toString().length() == 0){
                    mEmail.clearError();
                    mEmail.hideErrorMessage();
                }
                else {
                    String error = getString(R.string.code_1004);
                    mEmail.showErrorMessage(error);
                    mEmail.showError();
                }
            }
            else mEmail.clearError();
        }
        else if (editText.getId()==mPassword.getId()){
            if (mPassword.getText().toString().length()<1) {
                if (mPassword.getText().length() == 0) {
                    mPassword.clearError();
                    mPassword.hideErrorMessage();
                } else {
                    mPassword.showError();
                    String error = getString(R.string.short_password);
                    mPassword.showErrorMessage(error);
                }
            } else mPassword.clearError();
        }
    }

    @Override
    public boolean isValid() {
        return validate();
    }

    /**
     * A well-formed email with the password "x" passes, while a malformed email fails whatever the
     * password.
     */
    private boolean validate() {
        if(!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches())
            return false;
        return !mPassword.getText().toString().isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for the two Google request codes re-enable both social buttons that were disabled
        // on click.
        if (requestCode == LoginActivity.GOOGLE_LOGIN_RC || requestCode == LoginActivity.GOOGLE_REFRESH_TOKEN) {
            facebookContainer.setEnabled(true);
            loginWithGoogle.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both social buttons are enabled again on every resume, covering returns where neither an
        // activity result nor a fragment creation did so.
        facebookContainer.setEnabled(true);
        loginWithGoogle.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        // A still-pending callback is unregistered here because it touches this view's social
        // button and is registered on the parent manager, which outlives this view.
        if (facebookCallback != null) {
            getParentFragmentManager().unregisterFragmentLifecycleCallbacks(facebookCallback);
            facebookCallback = null;
        }
        super.onDestroyView();
    }
}
