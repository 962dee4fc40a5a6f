/*
 * Places phone calls to a store after the user confirms, and reports each call that goes off-hook
 * to the server. startCall first checks both phone permissions; without them it only requests
 * them, so the caller must call startCall again after the grant. placeCall builds the call intent
 * and shows a confirm dialog. Only on confirm does it register a one-shot call-state listener
 * before launching the call.
 */
package com.nordabex.velvetor.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.nordabex.velvetor.R
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError

class CallHandler(val activity: Activity) {
    object PermissionRequestCode {
        /**
         * The activity sees this request code in its permission result for the request below.
         */
        const val XT_PERMISSIONS_REQUEST_CALL_PHONE = 20001
    }

    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.CALL_PHONE
                ) == PackageManager.PERMISSION_GRANTED
    }

    fun startCall(phoneNumber: String, storeId: Long) {
        // Both READ_PHONE_STATE and CALL_PHONE must be granted; holding only one still triggers a
        // new request.
        if (!hasPermission()) {
            requestCallPermissions()
            return
        }

        placeCall(phoneNumber, storeId)
    }

    fun requestCallPermissions() {
        ActivityCompat.requestPermissions(
            activity, arrayOf(
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
            ),
            PermissionRequestCode.XT_PERMISSIONS_REQUEST_CALL_PHONE
        )
    }

    private fun placeCall(phoneNumber: String, storeId: Long) {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${phoneNumber}"))
        val manager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                super.onCallStateChanged(state, phoneNumber)

                // Only the off-hook state counts, and the server result is ignored either way.
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Client.getInstance().increaseStoreCalls(
                        storeId,
                        object : NetworkCallback<Void> {
                            override fun onSuccess(result: Void?) {
                            }

                            override fun onFailure(networkError: NetworkError) {
                            }
                        }
                    )

                    // Unregistering after the first off-hook report keeps a single confirmed call
                    // from raising the count more than once.
                    manager.listen(this, PhoneStateListener.LISTEN_NONE)
                }
            }
        }

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.phone_call_call) + " " + phoneNumber + "?")
            .setPositiveButton(
                activity.resources.getString(R.string.confirm)
            ) { _, _ ->
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

                try {
                    activity.startActivity(intent)
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }.setNegativeButton(activity.resources.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
