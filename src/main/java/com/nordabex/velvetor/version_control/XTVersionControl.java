/*
 * Keeps one app-wide version-control mode (NONE, INFO, WARNING or BLOCK) in shared preferences and
 * drives one InfoFragment dialog that shows that mode over the last activity reported by Client.
 * createVersionDialog builds and shows the dialog for a mode. INFO and WARNING dialogs appear at
 * most once each, and only while MainActivity has ExploreFragment active. A BLOCK dialog cannot be
 * cancelled, and building one resets both shown flags. handleDialogCases compares the mode of the
 * dialog held now with the saved mode, then replaces or dismisses the dialog. getInstance must run
 * before any method that reads or writes preferences, because it is what sets the static
 * sharedPref.
 */
package com.nordabex.velvetor.version_control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.utils.AccountManagerWrapper;

import java.util.List;

import org.json.JSONObject;

/**
 * Process-wide singleton that keeps the latest version-control mode in the default shared
 * preferences under "__VELVETOR_VERSION_CONTROL_MODE__". It holds at most one InfoFragment dialog
 * for that mode.
 */
public class XTVersionControl {

    /**
     * Mode strings stored under the preference key and matched in createVersionDialog,
     * handleDialogCases and getActuallyDisplayedDialogType.
     */
    public static final String VELVETOR_MODE_BLOCK = "BLOCK", VELVETOR_MODE_INFO =
            "INFO", VELVETOR_MODE_NONE = "NONE", VELVETOR_MODE_WARNING = "WARNING";
    /**
     * Created lazily by getInstance; every caller shares this one instance and its dialog state.
     */
    private static XTVersionControl mInstance;
    /**
     * Static, and bound to the application context's default preferences the first time
     * getInstance runs; later calls keep the same reference.
     */
    private static SharedPreferences sharedPref;
    /**
     * Dialog last built by createVersionDialog; set back to null by the dismiss methods and by
     * clearVersionDialog.
     */
    private InfoFragment versionDialog;
    /**
     * These flags make createVersionDialog skip an INFO or WARNING dialog that was already shown.
     * Showing one mode sets its own flag and clears the other, so alternating INFO and WARNING
     * shows each again. Building a BLOCK dialog clears both.
     */
    private boolean alreadyShownSoftVersionDialogInfo = false,
                    alreadyShownSoftVersionDialogWarning = false;

    /**
     * The first call creates the instance and binds sharedPref; every later call only returns the
     * stored instance.
     */
    public static XTVersionControl getInstance() {
        if (mInstance == null) {
            synchronized (XTVersionControl.class) {
                mInstance = new XTVersionControl();
            }
            sharedPref = PreferenceManager.getDefaultSharedPreferences(VelveTorApplication.getAppContext());
        }

        return mInstance;
    }

    /**
     * Stores mode through a single editor. apply() makes the new value visible to readers of the
     * same preferences at once and writes it to disk in the background.
     */
    public void saveVersionControlInSharedPreferences(String mode) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (sharedPref.contains("__VELVETOR_VERSION_CONTROL_MODE__")) {
            editor.remove("__VELVETOR_VERSION_CONTROL_MODE__");
        }
        editor.putString("__VELVETOR_VERSION_CONTROL_MODE__", mode);
        editor.apply();
    }

    /**
     * Returns the stored mode, or "NONE" when the key is absent or holds null. Example: with
     * nothing saved yet, the result is "NONE".
     */
    public String getVersionControlSaved() {

        String returnValue = "NONE";

        if (sharedPref.contains("__VELVETOR_VERSION_CONTROL_MODE__")) {
            String value = sharedPref.getString("__VELVETOR_VERSION_CONTROL_MODE__", null);

            if (value != null) {
                returnValue = value;
            }
        }

        return returnValue;
    }

    /**
     * Works out the transition from the mode of the dialog held now to the saved mode, and needs
     * versionDialog to be non-null. NONE to anything does nothing. WARNING to INFO or BLOCK, and
     * INFO to WARNING or BLOCK, dismiss the dialog and build a new one for the saved mode.
     * Same-mode and to-NONE transitions out of WARNING or INFO leave the dialog as it is. Example:
     * INFO on screen with BLOCK saved gives a non-cancelable BLOCK dialog.
     */
    public void handleDialogCases() {
        String previousModeDisplayedString = versionDialog.getMode();
        String currentModeUpdatedString = getVersionControlSaved();

        // A string matching none of the four cases falls out of the switch with no action.
        switch (previousModeDisplayedString) {
            case VELVETOR_MODE_NONE:
                return;
            case VELVETOR_MODE_WARNING:
                if (currentModeUpdatedString.equals(VELVETOR_MODE_NONE)) {
                    return;
                } else if (currentModeUpdatedString.equals(VELVETOR_MODE_WARNING)) {
                    return;
                } else if (currentModeUpdatedString.equals(VELVETOR_MODE_INFO) || currentModeUpdatedString.equals(VELVETOR_MODE_BLOCK)) {
                    dismissVersionDialog();
                    createVersionDialog(currentModeUpdatedString);
                }
                break;
            case VELVETOR_MODE_INFO:

                if (currentModeUpdatedString.equals(VELVETOR_MODE_NONE)) {
                    break;
                } else if (currentModeUpdatedString.equals(VELVETOR_MODE_INFO)) {
                    break;
                } else if (currentModeUpdatedString.equals(VELVETOR_MODE_WARNING) || currentModeUpdatedString.equals(VELVETOR_MODE_BLOCK)) {
                    dismissVersionDialog();
                    createVersionDialog(currentModeUpdatedString);
                }
                break;
            case VELVETOR_MODE_BLOCK:
                // Leaving BLOCK dismisses the blocking dialog. If a "com.nordabex.velvetor" account
                // exists and MainActivity is on screen, the fragment is rebuilt: with false for
                // NONE, with true for INFO or WARNING.
                Activity activity = Client.getInstance().getLastActivityDisplayed();

                if (currentModeUpdatedString.equals(VELVETOR_MODE_NONE)) {
                    dismissVersionDialog();
                    if (activity instanceof MainActivity) {
                        if (AccountManagerWrapper.getInstance().getAccounts("com.nordabex.velvetor").size() > 0) {
                            ((MainActivity) activity).recreateFragment(false);
                        }
                    }
                }
                if (currentModeUpdatedString.equals(VELVETOR_MODE_INFO) || currentModeUpdatedString.equals(VELVETOR_MODE_WARNING)) {
                    dismissVersionDialog();
                    if (activity instanceof MainActivity) {
                        if (AccountManagerWrapper.getInstance().getAccounts("com.nordabex.velvetor").size() > 0) {
                            ((MainActivity) activity).recreateFragment(true);
                        }
                    }
                }

                // BLOCK to BLOCK keeps the blocking dialog that is already up.
                if (currentModeUpdatedString.equals(VELVETOR_MODE_BLOCK)) {
                    return;
                }

                break;
        }
    }

    /**
     * Sets Client.isVersionOK to true before the request starts. The callbacks here ignore both
     * success and failure.
     */
    public void checkVersion() {
        Client.isVersionOK = true;
        Client.getInstance().verifyAppVersion(new NetworkCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // do nothing
            }

            @Override
            public void onFailure(NetworkError err) {
                // do nothing
            }
        });
    }

    /**
     * The whole body runs inside a try block, so any exception is printed and no dialog is shown.
     * For example, an activity that is not an AppCompatActivity fails the cast.
     */
    public void createVersionDialog(String mode) {

        try {

            if (mode.equals(VELVETOR_MODE_NONE)) {
                return;
            }

            // Get activity and fragment manager
            Activity activity = Client.getInstance().getLastActivityDisplayed();
            FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            // When the activity already hosts fragments, the dialog goes into the child manager of
            // the first one; otherwise it uses the activity's own manager.
            if (fragmentList.size() > 0) {
                fragmentManager = fragmentList.get(0).getChildFragmentManager();
            }

            // Verify if it's necessary to show the dialog again
            if (mode.equals(VELVETOR_MODE_INFO)) {
                // Check if it's already been shown once
                if (alreadyShownSoftVersionDialogInfo) {
                    // The INFO dialog appears once until the flag is cleared by a WARNING or BLOCK
                    // dialog or by the setter.
                    return;
                }

                // Check if it is on the correct fragment
                if (activity instanceof MainActivity) {
                    Fragment currentFragment = ((MainActivity) activity).getActive();
                    if (!(currentFragment instanceof ExploreFragment)) {
                        // INFO, and WARNING below, are shown only when MainActivity's active
                        // fragment is an ExploreFragment; a BLOCK dialog is shown over any
                        // activity.
                        return;
                    }
                } else {
                    return;
                }
            }

            if (mode.equals(VELVETOR_MODE_WARNING)) {
                // Check if it's already been shown once
                if (alreadyShownSoftVersionDialogWarning) {
                    return;
                }

                // Check if it is on the correct fragment
                if (activity instanceof MainActivity) {
                    Fragment currentFragment = ((MainActivity) activity).getActive();
                    if (!(currentFragment instanceof ExploreFragment)) {
                        return;
                    }
                } else {
                    return;
                }
            }

            // Any string other than the four modes stays at -1 and matches no case in the next
            // switch.
            int modeInt = -1;

            switch (mode) {
                case VELVETOR_MODE_NONE:
                    modeInt = 0;
                    break;
                case VELVETOR_MODE_INFO:
                    modeInt = 1;
                    break;
                case VELVETOR_MODE_WARNING:
                    modeInt = 2;
                    break;
                case VELVETOR_MODE_BLOCK:
                    modeInt = 3;
                    break;
            }

            String title = null, buttonText = null, closeText = null;
            CharSequence description = null;
            int modeDrawable = 0;
            switch (modeInt) {
                case 0:
                    return;
                case 1:
                    title = activity.getResources().getString(R.string.versionControlInfoTitle);
                    description = activity.getResources().getText(R.string.versionControlInfoDescription);
                    buttonText = activity.getResources().getString(R.string.versionControlInfoButton);
                    closeText = activity.getResources().getString(R.string.close);
                    // 0 means no icon; it turns into null when passed to InfoFragment.newInstance.
                    modeDrawable = 0;
                    break;
                case 2:
                    title = activity.getResources().getString(R.string.versionControlWarningTitle);
                    description = activity.getResources().getText(R.string.versionControlWarningDescription);
                    buttonText = activity.getResources().getString(R.string.versionControlWarningButton);
                    closeText = activity.getResources().getString(R.string.close);
                    modeDrawable = R.drawable.ic_report;
                    break;
                case 3:
                    title = activity.getResources().getString(R.string.versionControlBlockTitle);
                    description = activity.getResources().getText(R.string.versionControlBlockDescription);
                    buttonText = activity.getResources().getString(R.string.versionControlBlockButton);
                    closeText = activity.getResources().getString(R.string.close);
                    modeDrawable = R.drawable.ic_delete_grey;
                    // Reset
                    alreadyShownSoftVersionDialogInfo = false;
                    // Clearing both flags lets INFO or WARNING show again once BLOCK is lifted.
                    alreadyShownSoftVersionDialogWarning = false;
                    break;
            }

            // Stays null for BLOCK, so the blocking dialog gets no close action; the boolean
            // passed to newInstance is false for BLOCK as well.
            View.OnClickListener close = null;
            if (!mode.equals(VELVETOR_MODE_BLOCK)) {
                close = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        versionDialog.dismiss();
                    }
                };
            }

            // Copies captured by the anonymous click listener below.
            String finalMode = mode;
            Activity finalActivity = activity;
            versionDialog = InfoFragment.newInstance(title, description, (modeDrawable == 0) ? null : modeDrawable,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The action button on a BLOCK dialog writes BLOCK to the key again
                            // before opening the store.
                            if (finalMode.equals(VELVETOR_MODE_BLOCK)) {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(finalActivity);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                if (sharedPref.contains("__VELVETOR_VERSION_CONTROL_MODE__")){
                                    editor.remove("__VELVETOR_VERSION_CONTROL_MODE__");
                                }
                                editor.putString("__VELVETOR_VERSION_CONTROL_MODE__", finalMode);
                                editor.apply();
                            }

                            // The action button on a WARNING or INFO dialog marks that mode as
                            // shown, clears the other flag and dismisses the dialog, allowing
                            // state loss, before the store opens.
                            if (finalMode.equals(VELVETOR_MODE_WARNING)) {
                                alreadyShownSoftVersionDialogWarning = true;
                                alreadyShownSoftVersionDialogInfo = false;
                                dismissVersionDialogAllowingStateLoss();
                            }

                            if (finalMode.equals(VELVETOR_MODE_INFO)) {
                                alreadyShownSoftVersionDialogInfo = true;
                                alreadyShownSoftVersionDialogWarning = false;
                                dismissVersionDialogAllowingStateLoss();
                            }

                            // Runs for every mode. The local sharedPref declared inside the BLOCK
                            // branch is out of scope here, so this reads the static field, using
                            // the package name stored under "__VelveTor_Package_Name__".
                            goToPlayStoreToUpdate(finalActivity, sharedPref.getString("__VelveTor_Package_Name__", null));
                        }
                    }, close, buttonText,
                    closeText, !mode.equals(VELVETOR_MODE_BLOCK), mode);

            // A non-cancelable BLOCK dialog stays up on back press or an outside touch; the other
            // modes can be cancelled.
            if (mode.equals(VELVETOR_MODE_BLOCK)) {
                versionDialog.setCancelable(false);
            } else {
                versionDialog.setCancelable(true);
            }

            // The flags are set before show. Example: showing WARNING sets the warning flag to
            // true and the info flag to false.
            setAlreadyShownSoftVersionDialogInfo(mode.equals(VELVETOR_MODE_INFO));
            setAlreadyShownSoftVersionDialogWarning(mode.equals(VELVETOR_MODE_WARNING));
            versionDialog.show(fragmentManager, InfoFragment.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a VIEW intent for the store listing by appending packageName to the details URL, and
     * limits it to the com.android.vending package so only that app can handle it.
     */
    private void goToPlayStoreToUpdate(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        intent.setPackage("com.android.vending");
        activity.startActivity(intent);
    }

    /**
     * True only while a dialog is held and still added to a fragment manager.
     */
    public boolean isVersionDialogOnScreen() {
        if (this.versionDialog != null) {
            return this.versionDialog.isAdded();
        }

        return false;
    }

    public void setAlreadyShownSoftVersionDialogInfo(boolean alreadyShownSoftVersionDialogInfo) {
        this.alreadyShownSoftVersionDialogInfo = alreadyShownSoftVersionDialogInfo;
    }

    public void setAlreadyShownSoftVersionDialogWarning(boolean alreadyShownSoftVersionDialogWarning) {
        this.alreadyShownSoftVersionDialogWarning = alreadyShownSoftVersionDialogWarning;
    }

    /**
     * Dismisses the dialog and drops the reference, so later calls do nothing until a new dialog
     * is built.
     */
    public void dismissVersionDialog() {
        if (this.versionDialog != null) {
            this.versionDialog.dismiss();
            this.versionDialog = null;
        }
    }

    /**
     * Dismisses without requiring saved state. If that throws IllegalStateException, it falls back
     * to a normal dismiss. The reference is cleared on both paths.
     */
    public void dismissVersionDialogAllowingStateLoss() {
        if (this.versionDialog != null) {
            try {
                this.versionDialog.dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                dismissVersionDialog();
                e.printStackTrace();
            }
            this.versionDialog = null;
        }
    }

    /**
     * Drops the reference without dismissing, so a dialog on screen stays up and is no longer
     * tracked.
     */
    public void clearVersionDialog(){
        this.versionDialog = null;
    }

    /**
     * Infers the mode from the body text by comparing it with the three description strings. It
     * returns "NONE" when no dialog is held or when the text matches none of them.
     */
    public String getActuallyDisplayedDialogType() {
        if (this.versionDialog == null) {
            return VELVETOR_MODE_NONE;
        }

        // Needs the dialog's view to exist, because mBodyTextView is read directly.
        String actualText = this.versionDialog.mBodyTextView.getText().toString();

        if (actualText.equals(VelveTorApplication.getAppContext().getString(R.string.versionControlInfoDescription))) {
            return VELVETOR_MODE_INFO;
        }

        if (actualText.equals(VelveTorApplication.getAppContext().getString(R.string.versionControlWarningDescription))) {
            return VELVETOR_MODE_WARNING;
        }

        if (actualText.equals(VelveTorApplication.getAppContext().getString(R.string.versionControlBlockDescription))) {
            return VELVETOR_MODE_BLOCK;
        }

        return VELVETOR_MODE_NONE;
    }
}
