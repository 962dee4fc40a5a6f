/*
 * Shows a full-screen dialog form where the user enters a new postal address or edits an existing
 * one, and sends it to the server. newInstance picks the mode. An address stored in the arguments
 * as JSON, with its id alongside, makes the form prefill from it and send an update. No arguments
 * means a new address is added. When the send button is tapped, the code hides the keyboard,
 * validates the fields, builds a fresh XTAddress from them and calls Client. On success the
 * registered callback fires and the dialog closes; on failure only a toast appears and the form
 * stays open.
 */
package com.nordabex.velvetor.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.XTAddress
import com.nordabex.velvetor.model.XTCountryLocale
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError
import com.nordabex.velvetor.ui.picker.CountryDialog
import com.nordabex.velvetor.utils.addRippleForeground
import org.json.JSONObject

class FormAddressFragment : DialogFragment() {

    private lateinit var fullName: AppCompatEditText
    private lateinit var line1: AppCompatEditText
    private lateinit var line2: AppCompatEditText
    private lateinit var city: AppCompatEditText
    private lateinit var region: AppCompatEditText
    private lateinit var postalCode: AppCompatEditText
    private lateinit var phoneNumber: AppCompatEditText
    private lateinit var additionalInfo: AppCompatEditText
    private lateinit var send: AppCompatButton
    private lateinit var countryContainer: RelativeLayout
    private lateinit var countryTextView: AppCompatTextView

    /**
     * This listener lives only in this field, not in the arguments. Both success paths call it
     * through a safe call, so if none is set the dialog simply closes.
     */
    private var onAddressCallback: AddressUploadedCallback? = null
    /**
     * Set either by bindAddress or by the country picker callback. While it is null,
     * checkRequiredFields rejects the form at the country step.
     */
    private var countryCode: XTCountryLocale? = null

    // The address being edited and its id come from the arguments, so a form the system recreates
    // still edits that address.
    private val address: XTAddress? by lazy { arguments?.getString(ADDRESS_KEY)?.let { XTAddress(JSONObject(it)) } }
    /**
     * Null when the fragment has no arguments, which is add mode. uploadAddress reads it only on
     * the editing path.
     */
    private val oldAddressId: Long? by lazy { arguments?.getLong(OLD_ADDRESS_ID_KEY) }

    /**
     * Set callback.
     *
     */
    fun setOnAddressUploadedCallback(listener: AddressUploadedCallback) {
        onAddressCallback = listener
    }

    /**
     * AddressUploadedCallback.
     *
     */
    interface AddressUploadedCallback {
        fun onAddressUploaded()
    }

    /**
     * onCreate.
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // This runs before onViewCreated, where bindAddress and the country picker both query
        // XTCountryLocale.
        XTCountryLocale.init()
    }

    /**
     * onCreateView.
     *
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.new_address_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fullName = view.findViewById(R.id.new_address_full_name)
        line1 = view.findViewById(R.id.new_address_line1)
        line2 = view.findViewById(R.id.new_address_line2)
        city = view.findViewById(R.id.new_address_city)
        region = view.findViewById(R.id.new_address_region)
        postalCode = view.findViewById(R.id.new_address_postal_code)
        phoneNumber = view.findViewById(R.id.new_address_phone)
        additionalInfo = view.findViewById(R.id.new_address_additional_info)
        send = view.findViewById(R.id.new_address_send)
        countryContainer = view.findViewById(R.id.new_address_country_container)
        countryTextView = view.findViewById(R.id.new_address_country)
        countryContainer.setOnClickListener {
            pickerCountry(countryTextView)
        }
        // This must run before bindAddress. It appends a star to the country label's placeholder
        // text, and when editing, bindAddress then replaces that text with the country name.
        setMandatoryFields()
        // The first read of address parses the argument JSON; later reads reuse the lazily stored
        // value.
        if (address != null) {
            send.text = getString(R.string.edit)
        }
        send.addRippleForeground()
        send.setOnClickListener {
            hideKeyboard()
            uploadAddress()
        }
        bindAddress()
        val closeButton = view.findViewById<AppCompatImageView>(R.id.close_button)
        closeButton.setOnClickListener { dismiss() }
    }

    /**
     * Each required field gets a trailing star on its hint. line2 and additionalInfo stay
     * unmarked, matching what checkRequiredFields tests.
     */
    private fun setMandatoryFields() {
        fullName.hint = "${fullName.hint}*"
        line1.hint = "${line1.hint}*"
        city.hint = "${city.hint}*"
        region.hint = "${region.hint}*"
        postalCode.hint = "${postalCode.hint}*"
        countryTextView.text = "${countryTextView.text}*"
        phoneNumber.hint = "${phoneNumber.hint}*"
    }

    /**
     * Returns true when something is missing, and uploadAddress stops on true. Only the first
     * empty field in this order is reported; for example, empty city and phone give a toast for
     * the city alone. isNullOrEmpty lets text made only of spaces pass.
     */
    private fun checkRequiredFields(): Boolean =
        when {
            fullName.text.isNullOrEmpty() -> {
                showError(getString(R.string.address_fullname))
                true
            }
            line1.text.isNullOrEmpty() -> {
                showError(getString(R.string.address_line1))
                true
            }
            city.text.isNullOrEmpty() -> {
                showError(getString(R.string.address_city))
                true
            }
            region.text.isNullOrEmpty() -> {
                showError(getString(R.string.address_region))
                true
            }
            postalCode.text.isNullOrEmpty() -> {
                showError(getString(R.string.address_postal_code))
                true
            }
            countryCode == null -> {
                showError(getString(R.string.address_country))
                true
            }
            phoneNumber.text.isNullOrEmpty() -> {
                showError(getString(R.string.address_phone_number))
                true
            }
            else -> false
        }

    private fun showError(emptyField: String) {
        // The field label is inserted into the cannot_be_empty format string, so the toast names
        // the field that was empty.
        val message = getString(R.string.cannot_be_empty, emptyField)
        Toast.makeText(
            VelveTorApplication.getAppContext(),
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    private fun uploadAddress() {
        if (checkRequiredFields()) {
            return
        }

        // if editing an address
        if (address != null) {
            val client = Client.getInstance()
            // oldAddressId is passed on its own because buildAddress always creates a new
            // XTAddress without setting its id.
            client.updateUserAddress(buildAddress(), oldAddressId, object : NetworkCallback<XTAddress> {
                override fun onSuccess(result: XTAddress) {
                    onAddressCallback?.onAddressUploaded()
                    dismiss()
                }

                // Update failures get the generic message for every status, unlike the add path
                // below, which treats 422 specially.
                override fun onFailure(err: NetworkError?) {
                    Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            val client = Client.getInstance()
            client.addAddress(buildAddress(), object : NetworkCallback<JSONObject> {
                override fun onSuccess(result: JSONObject) {
                    onAddressCallback?.onAddressUploaded()
                    dismiss()
                }

                override fun onFailure(err: NetworkError?) {
                    // For a 422 response the server's detailArrayMessage is shown when present;
                    // otherwise the generic error is shown.
                    if (err?.httpStatus == 422) {
                        // Validation Error
                        err?.detailArrayMessage?.let {
                            Toast.makeText(VelveTorApplication.getAppContext(), it, Toast.LENGTH_SHORT).show()
                        } ?: Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                    } else {
                        // Toast to notify error
                        Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    private fun bindAddress() {
        // Does nothing when adding. countryCode is set here as well as the label, otherwise saving
        // an edit without touching the country would fail the country check.
        address?.let { address ->
            fullName.setText(address.fullName)
            line1.setText(address.line1)
            line2.setText(address.line2)
            city.setText(address.city)
            region.setText(address.region)
            postalCode.setText(address.postalCode)
            phoneNumber.setText(address.phoneNumber)
            additionalInfo.setText(address.additionalInfo)
            // The label shows the country's display value, while countryCode on the next line
            // keeps the locale object whose key is sent.
            countryTextView.text = XTCountryLocale.getValueFromKey(address.countryCode)
            countryCode = XTCountryLocale.getCountryLocaleFromCountryKey(address.countryCode)
            countryTextView.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorDarkGrey))
        }
    }

    private fun buildAddress(): XTAddress {
        // A fresh object is built on each send, so fields of the original address that are not on
        // the form are not carried over.
        val address = XTAddress()
        // Every field is read as shown, so empty optional fields are sent as empty strings rather
        // than null.
        address.fullName = fullName.text.toString()
        address.line1 = line1.text.toString()
        address.line2 = line2.text.toString()
        address.city = city.text.toString()
        address.postalCode = postalCode.text.toString()
        // uploadAddress calls this only after checkRequiredFields passes, so countryCode is
        // non-null at this point.
        address.countryCode = countryCode?.key
        address.phoneNumber = phoneNumber.text.toString()
        address.additionalInfo = additionalInfo.text.toString()
        address.region = region.text.toString()
        return address
    }

    private fun pickerCountry(textView: AppCompatTextView) {
        val countryDialog = CountryDialog.newInstance("NOT INIT")
        // The callback updates both the label and countryCode together, so the country shown and
        // the country sent stay in step.
        countryDialog.setCallback {
            textView.text = it.value
            textView.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorDarkGrey))
            countryCode = it as XTCountryLocale
        }
        var countries = XTCountryLocale.getAllCountries()

        countryDialog.show(childFragmentManager, "javaClass")
        // The country list is handed over after show, on the same dialog instance.
        countryDialog.setData(countries)
    }

    private fun hideKeyboard() {
        // Any view in the dialog's window supplies its token; the send button's token is used, so
        // the keyboard closes whichever field has focus.
        val inputManager = VelveTorApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(send.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Gives this DialogFragment the full-screen dialog style.
     */
    override fun getTheme(): Int = R.style.FullScreenDialog

    companion object Instance {
        private const val ADDRESS_KEY = "address"
        private const val OLD_ADDRESS_ID_KEY = "oldAddressId"

        /**
         * A null address leaves the arguments unset, so both lazy properties read null and the
         * form runs in add mode.
         */
        fun newInstance(address: XTAddress?): FormAddressFragment {
            val fragment = FormAddressFragment()
            if (address != null) {
                // The id goes apart, as the address's JSON leaves it out; uploadAddress passes it
                // to the update call.
                fragment.arguments = Bundle().apply {
                    putString(ADDRESS_KEY, address.toJSON().toString())
                    putLong(OLD_ADDRESS_ID_KEY, address.id)
                }
            }
            return fragment
        }
    }
}
