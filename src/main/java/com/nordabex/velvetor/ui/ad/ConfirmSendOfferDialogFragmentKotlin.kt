/*
 * Shows the confirmation step of an offer flow and sends the offer when the user confirms.
 * onViewCreated picks a title from the flow type and wires the close and send buttons. send() then
 * calls one of three Client requests (offer, barter or rent). Each callback stops the loading
 * indicator, re-enables the button and, on success, marks deals for refresh and closes the flow.
 * The state comes from the OfferFlowFragment base: offerData, sendButton and navigationCallback.
 * onViewCreated must run before send(), because it assigns sendButton.
 */
package com.nordabex.velvetor.ui.ad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError
import com.nordabex.velvetor.ui.BaseActivity
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.ui.activity.activity.DealsListFragment
import com.nordabex.velvetor.utils.OfferFlowFragment
import com.nordabex.velvetor.utils.OfferFlowManager

class ConfirmSendOfferDialogFragmentKotlin : OfferFlowFragment() {

    /**
     * Assigned in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var title: AppCompatTextView
    companion object {
        /**
         * Return a new ConfirmSendOfferDialogFragmentKotlin instance.
         *
         * @return The ConfirmSendOfferDialogFragmentKotlin instance.
         */
        fun newInstance():  ConfirmSendOfferDialogFragmentKotlin {
            // No arguments bundle is set here, so the fragment reads its state only through
            // offerData.
            return ConfirmSendOfferDialogFragmentKotlin()
        }

    }
    /*
    * Computes layout.
    */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.confirm_send_offer_fragment, container, false)
    }

    /*
     * Inits the view.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        title = v.findViewById(R.id.confirm_send_offer_title)
        sendButton = v.findViewById(R.id.confirm_offer_send)
        // The flow type is chosen by the ordinal of offerData.offerType. The title is only correct
        // when that enum's order matches OfferFlowType's order.
        val type = OfferFlowManager.OfferFlowType.from(offerData.offerType.ordinal)
        // For any other type the title keeps whatever text the layout defines.
        when (type){

            OfferFlowManager.OfferFlowType.Offer ->
                title.text = v.context.resources.getString(R.string.confirm_offer)
            OfferFlowManager.OfferFlowType.Barter ->
            title.text = v.context.resources.getString(R.string.confirm_barter)
            OfferFlowManager.OfferFlowType.Rent ->
                title.text = v.context.resources.getString(R.string.confirm_rent)
            else -> {}
        }

        // Dismisses without sending, so no request or loading state is started.
        v.findViewById<View>(R.id.confirm_offer_close).setOnClickListener {
            dismiss()
        }

        sendButton.setOnClickListener {
            send()
        }
    }

    /*
     * Send the offer.
     */
    private fun send() {
        // Loading is keyed to this fragment's lifecycle and the SEND_OFFER caller. Each callback
        // below ends it with a matching stopLoading call.
        val activity = Client.getInstance().lastActivityDisplayed as MainActivity
        activity.startLoading(lifecycle, BaseActivity.LoadingCaller.SEND_OFFER)
        // Disabled to stop a second tap from sending a duplicate request. Both callbacks of each
        // request type turn it back on.
        sendButton.isEnabled = false

        val type = OfferFlowManager.OfferFlowType.from(offerData.offerType.ordinal)
        when(type){
            OfferFlowManager.OfferFlowType.Offer -> {
                // Holds the delivery method code, the delivery address id and the payment code.
                // Any of these that the user did not select is passed as null by the safe calls.
                val action = XTAction(
                    offerData.selectedDeliveryMethod?.code,
                    offerData.deliveryAddress?.id,
                    offerData.selectedPayment?.code
                )
                Client.getInstance().sendOffer(offerData, action, object : NetworkCallback<Void> {
                    override fun onSuccess(result: Void?) {
                        // Tells the deals list to reload the next time it checks this flag, so the
                        // new deal appears there.
                        DealsListFragment.shouldRefreshDeals = true
                        val activity = Client.getInstance().lastActivityDisplayed as MainActivity
                        activity.stopLoading(lifecycle, BaseActivity.LoadingCaller.SEND_OFFER)
                        sendButton.isEnabled = true

                        // context is null once the fragment is detached, so in that case the toast
                        // is skipped but the flow still closes.
                        context?.let { Toast.makeText(it, it.getText(R.string.send_offer_successfully), Toast.LENGTH_SHORT).show() }
                       navigationCallback?.close()
                    }

                    override fun onFailure(err: NetworkError) {
                        val activity = Client.getInstance().lastActivityDisplayed as MainActivity
                        activity.stopLoading(lifecycle, BaseActivity.LoadingCaller.SEND_OFFER)
                        sendButton.isEnabled = true
                        // Client.matchError turns the NetworkError into the message shown to the
                        // user.
                        context?.let { Toast.makeText(it, Client.matchError(it, err), Toast.LENGTH_SHORT).show() }

                    }
                })
            }
            OfferFlowManager.OfferFlowType.Barter -> {
                // A dealId of 0 means there is no existing deal. For example, 0L is sent as null
                // and 42L is sent as 42.
                val dealId :Long?  = if (offerData.dealId == 0L) null else offerData.dealId
                    Client.getInstance().sendBarter(offerData.myAd, dealId,
                        offerData.ad, object: NetworkCallback<XTAction>{
                            // The returned XTAction is not used. Unlike the offer path, success
                            // here shows no toast.
                            override fun onSuccess(result: XTAction?) {
                                DealsListFragment.shouldRefreshDeals = true
                                val activity = Client.getInstance().lastActivityDisplayed as MainActivity
                                activity.stopLoading(lifecycle, BaseActivity.LoadingCaller.SEND_OFFER)
                                sendButton.isEnabled = true
                                navigationCallback?.close()
                            }

                            override fun onFailure(err: NetworkError?) {
                                val activity = Client.getInstance().lastActivityDisplayed as MainActivity
                                activity.stopLoading(lifecycle, BaseActivity.LoadingCaller.SEND_OFFER)
                                sendButton.isEnabled = true
                                // The error detail is ignored and a generic message is shown
                                // instead.
                                context?.let { Toast.makeText(it, it.resources.getString(R.string.generic_error),Toast.LENGTH_SHORT).show() }

                            }
                        })
            }
            OfferFlowManager.OfferFlowType.Rent -> {
                // A rent action carries only the payment code; the delivery method and address are
                // sent as null.
                val action = XTAction(
                    null,
                    null,
                    offerData.selectedPayment?.code
                )

                val dealId :Long?  = if (offerData.dealId == 0L) null else offerData.dealId

                // Uses the same dealId rule as the barter path and also sends the price and the
                // start and end dates from offerData.
                Client.getInstance().sendRent(offerData.ad,
                    dealId, action, offerData.price , offerData.startDate,offerData.endDate,object : NetworkCallback<Void> {
                        override fun onSuccess(result: Void?) {
                            DealsListFragment.shouldRefreshDeals = true
                            val activity = Client.getInstance().lastActivityDisplayed as MainActivity
                            activity.stopLoading(lifecycle, BaseActivity.LoadingCaller.SEND_OFFER)
                            sendButton.isEnabled = true
                            navigationCallback?.close()
                        }

                        override fun onFailure(err: NetworkError?) {
                            val activity = Client.getInstance().lastActivityDisplayed as MainActivity
                            activity.stopLoading(lifecycle, BaseActivity.LoadingCaller.SEND_OFFER)
                            sendButton.isEnabled = true
                            // Same error handling as the offer path: the message comes from
                            // Client.matchError.
                            context?.let { Toast.makeText(it, Client.matchError(it, err), Toast.LENGTH_SHORT).show() }

                        }
                    })
            }
            else -> {}
        }



    }
}
