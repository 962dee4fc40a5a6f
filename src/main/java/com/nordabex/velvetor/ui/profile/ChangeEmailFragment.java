/*
 * Changes the account's email address. It shows the current address, and when the user confirms it
 * validates the new one and sends it to the server. On success it logs the user out and sends a
 * local broadcast with the action com.nordabex.velvetor.emailchanged. Both network calls start a
 * loading indicator on the last displayed MainActivity, keyed by a LoadingCaller value, before the
 * request, and stop it in both the success and failure callbacks. The user comes from the
 * arguments written by newInstance. The overrides after requestLogout only forward to
 * RootFragment, except the toolbar title.
 */
package com.nordabex.velvetor.ui.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;

public class ChangeEmailFragment extends RootFragment {

    /**
     * Argument key for the user whose email this instance changes; onCreate reads it into mUser.
     */
    private static final String USER_KEY = "__user";
    /**
     * Read from the arguments in onCreate; onViewCreated reads its email, so newInstance must
     * receive a non-null user.
     */
    private User mUser;

    AppCompatButton submit;
    AppCompatTextView oldEmail;
    AppCompatEditText newEmail;

    /**
     * Stores the user in the fragment's arguments, so call this rather than the constructor.
     */
    public static ChangeEmailFragment newInstance(User user) {

        Bundle args = new Bundle();
        // The user that present this fragment.
        args.putParcelable(USER_KEY, user);

        ChangeEmailFragment p = new ChangeEmailFragment();
        p.setArguments(args);
        return p;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = requireArguments().getParcelable(USER_KEY);
        // Needed so onCreateOptionsMenu runs and clears the menu for this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any toolbar actions left by the screen underneath.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_change_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        oldEmail = (AppCompatTextView) view.findViewById(R.id.change_email_old_email);
        newEmail = (AppCompatEditText) view.findViewById(R.id.change_email_new_email);

        // The label is the localized "email" string followed by ": " and the address currently
        // stored for the user.
        String textEmail = view.getContext().getResources().getString(R.string.email) + ": " + mUser.email;
        oldEmail.setText(textEmail);

        submit = (AppCompatButton) view.findViewById(R.id.change_email_send);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user confirms in the dialog.
                showAreYouSure();
            }
        });
    }

    public void showAreYouSure(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.change_email)
                .setMessage(R.string.change_email_ask_for_confirmation_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button starts the change; cancel just dismisses the
                        // dialog.
                        changeEmail();
                    }
                });

        AlertDialog tmpDialog = builder.create();
        tmpDialog.show();
    }

    public void changeEmail(){
        String toChange = newEmail.getText().toString();
        // Trimming lets an address typed with leading or trailing spaces still pass the pattern
        // check.
        toChange = toChange.trim();


        if(isEmailValid(toChange)){
            ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.CHANGE_EMAIL);
            Client.getInstance().changeEmail(newEmail.getText().toString().trim(), new NetworkCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean model) {
                    // Logout starts its own LOGOUT indicator before the CHANGE_EMAIL one is
                    // stopped on the next line.
                    logout();
                    ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.CHANGE_EMAIL);
                }

                @Override
                public void onFailure(NetworkError error) {
                    Toast.makeText(getContext(), Client.matchError(VelveTorApplication.getAppContext(), error), Toast.LENGTH_SHORT).show();
                    ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.CHANGE_EMAIL);
                }
            });
        } else {
            // Invalid input only shows a toast: no request is sent and no loading indicator
            // starts.
            Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getResources().getString(R.string.insert_correct_email), Toast.LENGTH_SHORT).show();
        }

    }

    private boolean isEmailValid(CharSequence email) {
        // Uses Android's built-in address pattern, and the whole trimmed string must match it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void logout(){
        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.LOGOUT);
        // On success the indicator stops and the email-changed broadcast is sent; on failure the
        // error toast shows and the user stays on this screen.
        Client.getInstance().logout(new NetworkCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean model) {
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.LOGOUT);
                requestLogout();
            }

            @Override
            public void onFailure(NetworkError error) {
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.LOGOUT);
                Toast.makeText(getContext(), Client.matchError(VelveTorApplication.getAppContext(), error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestLogout(){
        // The broadcast stays inside the app process and reaches only receivers registered for
        // this action.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        Intent intent = new Intent();
        intent.setAction("com.nordabex.velvetor.emailchanged");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This override and the ones down to findFragmentOfClass only call the RootFragment version,
     * so behaviour is the base class's.
     */
    @Override
    protected int getContainerId() {
        return super.getContainerId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected boolean shouldAllowBackNavigation() {
        return super.shouldAllowBackNavigation();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
    }

    @Override
    public void pushFragment(Fragment fragment, boolean ignoreMultiTap) {
        super.pushFragment(fragment, ignoreMultiTap);
    }

    @Override
    public void pushFragmentNoAnimation(Fragment fragment) {
        super.pushFragmentNoAnimation(fragment);
    }

    @Override
    public Fragment findFragmentOfClass(Class<? extends Fragment> className) {
        return super.findFragmentOfClass(className);
    }

    @Nullable
    @Override
    public String getRootFragmentToolbarName() {
        // Uses the application's context, as the fragment may not be attached yet.
        return VelveTorApplication.getAppContext().getResources().getString(R.string.change_email_vc_title);
    }
}
