/*
 * Sends a named event with its attribute map to the AppsFlyer SDK using the application context.
 * The outcome only reaches the debug log through the request listener, and logEvent reports
 * neither success nor failure to its caller.
 */
package com.nordabex.velvetor.analytics

import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.nordabex.velvetor.application.VelveTorApplication

object AppsFlyerWrapper {

    const val AF_LOG = "[AppsFlyer]"
    const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

    fun logEvent(
        eventToLog: String,
        eventValue: Map<String, Any?>
    ) {
        AppsFlyerLib.getInstance().logEvent(VelveTorApplication.getAppContext(), eventToLog, eventValue,
            object: AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d(AF_LOG, "$eventToLog logged successfully! \n $eventValue")
                }

                override fun onError(errorCode: Int, errorDesc: String) {
                    Log.d(AF_LOG, "$eventToLog log failed: \n" +
                            "i: $errorCode\n" +
                            "error: $errorDesc"
                    )
                }

            })
    }
}
