/*
 * Runs the offer-flow step where the user picks a payment method for the seller in offerData.
 * onCreate starts the host activity's loading indicator. onViewCreated loads the methods through
 * PaymentMethodsViewModel. The first result stops the indicator and shows the main container. Then
 * it either stores the list in offerData and shows or hides the picker based on whether the list
 * is empty, or, on null, shows a toast and closes the screen. The PaymentMethodsPicker callback
 * writes offerData.selectedPayment and the label. sendOffer proceeds directly when there are no
 * methods or one is chosen, and otherwise asks for confirmation.
 */
package com.nordabex.velvetor.ui.ad

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.PaymentMethod
import com.nordabex.velvetor.model.PaymentMethodsViewModel
import com.nordabex.velvetor.model.PickerInterface
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.BaseActivity
import com.nordabex.velvetor.ui.InfoFragment
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.ui.picker.PickerDialog
import com.nordabex.velvetor.utils.OfferFlowFragment
import com.nordabex.velvetor.utils.Utils
import com.nordabex.velvetor.utils.addRippleForeground
import com.nordabex.velvetor.utils.XTAppCompatImageView

/**
 * Screen to select the payment method in the Offer Flow.
 */
class SelectPaymentMethodFragment : OfferFlowFragment() {
    /**
     * The view model is scoped to this fragment through ViewModelProviders.of(this), so it is kept
     * across configuration changes of this fragment.
     */
    private lateinit var viewModel : PaymentMethodsViewModel
    private lateinit var infoButton : XTAppCompatImageView
    private lateinit var label : AppCompatTextView
    private lateinit var spContainer : RelativeLayout
    private lateinit var spDescription : AppCompatTextView

    companion object Instance {
        /**
         * Factory method.
         *
         * @return A new instance of fragment SelectPaymentMethodFragment.
         */
        fun newInstance() = SelectPaymentMethodFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // This cast assumes the last displayed activity is MainActivity. The
        // PAYMENT_METHOD_OFFER_FLOW caller must match the stopLoading call in the observer.
        val mainActivity = Client.getInstance().lastActivityDisplayed as MainActivity
        mainActivity.startLoading(lifecycle, BaseActivity.LoadingCaller.PAYMENT_METHOD_OFFER_FLOW)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_payment_method_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assign references
        label = view.findViewById(R.id.select_payment_label)
        spContainer = view.findViewById(R.id.select_payment_container)
        spDescription = view.findViewById(R.id.select_payment_description)
        sendButton = view.findViewById(R.id.select_payment_send)
        infoButton = view.findViewById(R.id.info_button)

        // Set the view model
        viewModel = ViewModelProviders.of(this).get(PaymentMethodsViewModel::class.java)
        viewModel.init(offerData.seller)
        // The observer is bound to viewLifecycleOwner, so it stops delivering once the view is
        // destroyed.
        viewModel.items.observe(viewLifecycleOwner, Observer { items ->
            val mainActivity = Client.getInstance().lastActivityDisplayed as MainActivity
            mainActivity.stopLoading(lifecycle, BaseActivity.LoadingCaller.PAYMENT_METHOD_OFFER_FLOW)
            view.findViewById<View>(R.id.main_container).visibility = View.VISIBLE
            if (items != null) {
                offerData.setPossiblePayments(items)
                // The emptiness check reads the list back from offerData rather than using items
                // directly.
                if (offerData.getPossiblePayments().isEmpty()) {
                    spContainer.visibility = View.GONE
                    infoButton.visibility = View.GONE
                    // With no methods, the picker and info button are hidden; sendOffer then lets
                    // the user continue without a choice.
                    spDescription.text = getText(R.string.empty_payment_description)
                } else {
                    spContainer.visibility = View.VISIBLE
                    infoButton.visibility = View.VISIBLE
                    spDescription.text = getText(R.string.select_payment_method_description)
                }
            }
            else {
                // A null list is treated as a load failure: the user sees a generic error and the
                // screen closes.
                Toast.makeText(VelveTorApplication.getAppContext(), getString(R.string.generic_error),
                    Toast.LENGTH_SHORT).show()
                dismiss()
            }
        })

        // Set the label's container ripple style and listener
        spContainer.addRippleForeground()
        // The label is passed in so the picker callback can update it directly.
        spContainer.setOnClickListener { showPicker(label) }

        // Set close button listener
        val closeButton = view.findViewById<AppCompatImageView>(R.id.close_button)
        closeButton.setOnClickListener { dismiss() }

        // Set info button click listener
        infoButton.setOnClickListener {
            val fragment = InfoFragment.newInstance(
                    getString(R.string.select_payment_method),
                    getText(R.string.payment_method_info_description), null, null)
            Utils().showInfo(fragment, this)

        }

        // Set the preselected payment method
        val selectedPm = offerData.selectedPayment
        // Restores a payment chosen earlier in the flow, so rebuilding the view keeps the choice
        // visible.
        if (selectedPm != null) {
            label.text = selectedPm.value
            label.setTextColor(ContextCompat.getColor(
                    VelveTorApplication.getAppContext(), R.color.velvetorTextBlack))
        }

        // Set send button click listener
        sendButton.setOnClickListener { sendOffer() }
    }

    private fun sendOffer() {
        // With nothing to choose from, the flow advances without a prompt.
        if (offerData.getPossiblePayments().isEmpty()) {
            showNextFragment()
        } else {
            if (offerData.selectedPayment != null) {
                showNextFragment()
            } else {
                // When no method is chosen, Ignore advances with selectedPayment still null, and
                // Cancel leaves the user on this screen.
                val builder = AlertDialog.Builder(context)
                builder.setTitle(resources.getString(R.string.select_payment_ignore_payment))
                        .setMessage(resources.getString(R.string.select_payment_are_you_sure))
                        .setNegativeButton(resources.getString(R.string.cancel)) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        .setPositiveButton(resources.getString(R.string.ignore_delivery_ignore)) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            showNextFragment()
                        }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear() // remove menu items
        inflater.inflate(R.menu.menu_info_box, menu)
    }

    /**
     * This picker is a PickerDialog typed to PaymentMethod and is created only through
     * newInstance, so the initial id always travels in its arguments.
     */
    class PaymentMethodsPicker : PickerDialog<PaymentMethod>() {
        companion object Instance {
            fun newInstance(initId: String): PaymentMethodsPicker {
                val picker = PaymentMethodsPicker()
                val bundle = Bundle()
                // The initial id is stored under the DIALOG_INIT key of the fragment arguments.
                bundle.putString("DIALOG_INIT", initId)
                picker.arguments = bundle

                return picker
            }
        }
    }

    private fun showPicker(label: AppCompatTextView) {
        val dialog = PaymentMethodsPicker.Instance.newInstance(offerData.getPossiblePayments()[1].id)
        fun callback(item: PickerInterface) {
            // A null or empty value clears the selection, resets the placeholder text and turns
            // the label grey.
            if (item.value.isNullOrEmpty()) {
                label.text = resources.getString(R.string.select_payment_method)
                label.setTextColor(
                    ContextCompat.getColor(
                        VelveTorApplication.getAppContext(),
                        R.color.velvetorTextGrey
                    )
                )
                offerData.selectedPayment = null
            } else {
                label.text = item.value
                label.setTextColor(
                    ContextCompat.getColor(
                        VelveTorApplication.getAppContext(),
                        R.color.velvetorTextBlack
                    )
                )
                // The chosen item is matched by comparing a payment's code with the picker item's
                // id. first throws NoSuchElementException if no possible payment matches.
                offerData.selectedPayment = offerData.getPossiblePayments().first { it -> it.code == item.id }
            }
        }
        // The callback is registered before show. The payment list is passed with setData after
        // show has been called.
        dialog.setCallback(::callback)
        dialog.show(childFragmentManager, tag)
        dialog.setData(offerData.getPossiblePayments())
    }
}
