/*
 * Watches for location provider broadcasts and shows or dismisses a dialog asking the user to turn
 * GPS on. The dialog is built on the last activity Client reports as displayed and is held in a
 * static field, so only one is shown at a time. When that activity is finishing, a flag defers the
 * dialog until checkPresentDialogOnNewActivity is called from the next activity. The static
 * methods read applicationContext, which only the constructor sets, so a receiver must have been
 * created before they are used.
 */
package com.nordabex.velvetor.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.sell.SellActivity;
import com.nordabex.velvetor.utils.AccountManagerWrapper;

/**
 * Broadcast for show and dismiss dialog for gps enable/disable
 */
public class GPSBroadcastReceiver extends BroadcastReceiver {


    private static final String TAG = "GPSBroadcastReceiver";
    private static AlertDialog dialog_NeedGPS;
    private static boolean shouldShowDialogOnNewActivity;
    private static Context applicationContext;

    public GPSBroadcastReceiver() {
        applicationContext = VelveTorApplication.getAppContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Re-checks the GPS provider on each broadcast rather than reading the intent, so every
        // broadcast this receiver gets leads to the current state.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            closeNeedGPSDialog();
        } else {
            showDialogForGPSEnabled();
        }
    }

    public static void showDialogForGPSEnabled() {
        final Activity activity = Client.getInstance().getLastActivityDisplayed();
        // A finishing activity cannot host the dialog; the flag lets
        // checkPresentDialogOnNewActivity retry on the next activity.
        if (activity.isFinishing()) {
            shouldShowDialogOnNewActivity = true;
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = applicationContext.getResources().getString(R.string.access_position_disabled);
        String message = applicationContext.getResources().getString(R.string.access_position_disabled_message);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(applicationContext.getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(applicationContext.getResources().getString(R.string.no_gps_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(gpsOptionsIntent);
                    }
                })
                .setOnDismissListener(dialog -> {
                    // Runs on every dismissal, whether by either button or by closeNeedGPSDialog.
                    // It clears both activities' pending-dialog flags and, on MainActivity,
                    // resumes its user handling with the cached account.
                    MainActivity.shouldShowGpsDialog = false;
                    SellActivity.shouldShowGpsDialog = false;
                    if (activity instanceof  MainActivity) {
                        ((MainActivity) activity).onUserFound(AccountManagerWrapper.getInstance().getCachedAccount());
                    }
                });

        // A builder is made on each call, but a new dialog is created only when none is showing,
        // so repeated broadcasts don't stack dialogs.
        if (dialog_NeedGPS == null || !dialog_NeedGPS.isShowing()) {
            dialog_NeedGPS = builder.create();
            shouldShowDialogOnNewActivity = false;
            dialog_NeedGPS.show();
        }
    }

    private void closeNeedGPSDialog() {
        // Also dismisses the separate GPS dialog that MainActivity keeps in its own static field.
        if (MainActivity.dialog_NeedGPS != null && MainActivity.dialog_NeedGPS.isShowing()) {
            MainActivity.dialog_NeedGPS.dismiss();
        }

        if (dialog_NeedGPS != null && dialog_NeedGPS.isShowing()) {
            dialog_NeedGPS.dismiss();
        }
    }

    public static boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) VelveTorApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void checkPresentDialogOnNewActivity() {
        if (shouldShowDialogOnNewActivity) {
            showDialogForGPSEnabled();
        }
    }


}
