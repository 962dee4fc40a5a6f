/*
 * Runs the delivery-method step of an offer flow, where the buyer picks how the item is shipped.
 * onCreate starts a loading indicator on MainActivity, and the view model's init callback stops
 * it. onViewCreated binds the views, builds the description, and feeds the loaded list into
 * offerData.deliveryMethods. setupDm then preselects a method based on how long that list is.
 * Every selection, whether automatic or from the picker, goes through setSelectedDeliveryMethod,
 * which keeps offerData.selectedDeliveryMethod and the send button's enabled state in step; the
 * send button hands the selection to showNextFragment.
 */
package com.nordabex.velvetor.ui.ad

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.AdDeliveryMethodsViewModel
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.BaseActivity
import com.nordabex.velvetor.ui.InfoFragment
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.ui.login.XTDeactivableButton
import com.nordabex.velvetor.ui.picker.PickerDialog
import com.nordabex.velvetor.utils.OfferFlowFragment
import com.nordabex.velvetor.utils.OfferFlowManager
import com.nordabex.velvetor.utils.Utils
import com.nordabex.velvetor.utils.XTAppCompatImageView
import com.nordabex.velvetor.utils.addRippleForeground
import com.nordabex.velvetor.utils.asSpannableWithLinks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class DeliveryMethodsFragment : OfferFlowFragment() {
    /**
     * Picker dialog typed to DeliveryMethod; newInstance stores the initial id in the arguments
     * under the "DIALOG_INIT" key.
     */
    class DeliveryMethodsDialog : PickerDialog<DeliveryMethod>() {
        companion object Instance {
            fun newInstance(initId: String): DeliveryMethodsDialog {
                val fragment = DeliveryMethodsDialog()
                val bundle = Bundle()
                bundle.putString("DIALOG_INIT", initId)
                fragment.arguments = bundle
                return fragment
            }
        }
    }

    private lateinit var viewModel: AdDeliveryMethodsViewModel

    private lateinit var dmContainer: RelativeLayout
    private lateinit var label: AppCompatTextView
    private lateinit var errorMessage: AppCompatTextView
    /**
     * Passed unchanged to showNextFragment when the user sends; it may still be null at that
     * point.
     */
    var flowManager: OfferFlowManager? = null

    /**
     * The loading indicator started here is stopped with the same lifecycle and LoadingCaller key
     * in the viewModel.init callback, so the two calls must stay paired.
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setHasOptionsMenu(true)
        val activity = Client.getInstance().lastActivityDisplayed as MainActivity
        activity.startLoading(lifecycle, BaseActivity.LoadingCaller.DELIVERY_METHOD_OFFER_FLOW)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.delivery_methods_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dmContainer = view.findViewById(R.id.delivery_methods_container)
        label = view.findViewById(R.id.delivery_methods_label)
        sendButton = view.findViewById(R.id.delivery_methods_send)
        errorMessage = view.findViewById(R.id.delivery_methods_error_message)
        val descriptionView : TextView = view.findViewById(R.id.delivery_methods_description)

        val deliveryAndReturnsInfo = offerData.seller.deliveryAndReturnsInfo
        // The description becomes a link to the seller's delivery and returns info only when that
        // info is non-empty; otherwise it is plain text with no link.
        if (deliveryAndReturnsInfo != null && deliveryAndReturnsInfo.isNotEmpty()) {
            val description= VelveTorApplication.getAppContext().getString(R.string.delivery_method_description_offer_flow_with_link).asSpannableWithLinks(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    InfoFragment.newInstance(getString(R.string.delivery_and_returns_info).uppercase(Locale.ROOT), deliveryAndReturnsInfo, R.drawable.ic_shipping, null).show(childFragmentManager, javaClass.name)
                }
            })
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            descriptionView.movementMethod = LinkMovementMethod.getInstance()
            descriptionView.text= description
        } else {
            descriptionView.text= getString(R.string.delivery_method_description_offer_flow)
        }

        dmContainer.addRippleForeground()

        view.findViewById<AppCompatImageView>(R.id.close_button).setOnClickListener {
            dismiss()
        }

        view.findViewById<XTAppCompatImageView>(R.id.info_button).setOnClickListener {
            val infoDialog = InfoFragment.newInstance(getString(R.string.delivery_method_label), getText(R.string.delivery_method_info_description), null, null)
            val utils = Utils()
            utils.showInfo(infoDialog, this)
        }

        dmContainer.setOnClickListener {
            showPicker(label)
        }

        sendButton.setOnClickListener {
            sendDeliveryMethod()
        }

        (sendButton as XTDeactivableButton).setButtonActive(false)

        // The button stays inactive until setSelectedDeliveryMethod receives a non-null method.
        @Suppress("DEPRECATION")
        viewModel = ViewModelProviders.of(this).get(AdDeliveryMethodsViewModel::class.java)

        val ad = offerData.ad

        // The callback always stops loading; when its flag is false, setupDm runs on whatever list
        // offerData already holds.
        viewModel.init(ad) {
            val activity = Client.getInstance().lastActivityDisplayed as MainActivity
            activity.stopLoading(lifecycle, BaseActivity.LoadingCaller.DELIVERY_METHOD_OFFER_FLOW)
            if (!it) {
                setupDm()
            }
        }

        // Only lists with more than one entry replace offerData.deliveryMethods; setupDm runs on
        // every emission anyway, so a one-entry result leaves the previous list in place.
        viewModel.getItems().observe(viewLifecycleOwner, Observer { items ->
            if (items.size > 1) {
                offerData.deliveryMethods = items.toMutableList()
            }
            setupDm()
        })
    }

    private fun setupDm() {
        if (offerData.deliveryMethods.size == 1) {
            // The visibility change is posted through a coroutine on the main dispatcher, so it
            // runs on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                errorMessage.visibility = View.VISIBLE
            }
        }

        // With more than two entries the user must choose; an earlier selection, for example on
        // returning to this step, is reapplied and its value restored to the label.
        if (offerData.deliveryMethods.size > 2) {
            setSelectedDeliveryMethod(offerData.selectedDeliveryMethod)
            val deliveryMethod = offerData.selectedDeliveryMethod
            if (deliveryMethod != null) {
                label.text = deliveryMethod.value

                label.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorTextBlack))

                setSelectedDeliveryMethod(deliveryMethod)
            }
        }

        // With exactly two entries the last one is picked automatically. For example, for [a, b]
        // the label shows b's value and the send button becomes active; the first entry is never
        // auto-selected.
        if (offerData.deliveryMethods.size == 2) {
            val deliveryMethod = offerData.deliveryMethods.last()
            label.text = deliveryMethod.value
            label.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorTextBlack))
            setSelectedDeliveryMethod(deliveryMethod)
        }
    }

    /**
     * Does nothing while no method is selected, which matches the button being inactive in that
     * state.
     */
    private fun sendDeliveryMethod() {
        val deliveryMethod = offerData.selectedDeliveryMethod
        if (deliveryMethod != null) {
            showNextFragment(flowManager, deliveryMethod)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops any items other menu owners added, so only menu_info_box remains.
        menu.clear()
        inflater.inflate(R.menu.menu_info_box, menu)
    }

    private fun showPicker(textView: AppCompatTextView) {
        // A single-entry list opens no picker; setupDm shows the error message instead.
        if (offerData.deliveryMethods.size == 1) return
        // The dialog starts at the entry at index 1, so this needs at least two entries, which the
        // check above guarantees.
        val dialog = DeliveryMethodsDialog.newInstance(offerData.deliveryMethods[1].id)
        dialog.setCallback { pi ->
            if (pi.value == null || pi.value!!.isEmpty()) {
                textView.text = this.resources.getString(R.string.delivery_method_label)
                textView.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorTextGrey))
                offerData.selectedDeliveryMethod = null
                setSelectedDeliveryMethod(null)
            } else {
                textView.text = pi.value
                textView.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorTextBlack))
                // The picked item is matched back to its DeliveryMethod by comparing the method's
                // code with the picked id.
                val deliveryMethod = offerData.deliveryMethods.first { it.code == pi.id }
                setSelectedDeliveryMethod(deliveryMethod)
            }
        }
        dialog.show(childFragmentManager, tag)
        // The data is supplied right after show is called.
        dialog.setData(offerData.deliveryMethods)
    }

    /**
     * Single place that writes the selection, so the stored method and the send button's active
     * state cannot drift apart.
     */
    private fun setSelectedDeliveryMethod(deliveryMethod: DeliveryMethod?) {
        if (deliveryMethod == null) {
            offerData.selectedDeliveryMethod = null
            (sendButton as XTDeactivableButton).setButtonActive(false)
        } else {
            offerData.selectedDeliveryMethod = deliveryMethod
            (sendButton as XTDeactivableButton).setButtonActive(true)
        }
    }


    companion object Instance {
        fun newInstance(): DeliveryMethodsFragment {
            return DeliveryMethodsFragment()
        }
    }
}
