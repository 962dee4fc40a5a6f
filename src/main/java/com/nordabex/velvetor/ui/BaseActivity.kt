/*
 * Shows one shared loading dialog while any LoadingCaller has asked for it, and dismisses it once
 * the last caller stops. The lifecycle-aware startLoading and stopLoading route to protected
 * per-caller versions that track callers in a set, so overlapping requests share a single dialog.
 * onDialogShown closes a dialog whose callers all stopped before it finished showing. onStop logs
 * an analytics event before the normal stop.
 */
package com.nordabex.velvetor.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.nordabex.velvetor.LoadingDialog
import com.nordabex.velvetor.analytics.AnalyticsLogger
import com.nordabex.velvetor.utils.HandlerLoadingOnResume

abstract class BaseActivity : AppCompatActivity(), LoadingDialog.OnShownListener {

    val loadingDialog: LoadingDialog = LoadingDialog.newInstance()
    /**
     * Callers that currently want the dialog. It is a set, so a caller counts once no matter how
     * often it starts.
     */
    private val loadingCallers = mutableSetOf<LoadingCaller>()

    enum class LoadingCaller {
        SEND_OFFER,
        DELIVERY_METHOD_OFFER_FLOW,
        MY_ADDRESSES_DELETE,
        PAYMENT_METHOD_OFFER_FLOW,
        PAYMENT_METHOD_ACTION_LIST,
        ACCEPT_OFFER,
        LEAVE_FEEDBACK,
        REPORT_AD,
        FOLLOW,
        BAN,
        REFRESH_SHOWCASE_AREA,
        DELETE_AD_AD_LIST,
        UN_FAVORITE_FAVORITES_LIST,
        FOLLOW_MENU_DIALOG,
        LOGOUT,
        CHANGE_EMAIL,
        EDIT_PROFILE,
        VENUES,
        FACEBOOK_EDIT_PROFILE,
        COUPON_ACTIVATION,
        RENEW_AD,
        PUT_AD_IN_SHOWCASE,
        SAVE_AD,
        SELL_CATEGORIES,
        SELL_DELIVERY_METHODS,
        SELL_LOAD_EDIT,
        JESS_HELPER,
        APP_STARTUP,
        MAIN_PERMISSIONS

    }

    fun isLoadingAdded() = loadingDialog.isAdded

    fun startLoading(lifecycle: Lifecycle, caller: LoadingCaller) {
        // INITIALIZED and RESUMED act at once and DESTROYED drops the request. CREATED or STARTED
        // hand it to a HandlerLoadingOnResume observer added to this lifecycle.
        when (lifecycle.currentState) {
            Lifecycle.State.INITIALIZED, Lifecycle.State.RESUMED -> startLoading(caller)
            Lifecycle.State.DESTROYED -> return
            else -> lifecycle.addObserver(HandlerLoadingOnResume(lifecycle) {
                startLoading(caller)
            })
        }
    }

    fun stopLoading(lifecycle: Lifecycle, caller: LoadingCaller) {
        when (lifecycle.currentState) {
            Lifecycle.State.INITIALIZED, Lifecycle.State.RESUMED -> stopLoading(caller)
            Lifecycle.State.DESTROYED -> return
            else -> lifecycle.addObserver(HandlerLoadingOnResume(lifecycle) {
                stopLoading(caller)
            })
        }
    }

    protected open fun startLoading(caller: LoadingCaller) {
        // A repeated start from the same caller returns here, so a single stopLoading from that
        // caller releases it.
        if (caller in loadingCallers) return
        loadingCallers += caller
        // Only the first caller shows the dialog. For example, SAVE_AD then FOLLOW shows it once,
        // and FOLLOW only joins the set.
        if (!isLoadingAdded() && loadingCallers.size == 1) {
            loadingDialog.show(supportFragmentManager, loadingDialog::class.simpleName)
            loadingDialog.setOnShownLister(this)
        }
    }

    protected open fun stopLoading(caller: LoadingCaller) {
        // Removing a caller that is not in the set does nothing. The dialog closes only when the
        // set is empty and the dialog is added.
        loadingCallers.remove(caller)
        if (isLoadingAdded() && loadingCallers.isEmpty()) {
            loadingDialog.dismiss()
        }
    }

    override fun onDialogShown() {
        // Covers a stop that arrived before the dialog was added, when stopLoading skipped the
        // dismiss.
        if (loadingCallers.isEmpty()) {
            loadingDialog.dismiss()
        }
    }

    override fun onStop() {
        AnalyticsLogger.logEvent(true, true, "xt_onstop")
        super.onStop()
    }
}
