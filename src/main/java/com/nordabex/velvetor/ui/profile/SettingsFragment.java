/*
 * Settings screen that shows the app version and wires rows for web pages, restarting tutorials,
 * logout, and changing password or email. The user passed to newInstance is kept in the arguments
 * and read only when opening the change-email screen. onViewCreated resolves mainActivity once;
 * the logout, password and email handlers all depend on that field. Logout shows a loading state,
 * calls the server, and on success asks the client to log out locally; on failure it shows a toast
 * with the matched error text.
 */
package com.nordabex.velvetor.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.tutorial.Coach;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.utils.Utils;

public class SettingsFragment extends RootFragment {

    @Override
    public String getRootFragmentToolbarName() {
        // The title is read from the application context, so it works without an attached
        // activity.
        return VelveTorApplication.getAppContext().getString(R.string.vc_title_settings);
    }

    /**
     * Set in onViewCreated and used by every later handler.
     */
    private MainActivity mainActivity;
    /**
     * Argument key for the user these settings belong to, kept with this instance and restored
     * from saved state with it.
     */
    private static final String USER_KEY = "__user";

    /**
     * The user must be Parcelable to travel in the arguments bundle.
     */
    public static SettingsFragment newInstance(User user) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_KEY, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items from other screens so only the info action shows.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The info action opens an info box; every item still reaches super.
        if (item.getItemId() == R.id.action_info) {
            InfoFragment infoFragment = InfoFragment.newInstance(
                    getString(R.string.settings_info_box_title), getText(R.string.settings_info_box_message), null, null);
            new Utils().showInfo(infoFragment, this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        AppCompatTextView tvVersion = rootView.findViewById(R.id.settings_version_value);

        // Show the app's version name.
        try {
            // When not attached, falls back to the client's last displayed activity; either way it
            // is cast to MainActivity. If the version lookup fails, mainActivity is still set and
            // the version text keeps its layout default.
            mainActivity = getActivity() == null ?
                    (MainActivity) Client.getInstance().getLastActivityDisplayed() : (MainActivity) getActivity();
            String versionName = mainActivity.getPackageManager()
                    .getPackageInfo(mainActivity.getPackageName(), 0).versionName;
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        LinearLayoutCompat settingsWebsite = rootView.findViewById(R.id.settings_website_value);
        // The website row and the delete-account row open the same web address in a browser.
        settingsWebsite.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.marketplace.example")));
        });

        RelativeLayout settingsPrivacy = rootView.findViewById(R.id.settings_privacy);
        settingsPrivacy.setOnClickListener(v -> {
            // The privacy address comes from a string resource.
            String privacyUrl = getString(R.string.privacy_url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)));
        });

        RelativeLayout settingsRemoveAccount = rootView.findViewById(R.id.settings_delete_account);
        settingsRemoveAccount.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.marketplace.example")));
        });

        RelativeLayout settingsRestartTutorials = rootView.findViewById(R.id.settings_restart_tutorial);
        settingsRestartTutorials.setOnClickListener(v -> {
            // The dialog uses the clicked view's context.
            Context mContext = v.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.settings_restart_tutorial))
                    .setMessage(mContext.getString(R.string.confirm_dialog_restart_tutorial_body))
                    .setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(mContext.getString(R.string.confirm), (dialog, which) -> {
                        // Confirming resets tutorial state through the Coach singleton, then
                        // confirms with a long toast.
                        Coach.INSTANCE.resetTutorials();
                        Toast.makeText(mContext, R.string.tutorial_restart_success, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        });

        rootView.findViewById(R.id.settings_logout).setOnClickListener(v -> {
            // Loading starts and stops with the same lifecycle and LOGOUT caller, so both outcomes
            // end the spinner.
            mainActivity.startLoading(getLifecycle(), BaseActivity.LoadingCaller.LOGOUT);
            Client.getInstance().logout(new NetworkCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean model) {
                    mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.LOGOUT);
                    // Only a successful server logout goes on to the local logout request.
                    requestLogout();
                }

                @Override
                public void onFailure(NetworkError error) {
                    mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.LOGOUT);
                    // The error is turned into user text by Client.matchError.
                    Toast.makeText(getContext(), Client.matchError(getContext(), error), Toast.LENGTH_SHORT).show();
                }
            });
        });

        rootView.findViewById(R.id.settings_changepassword).setOnClickListener(v -> {
            presentChangePassword();
        });

        rootView.findViewById(R.id.settings_changemail).setOnClickListener(v -> {
            presentChangeEmail();
        });
    }

    private void requestLogout(){
        // The client gets the activity and this fixed action string to carry out the logout.
        Client.getInstance().requestLogout(mainActivity, "com.nordabex.velvetor.unauthorized");
    }

    public void presentChangePassword() {
        ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance();
        // Pushed onto MainActivity's fragment stack.
        mainActivity.pushFragment(changePasswordFragment);
    }

    /**
     * requireArguments throws IllegalStateException if the fragment was built without arguments,
     * so use newInstance.
     */
    public void presentChangeEmail() {
        // Passes the user from the arguments set by newInstance.
        ChangeEmailFragment changeEmailFragment = ChangeEmailFragment.newInstance(requireArguments().getParcelable(USER_KEY));
        mainActivity.pushFragment(changeEmailFragment);
    }

}
