package com.nordabex.velvetor.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordabex.velvetor.FormatUtils
import com.nordabex.velvetor.application.VelveTorApplication
import java.util.Date

/**
 * Single entry point to Firebase Analytics. The filter starts off: events and user properties
 * pass until CCPAHandler turns it on for a CCPA opt-out, and are dropped here from then on (on top
 * of the collection switch it sets on the SDK itself) until it turns it off again.
 */
class FirebaseAnalyticsWrapper private constructor() {

    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(VelveTorApplication.getAppContext())

    /**
     * true drops every event and user property.
     */
    @Volatile
    private var filter = false

    /**
     * User properties are sent only once a user has logged in or updated the profile in this
     * process; until then setUserProperties does nothing. Firebase keeps the last values sent.
     */
    @Volatile
    private var canSetUserProperties = false

    companion object {
        const val FA_LOG = "[FirebaseAnalytics]"
        const val USER_PROPERTY_ACCOUNT_TYPE = "account_type"
        const val USER_PROPERTY_BIRTH_DATE = "birth_date"
        const val USER_PROPERTY_COUNTRY = "country"

        @Volatile
        private var instance: FirebaseAnalyticsWrapper? = null

        @JvmStatic
        fun getInstance(): FirebaseAnalyticsWrapper =
            instance ?: synchronized(this) {
                instance ?: FirebaseAnalyticsWrapper().also { instance = it }
            }
    }

    fun logEvent(eventName: String, params: Bundle) {
        if (filter) {
            Log.d(FA_LOG, "$eventName filtered")
            return
        }
        firebaseAnalytics.logEvent(eventName, params)
        Log.d(FA_LOG, "$eventName logged")
    }

    /**
     * true stops sending events and user properties, false lets them through again.
     */
    fun setFilter(filter: Boolean) {
        this.filter = filter
    }

    fun enableSetUserProperties() {
        canSetUserProperties = true
    }

    /**
     * A null value clears that property in Firebase. The birth date is sent as yyyy-MM-dd.
     */
    fun setUserProperties(accountType: String?, birth: Date?, country: String?) {
        if (filter || !canSetUserProperties) {
            return
        }
        firebaseAnalytics.setUserProperty(USER_PROPERTY_ACCOUNT_TYPE, accountType)
        firebaseAnalytics.setUserProperty(USER_PROPERTY_BIRTH_DATE, FormatUtils.getInstance().stringFromDateYYYYMMDD(birth))
        firebaseAnalytics.setUserProperty(USER_PROPERTY_COUNTRY, country)
    }
}
