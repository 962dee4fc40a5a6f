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

class FormAddressDialog : DialogFragment() {

    companion object {

        /**
         * Holds the action for every dialog made by getInstance, so a later call replaces the
         * address that any instance still to be shown will display.
         */
        private lateinit var action: XTAction

        /**
         * Must run before the dialog's view is created, or reading the lateinit action throws.
         */
        fun getInstance(item: XTAction): FormAddressDialog {
            action = item
            return FormAddressDialog()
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

        // A null address or null field keeps whatever text the layout already has.
        action.deliveryAddress?.fullName?.let {
            view.findViewById<TextView>(R.id.fullname_text).text = it
        }

        action.deliveryAddress?.line1?.let {
            view.findViewById<TextView>(R.id.line_1_text).text = it
        }

        action.deliveryAddress?.line2?.let {
            view.findViewById<TextView>(R.id.line_2_text).text = it
        }

        action.deliveryAddress?.city?.let {
            view.findViewById<TextView>(R.id.city_text).text = it
        }

        action.deliveryAddress?.postalCode?.let {
            view.findViewById<TextView>(R.id.postal_code_text).text = it
        }

        action.deliveryAddress?.region?.let {
            view.findViewById<TextView>(R.id.region_text).text = it
        }

        // The code is not shown as typed; the field shows what getValueFromKey returns for it,
        // after init.
        action.deliveryAddress?.countryCode?.let {
            XTCountryLocale.init()
            view.findViewById<TextView>(R.id.country_text).text =
                XTCountryLocale.getValueFromKey(it)
        }

        action.deliveryAddress?.phoneNumber?.let {
            view.findViewById<TextView>(R.id.telephony_number_text).text = it
        }

        action.deliveryAddress?.additionalInfo?.let {
            view.findViewById<TextView>(R.id.additional_information_text).text = it
        }
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }
}
