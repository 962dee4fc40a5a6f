/*
 * Collects a new password, its repeat and a reset code for the email passed in at creation, and
 * sends them to the server to replace the password. Each of the three fields gets the same focus
 * and text listeners. These update that field's own error message, then re-run the whole-form
 * check that turns the submit button on or off. Submit turns on the activity's loading state and
 * calls the client. The callback turns loading off and, on success, pops the parent back stack
 * down to its bottom entry once this fragment is resumed. The email is read from the arguments, so
 * instances must come from newInstance.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.VelvetorErrorEditText;
import com.nordabex.velvetor.utils.HandlerLoadingOnResume;

import java.util.Objects;

/**
 * Replace password input fragment
 */
public class ReplacePasswordFragment extends Fragment {

    /**
     * Argument key for the email this instance resets the password of.
     */
    private static final String EMAIL_KEY = "__email";
    /**
     * View references, all assigned in onViewCreated; the listeners and validation methods
     * dereference every one of them, so they can only run once the view exists.
     */
    private VelvetorErrorEditText mNewPassword;
    private VelvetorErrorEditText mRepeatPassword;
    private AppCompatTextView mErrorPassword;
    private AppCompatTextView mErrorRepeatPassword;
    private XTDeactivableButton mSubmit;
    private VelvetorErrorEditText mCode;
    private AppCompatTextView mErrorCode;
    private TextView mOldEmail;

    public ReplacePasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the email in the fragment's arguments, so call this rather than the constructor.
     */
    public static ReplacePasswordFragment newInstance(String email) {
        ReplacePasswordFragment fragment = new ReplacePasswordFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL_KEY, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.replace_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOldEmail = view.findViewById(R.id.replace_password_email_title);
        // The title is the localized email label, then ": ", then the email stored in the
        // arguments; requireArguments throws if the fragment was built without arguments.
        String oldEmailText = view.getContext().getString(R.string.email) + ": " + requireArguments().getString(EMAIL_KEY);
        mOldEmail.setText(oldEmailText);

        mErrorPassword = view.findViewById(R.id.replace_password_new_password_error);
        mNewPassword = view.findViewById(R.id.replace_password_new_password);
        mNewPassword.setDisappearingTextView(view.findViewById(R.id.replace_password_new_password_title));
        mNewPassword.assignErrorTextView(mErrorPassword);
        enrollFieldForValidation(mNewPassword);

        mErrorRepeatPassword = view.findViewById(R.id.replace_password_password_repeat_error);
        mRepeatPassword = view.findViewById(R.id.replace_password_password_repeat);
        mRepeatPassword.setDisappearingTextView(view.findViewById(R.id.replace_password_password_repeat_title));
        mRepeatPassword.assignErrorTextView(mErrorRepeatPassword);
        enrollFieldForValidation(mRepeatPassword);

        mErrorCode = view.findViewById(R.id.replace_password_code_error);
        mCode = view.findViewById(R.id.replace_password_code);
        mCode.setDisappearingTextView(view.findViewById(R.id.replace_password_code_title));
        mCode.assignErrorTextView(mErrorCode);
        enrollFieldForValidation(mCode);

        mSubmit = view.findViewById(R.id.replace_password_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).enableLoading(getLifecycle());
                // Only the new password and the code are sent, the code as the token; the repeat
                // field takes part in validation only.
                setNewPassword(mNewPassword.getText().toString(), mCode.getText().toString());
            }
        });
    }

    /**
     * Focus changes only refresh the submit button, while each edit first updates the messages for
     * the edited field and then refreshes the button from the full validate check.
     */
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
     * The form is valid when the new password has at least 8 characters, the repeat equals it
     * exactly and the code is non-empty; for example "abcdefgh" repeated with code "1" passes,
     * while 7 characters or any mismatch fails.
     */
    private boolean validate() {
        if (mNewPassword.getText().toString().length() < 8) {
            return false;
        }
        if (!mRepeatPassword.getText().toString().equals(mNewPassword.getText().toString())) {
            return false;
        }
        return mCode.getText().length()>=1;
    }

    /**
     * An edit to either password field re-checks both, since the match rule depends on each of
     * them; an empty field clears its error and hides the message instead of being flagged.
     */
    private void validateSingleEditText(VelvetorErrorEditText editText) {
        if (editText.getId()==mNewPassword.getId()|| editText.getId()==mRepeatPassword.getId()) {
            if (mNewPassword.getText().toString().length() < 8) {
                if (mNewPassword.getText().length() == 0) {
                    mNewPassword.clearError();
                    mNewPassword.hideErrorMessage();
                } else {
                    String error = getString(R.string.short_password);
                    mNewPassword.showErrorMessage(error);
                }
            } else mNewPassword.clearError();
        }

        if (editText.getId()==mRepeatPassword.getId()|| editText.getId()==mNewPassword.getId()) {
            // Compared as whole strings, so a difference in case or a trailing space counts as a
            // mismatch.
            if (!mRepeatPassword.getText().toString().equals(mNewPassword.getText().toString())) {
                if (mRepeatPassword.getText().toString().length() == 0) {
                    mRepeatPassword.clearError();
                    mRepeatPassword.hideErrorMessage();
                } else {
                    String error = getString(R.string.code_1010);
                    mRepeatPassword.showErrorMessage(error);
                }
            } else mRepeatPassword.clearError();
        }
        if (editText.getId()==mCode.getId()) {
            if (mCode.getText().length()<1){
                if (mCode.getText().length() == 0) {
                    mCode.clearError();
                    mCode.hideErrorMessage();
                } else {
                    mCode.showError();
                    String error = getString(R.string.code_5002);
                    mCode.showErrorMessage(error);
                }
            } else mCode.clearError();
        }
    }

    /**
     * Sends the email from the arguments with the token and new password; the Boolean answer picks
     * between the success path and the generic error.
     */
    private void setNewPassword(final String newPassword, final String token) {
        // Loading was enabled on click and is disabled in both callbacks, on success and on
        // failure, while the fragment is still in its activity. The toasts show through the
        // application, so an answer that arrives after the fragment left still shows.
        Client.getInstance().replacePassword(requireArguments().getString(EMAIL_KEY), token, newPassword, new NetworkCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean returnObject) {
                // requireActivity throws once the fragment is detached, hence the isAdded check
                // before it.
                if (isAdded()) ((LoginActivity) requireActivity()).disableLoading(getLifecycle());
                // A false answer is a reply from the server rather than a network failure, so it
                // gets the generic message instead of a matched one.
                if (returnObject) {
                    Toast.makeText(VelveTorApplication.getAppContext(),VelveTorApplication.getAppContext().getText(R.string.recover_psw_successfully),Toast.LENGTH_SHORT).show();

                    // The pops run once this fragment is resumed, at once if it is: in the
                    // background they would come after the state is saved and throw, and a
                    // fragment that is gone pops nothing. They are queued, not immediate, as the
                    // manager may be resuming this fragment right then.
                    getLifecycle().addObserver(new HandlerLoadingOnResume(getLifecycle(), () -> {
                        FragmentManager fm = getParentFragmentManager();
                        Objects.requireNonNull(fm);
                        // The count is read once before popping because popBackStack only queues a
                        // pop and does not lower the count during the loop; a count of 3 pops
                        // twice and leaves the bottom entry, while 0 or 1 pops nothing.
                        int stackCount = fm.getBackStackEntryCount();
                        while (stackCount-- > 1) {
                            fm.popBackStack();
                        }
                    }));
                } else {
                    String error = VelveTorApplication.getAppContext().getString(R.string.generic_error);
                    Toast.makeText(VelveTorApplication.getAppContext(),error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                if (isAdded()) ((LoginActivity) requireActivity()).disableLoading(getLifecycle());
                // The error is turned into text by Client.matchError using this fragment's
                // context, then shown through the application context.
                String error = Client.matchError(getContext(), err);
                Toast.makeText(VelveTorApplication.getAppContext(),error,Toast.LENGTH_SHORT).show();
            }
        });
    }
}
