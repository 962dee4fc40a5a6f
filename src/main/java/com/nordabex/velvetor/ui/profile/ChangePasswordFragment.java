/*
 * Shows a form with new and repeated password fields, plus the current-password field when the
 * cached account has a stored password, and sends the change to the server. onViewCreated reads
 * the cached account, hides the current-password row if its stored password is empty, and wires
 * the submit button. A tap first checks that the two new entries match, then runs them through the
 * shared validator, and only then calls Client.changePassword with a callback. On success a toast
 * is shown and the screen is popped once the fragment is resumed. On failure the network error is
 * mapped to a message and toasted.
 */
package com.nordabex.velvetor.ui.profile;

import android.accounts.Account;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.utils.AccountManagerWrapper;
import com.nordabex.velvetor.utils.HandlerLoadingOnResume;

public class ChangePasswordFragment extends RootFragment {

    /**
     * Set to true in onViewCreated when the cached account's stored password is empty; it starts
     * false for every new instance.
     */
    private boolean accountPassworIsEmpty = false;

    /**
     * Creates the fragment with an empty arguments bundle, so no screen state is passed in from
     * outside.
     */
    public static ChangePasswordFragment newInstance() {
        Bundle args = new Bundle();
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu below is never invoked, and the toolbar items of
        // the previous screen would stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item the host toolbar already had, so this screen shows no menu actions at
        // all.
        menu.clear();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.password_change_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatEditText oldPassword = (AppCompatEditText) view.findViewById(R.id.settings_changepassword_old);
        final AppCompatEditText newPassword = (AppCompatEditText) view.findViewById(R.id.settings_changepassword_new);
        final AppCompatEditText repeatPassword = (AppCompatEditText) view.findViewById(R.id.settings_changepassword_repeat);

        Account acc = AccountManagerWrapper.getInstance().getCachedAccount();
        // Read only once, when the view is built, so a later change to the stored password does
        // not change the form until the view is created again.
        String password = AccountManagerWrapper.getInstance().getAccountPassword(acc);

        // Hide the old password field when the account has no stored password.
        if (password.isEmpty()) {
            accountPassworIsEmpty = true;
            view.findViewById(R.id.old_password_container).setVisibility(View.GONE);
        }
        AppCompatButton sumbitButton = view.findViewById(R.id.settings_changepassword_submit);
        sumbitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account acc = AccountManagerWrapper.getInstance().getCachedAccount();
                // The comparison and validation use trimmed text, and changePassword below
                // receives that same trimmed value as the new and the repeated password.
                String tempPassword = newPassword.getText().toString().trim();
                // Example: "abc1 " and "abc1" both trim to "abc1" and so they match. A mismatch
                // shows the code_1010 text and returns before any validation or network request.
                if (!tempPassword.equals(repeatPassword.getText().toString().trim())) {
                    Toast.makeText(getActivity(), getString(R.string.code_1010), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // validatePassword returns null when the password passes, and otherwise the
                    // message to show. That message is toasted and the tap ends there.
                    String validatedPassword = FormatUtils.getInstance().validatePassword(getActivity(), tempPassword);
                    if (validatedPassword != null) {
                        Toast.makeText(getActivity(), validatedPassword, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The current password is sent exactly as typed, without trimming. When its
                    // row is hidden the user cannot type in it, so whatever the field holds is
                    // sent.
                    Client.getInstance().changePassword(oldPassword.getText().toString(), tempPassword,
                            tempPassword, new NetworkCallback<Void>() {
                                @Override
                                public void onSuccess(@Nullable Void result) {
                                    // The toast uses the application, so it shows even after the
                                    // user left the screen. The screen is closed only while it is
                                    // still added, else Back would close the one below it, and in
                                    // the background only once it is resumed, as the pop would
                                    // come after the state is saved and throw.
                                    Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getString(R.string.change_psw_successfull), Toast.LENGTH_LONG).show();
                                    if (isAdded()) getLifecycle().addObserver(new HandlerLoadingOnResume(getLifecycle(),
                                            () -> ((MainActivity) requireActivity()).onBackPressed()));
                                }

                                @Override
                                public void onFailure(@NonNull NetworkError err) {
                                    // Client.matchError turns the NetworkError into the text
                                    // shown. The form stays open with its input, so the user can
                                    // correct it and submit again.
                                    Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(VelveTorApplication.getAppContext(), err), Toast.LENGTH_LONG).show();
                                }
                            });
                }

            }
        });
    }

    @Override
    public String getRootFragmentToolbarName() {
        // Uses the application's context, as the fragment may not be attached yet.
        return VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_change_password);
    }
}
