/*
 * Base dialog for one step of the offer flow, with the steps linked through prev and next.
 * showNextFragment picks the following step, hands it this step's offerData, sets itself as the
 * step's prev and navigation callback, and shows it as a child dialog. Closing a step calls
 * haveToRefresh on its callback, which closes the parent step in turn. Destroying a step
 * re-enables the send button of its prev step. sendButton must be initialised before
 * showNextFragment runs or a child step is destroyed.
 */
package com.nordabex.velvetor.utils

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatButton

import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.model.OfferData
import com.nordabex.velvetor.ui.NavigationCallback
import com.nordabex.velvetor.ui.XTDialogFragment
import com.nordabex.velvetor.ui.ad.SendOfferFragmentKotlin
import com.nordabex.velvetor.ui.login.XTDeactivableButton

abstract class OfferFlowFragment : XTDialogFragment(), NavigationCallback, OfferChain {

    override lateinit var offerData: OfferData
    override var prev: OfferFlowFragment? = null
    override lateinit var next: OfferFlowFragment
    var navigationCallback: NavigationCallback? = null
    lateinit var sendButton: AppCompatButton

    /**
     * A child step refreshing its parent closes the parent too, so one close cascades back along
     * the chain.
     */
    override fun haveToRefresh() {
        close()
    }

    override fun close() {
        dismiss(lifecycle)
        navigationCallback?.haveToRefresh()
    }

    /**
     * SendOfferFragmentKotlin gets the FullScreenDialog style and every other step gets the
     * X-animation style.
     */
    override fun getTheme(): Int {
        val isSendOffer = this is SendOfferFragmentKotlin
        return if (isSendOffer) {
            R.style.FullScreenDialog
        } else {
            R.style.DialogFullScreenWithXAnimation
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val isSendOffer = this is SendOfferFragmentKotlin
        if (!isSendOffer) {

            val window: Window? = dialog.window
            val wlp: WindowManager.LayoutParams? = window?.attributes

            // Only non-send steps get the X-animation style as their window animation.
            wlp?.windowAnimations = R.style.DialogFullScreenWithXAnimation
        }
        return dialog
    }

    /**
     * XTDeactivableButton is toggled through setButtonActive, and any other button through
     * isEnabled.
     */
    private fun enableSendButton(enabled: Boolean) {
        if (sendButton is XTDeactivableButton) {
            (sendButton as XTDeactivableButton).setButtonActive(enabled)
        } else {
            sendButton.isEnabled = enabled
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the enableSendButton(false) that prev called when it showed this step.
        prev?.enableSendButton(true)
    }

    fun showNextFragment(
        offerFlowManager: OfferFlowManager? = null,
        deliveryMethod: DeliveryMethod? = null
    ) {
        // The button stays disabled until the step shown here is destroyed.
        enableSendButton(false)
        // The manager is asked only when both arguments are given; otherwise the next step wired
        // in makeChain is used.
        val next: OfferFlowFragment? =
            if (deliveryMethod == null || offerFlowManager == null) null
            else offerFlowManager.getNextForDeliveryMethods(deliveryMethod)

        (next ?: this.next).apply {
            prev = this@OfferFlowFragment
            navigationCallback = this@OfferFlowFragment
            offerData = this@OfferFlowFragment.offerData

            // Shown in this fragment's childFragmentManager, so the new step is a child dialog of
            // this one.
            show(this@OfferFlowFragment.childFragmentManager, "javaClass")
        }
    }
}
