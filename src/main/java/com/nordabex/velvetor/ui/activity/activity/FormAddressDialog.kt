/*
 * Shows one action's delivery address read-only in a full-screen dialog. getInstance serializes
 * the address to a JSON string in the fragment arguments, and onViewCreated parses it back into an
 * XTAddress. Each non-null field is written into its own TextView, so a missing field keeps
 * whatever text the layout holds. The country code is shown through an XTCountryLocale lookup, and
 * the back arrow dismisses the dialog.
 */
package com.nordabex.velvetor.ui.activity.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.model.XTAddress
import com.nordabex.velvetor.model.XTCountryLocale

import org.json.JSONObject

class FormAddressDialog : DialogFragment() {

    companion object {

        private const val DELIVERY_ADDRESS_KEY = "deliveryAddress"

        /**
         * The action's delivery address goes into the arguments, so each dialog, and one the
         * system recreates, shows its own address.
         */
        fun getInstance(item: XTAction): FormAddressDialog {
            val dialog = FormAddressDialog()
            // When the action has no delivery address, a null string is stored, and the dialog
            // later fills no fields.
            dialog.arguments = Bundle().apply { putString(DELIVERY_ADDRESS_KEY, item.deliveryAddress?.toJSON()?.toString()) }
            return dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.form_address_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.back_arrow).setOnClickListener {
            dismiss()
        }

        // A missing argument gives a null address, so every block below is skipped; otherwise the
        // string is the JSON written by getInstance.
        val deliveryAddress = requireArguments().getString(DELIVERY_ADDRESS_KEY)?.let { XTAddress(JSONObject(it)) }

        deliveryAddress?.fullName?.let {
            view.findViewById<TextView>(R.id.fullname_text).text = it
        }

        deliveryAddress?.line1?.let {
            view.findViewById<TextView>(R.id.line_1_text).text = it
        }

        deliveryAddress?.line2?.let {
            view.findViewById<TextView>(R.id.line_2_text).text = it
        }

        deliveryAddress?.city?.let {
            view.findViewById<TextView>(R.id.city_text).text = it
        }

        deliveryAddress?.postalCode?.let {
            view.findViewById<TextView>(R.id.postal_code_text).text = it
        }

        deliveryAddress?.region?.let {
            view.findViewById<TextView>(R.id.region_text).text = it
        }

        deliveryAddress?.countryCode?.let {
            // init runs before every lookup and only when a country code is present, so
            // getValueFromKey is never reached uninitialized from here.
            XTCountryLocale.init()
            view.findViewById<TextView>(R.id.country_text).text =
                XTCountryLocale.getValueFromKey(it)
        }

        deliveryAddress?.phoneNumber?.let {
            view.findViewById<TextView>(R.id.telephony_number_text).text = it
        }

        deliveryAddress?.additionalInfo?.let {
            view.findViewById<TextView>(R.id.additional_information_text).text = it
        }
    }

    /**
     * DialogFragment reads this style when it builds its dialog, which gives the full-screen look.
     */
    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }
}
