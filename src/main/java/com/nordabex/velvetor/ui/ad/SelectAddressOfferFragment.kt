/*
 * Runs the offer-flow step where the user picks a delivery address. Tapping the container opens
 * MyAddressesFragment as a child dialog with this fragment as its listener. Each chosen address is
 * written to the shared offerData, shown as three lines in the label, and enables the send button,
 * which calls showNextFragment. When the view is created, the description text follows the
 * selected delivery method, and any address already in offerData goes through the same callback.
 */
package com.nordabex.velvetor.ui.ad

import android.os.Bundle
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

import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.model.XTAddress
import com.nordabex.velvetor.ui.login.XTDeactivableButton
import com.nordabex.velvetor.utils.OfferFlowFragment
import com.nordabex.velvetor.utils.addRippleForeground

/**
 * Screen to select delivery address to make an Offer.
 */
class SelectAddressOfferFragment : OfferFlowFragment(), MyAddressesFragment.OnAddressSelectedListener {

    /**
     * The factory takes no arguments, because the screen reads all its state from offerData.
     */
    companion object Instance {
        /**
         * Factory method.
         *
         * @return A new instance of fragment SelectAddressOfferFragment.
         */
        fun newInstance() = SelectAddressOfferFragment()
    }

    /**
     * Both views are assigned in onViewCreated, so onAddressSelected must not run before the view
     * exists.
     */
    private lateinit var label: AppCompatTextView
    private lateinit var saoContainer : RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu below is never invoked.
        setHasOptionsMenu(true)
    }

    // Callback to fill the address frame
    override fun onAddressSelected(address: XTAddress) {
        // Storing the address in offerData first keeps it when the view is rebuilt, since
        // onViewCreated replays it from there.
        offerData.deliveryAddress = address
        (sendButton as XTDeactivableButton).setButtonActive(true)

        // construct and set address string
        val addrStr = "${address.viewHolderLines[0]}\n${address.viewHolderLines[1]}\n${address.viewHolderLines[2]}"
        label.text = addrStr
        label.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorDarkGrey))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_address_offer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find and store views
        saoContainer = view.findViewById(R.id.select_address_offer_container)
        label = view.findViewById(R.id.select_address_offer_label)
        // sendButton is the shared field, not a local; the casts to XTDeactivableButton rely on
        // the layout declaring that type.
        sendButton = view.findViewById(R.id.select_address_offer_send)

        // Ensure button starts unclickable
        (sendButton as XTDeactivableButton).setButtonActive(false)

        // Set click effect
        saoContainer.addRippleForeground()

        // Set click listeners
        saoContainer.setOnClickListener { showMyAddressesFragment() }
        sendButton.setOnClickListener { showNextFragment() }

        // Check which description we need according to shipping method
        val shippingMethod = offerData.selectedDeliveryMethod
        // With no delivery method selected, the description keeps the text from the layout.
        if (shippingMethod != null) {
            view.findViewById<TextView>(R.id.select_address_offer_description).text =
                if (shippingMethod.code == DeliveryMethod.DeliveryMethodState.HD.name) VelveTorApplication.getAppContext().getResources().getString(
                    R.string.select_address_description
                ) else {
                    VelveTorApplication.getAppContext().getResources().getString(
                        R.string.select_address_description_shipping
                    )
                }
        }

        // Change preselected address to fit design
        offerData.deliveryAddress?.let { onAddressSelected(it) }

        // Close on click
        view.findViewById<AppCompatImageView>(R.id.close_button).setOnClickListener { dismiss() }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops items added by the host, leaving only the info-box menu.
        menu.clear() // remove menu items
        inflater.inflate(R.menu.menu_info_box, menu)
    }

    private fun showMyAddressesFragment() {
        val fm = childFragmentManager

        // Check if fragment is already on
        for (fragment in fm.fragments) {
            if (fragment is MyAddressesFragment)
                return
        }

        // The listener is attached before show, so the first selection already reaches
        // onAddressSelected.
        val fragment = MyAddressesFragment.newInstance(null)
        fragment.setOnAddressSelectedListener(this)
        fragment.show(fm, "MyAddressesFragment")
    }
}
