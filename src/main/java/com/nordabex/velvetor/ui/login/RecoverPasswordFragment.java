/*
 * Asks for an email address and requests a password recovery code for it. Each edit re-checks the
 * address and shows an error message only when the text is non-empty and does not match
 * Patterns.EMAIL_ADDRESS. Each edit or focus change also makes the submit button active just when
 * the address matches. Submit shows the loading state and calls recoverPassword. A true result
 * toasts success and, once the fragment is resumed, pushes ReplacePasswordFragment with the email,
 * while false or a failure toasts an error.
 */
package com.nordabex.velvetor.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.VelvetorErrorEditText;
import com.nordabex.velvetor.utils.HandlerLoadingOnResume;

public class RecoverPasswordFragment extends Fragment {
    private VelvetorErrorEditText mEmail;
    private XTDeactivableButton mSubmit;
    private AppCompatTextView mErrorEmail;

    public static RecoverPasswordFragment newInstance() {
        RecoverPasswordFragment fragment = new RecoverPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // Uses the same slide pair for every transition, ignoring transit and nextAnim: slide in
        // when entering, slide out when leaving.
        return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_x_in : R.anim.slide_x_out);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_recovery_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mErrorEmail = v.findViewById(R.id.password_recovery_email_error);

        mEmail = v.findViewById(R.id.password_recovery_email);
        mEmail.setDisappearingTextView(v.findViewById(R.id.password_recovery_title));
        mEmail.assignErrorTextView(mErrorEmail);

        enrollFieldForValidation(mEmail);

        mSubmit = v.findViewById(R.id.password_recovery_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity)Client.getInstance().getLastActivityDisplayed()).enableLoading(getLifecycle());
                recoveryPassword();
            }
        });
    }

    /**
     * Focus changes only recompute the button state, while text changes first refresh the error
     * display through validateSingleEditText.
     */
    private void enrollFieldForValidation(VelvetorErrorEditText field) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (validate())
                    mSubmit.setButtonActive(true);
                else {
                    mSubmit.setButtonActive(false);
                }
            }
        });

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateSingleEditText(field);
                if (validate())
                    mSubmit.setButtonActive(true);
                else {
                    mSubmit.setButtonActive(false);
                }
            }
        });
    }

    private void validateSingleEditText(VelvetorErrorEditText editText) {
        //////// Email Validation
        if (editText.getId() == mEmail.getId()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                if (mEmail.getText().toString().length() == 0) {
                    mEmail.clearError();
                    mEmail.hideErrorMessage();
                } else {
                    final String errorMessage = getString(R.string.code_1004);
                    mEmail.showErrorMessage(errorMessage);
                    mEmail.showError();
                }
            } else {
                mEmail.clearError();
            }
        }
    }

    /**
     * Unlike validateSingleEditText, this counts empty text as invalid, since an empty string does
     * not match the pattern.
     */
    private boolean validate() {
        if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches())
            return false;
        return true;
    }

    private void recoveryPassword() {

        // Read once for the request; the success path reads the field again when it builds
        // ReplacePasswordFragment.
        final String email = mEmail.getText().toString();

        // The response may arrive after the fragment left its activity: the toasts then still
        // show through the application, and the activity's work is skipped.
        Client.getInstance().recoverPassword(email, new NetworkCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // requireActivity throws once the fragment is detached, hence the isAdded check
                // before the cast.
                if (isAdded()) ((LoginActivity)requireActivity()).disableLoading(getLifecycle());
                // Unboxing the Boolean needs a non-null result from the callback.
                if (result) {
                    Toast.makeText(VelveTorApplication.getAppContext(),
                            VelveTorApplication.getAppContext().getString(R.string.recover_code_successfully),
                            Toast.LENGTH_SHORT).show();

                    ReplacePasswordFragment nextFragment = ReplacePasswordFragment.newInstance(mEmail.getText().toString());
                    // Pushed once this fragment is resumed, at once if it is: in the background
                    // the push would come after the state is saved and throw, and a fragment
                    // that is gone pushes nothing.
                    getLifecycle().addObserver(new HandlerLoadingOnResume(getLifecycle(),
                            () -> ((LoginActivity)requireActivity()).pushFragment(nextFragment)));

                } else {
                    Toast.makeText(VelveTorApplication.getAppContext(),
                            VelveTorApplication.getAppContext().getString(R.string.generic_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                if (isAdded()) ((LoginActivity)requireActivity()).disableLoading(getLifecycle());
                Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
