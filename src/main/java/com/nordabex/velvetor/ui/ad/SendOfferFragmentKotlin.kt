/*
 * Shows one of three offer forms as a full-screen dialog step: a price offer, a barter of one of
 * the user's own ads, or a rent request with a price and a date range. The form is chosen from
 * offerData.offerType. onCreateView and onViewCreated branch on that same value, so the inflated
 * layout and the ids looked up always match. On send, the input is checked and copied into the
 * shared offerData before showNextFragment moves the flow on. A barter choice comes back through
 * onProductSelected once this fragment is registered with BarterListFragment. A back-stack
 * listener switches the toolbar while other fragments are pushed and popped.
 */
package com.nordabex.velvetor.ui.ad

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.nordabex.velvetor.FormatUtils
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.XTAd
import com.nordabex.velvetor.model.viewmodel.ViewModelErrorCallback
import com.nordabex.velvetor.network.NetworkError
import com.nordabex.velvetor.ui.InfoFragment
import com.nordabex.velvetor.ui.MainActivity
import com.nordabex.velvetor.utils.OfferFlowFragment
import com.nordabex.velvetor.utils.OfferFlowManager
import com.nordabex.velvetor.utils.Utils
import com.nordabex.velvetor.utils.XTAppCompatImageView
import com.nordabex.velvetor.utils.VelvetorCurrencyEditText

import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements BarterSelectedObserver to receive the ad chosen in the barter list, and
 * ViewModelErrorCallback to react to failed network calls.
 */
class SendOfferFragmentKotlin : OfferFlowFragment(), BarterSelectedObserver, ViewModelErrorCallback {
    /**
     * The lateinit views below are assigned only in the onViewCreated branch for the current flow
     * type, so reading one that belongs to another flow throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var title: AppCompatTextView
    /**
     * Assigned in both the Offer and Rent branches, because both forms have a price field.
     */
    private lateinit var price: VelvetorCurrencyEditText
    /**
     * Starts false and is flipped on every back-stack change, so the listener alternates between
     * setting the toolbar title and clearing the toolbar.
     */
    private var isFragmentVisible: Boolean = false
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    private lateinit var subTitle: AppCompatTextView
    private lateinit var priceAdText: AppCompatTextView
    private lateinit var icon: XTAppCompatImageView
    private lateinit var barterContainer: FrameLayout
    private lateinit var barterText: AppCompatTextView
    private lateinit var dateStart: AppCompatTextView
    private lateinit var dateEnd: AppCompatTextView
    /**
     * Null until the user picks a start date, and filled only by the date picker callback;
     * checkValues relies on this to detect a missing date.
     */
    private var calendarFrom: Calendar? = null
    private var calendarTo: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onViewCreated, so the value set here replaces the disabled
        // state set there. When a deal exists, its canSendOffer decides; with no deal, sending is
        // enabled.
        val myDeal = offerData.deal?.also {
            sendButton?.isEnabled = it.canSendOffer()
        }
        if (myDeal == null) {
            sendButton?.isEnabled = true
        }
        // The null check stops a second listener from being added if this callback runs again for
        // the same instance.
        if (backStackListener == null) {
            backStackListener = FragmentManager.OnBackStackChangedListener {
                // Trace from false: the first back-stack change sets the title and stores true,
                // the next clears the toolbar and stores false, and so on.
                if (isFragmentVisible) {
                    isFragmentVisible = false
                    (requireActivity() as MainActivity).toolbarHandler.clearToolbar()
                } else {
                    isFragmentVisible = true
                    offerData.ad.also {
                        (requireActivity() as MainActivity).toolbarHandler.setTitleDisablingAdSwitch(null)
                    }
                }
            }
            // Registered on the same fragmentManager that onDetach uses to remove it again.
            backStackListener?.let { fragmentManager?.addOnBackStackChangedListener(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val flowType = OfferFlowManager.OfferFlowType.from(offerData.offerType.ordinal)
        var rootView: View? = null
        // Any flow type other than these three leaves rootView null, so the fragment gets no view
        // and onViewCreated is not called.
        when (flowType) {
            OfferFlowManager.OfferFlowType.Offer -> {
                rootView = inflater.inflate(R.layout.send_offer_fragment, container, false)
            }

            OfferFlowManager.OfferFlowType.Barter -> {
                rootView = inflater.inflate(R.layout.barter_offer_fragment, container, false)
            }

            OfferFlowManager.OfferFlowType.Rent -> {
                rootView = inflater.inflate(R.layout.rent_offer_fragment, container, false)
            }
            else -> {}
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to the application context when the fragment has no context, so resource and
        // color lookups below still work.
        val context = this.context ?: VelveTorApplication.getAppContext()
        val flowType = OfferFlowManager.OfferFlowType.from(offerData.offerType.ordinal)
        when (flowType) {
            OfferFlowManager.OfferFlowType.Offer -> {
                title = view.findViewById(R.id.send_offer_title)
                subTitle = view.findViewById(R.id.send_offer_subtitle)
                price = view.findViewById(R.id.send_offer_price)
                priceAdText = view.findViewById(R.id.send_offer_adprice)
                sendButton = view.findViewById(R.id.send_offer_send)
                icon = view.findViewById(R.id.send_offer_image)

                // Disabled until a fixed-price ad enables it below; onActivityCreated can change
                // it afterwards.
                sendButton?.isEnabled = false
                view.findViewById<View>(R.id.main_container).setOnClickListener {
                    hideKeyboard()
                }
                price.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(editable: Editable?) {
                        // The formatted price is compared with both the comma and the dot form of
                        // zero, so a zero amount is shown in light gray whatever the locale's
                        // decimal separator.
                        if (price.price == "0,00" || price.price == "0.00") {
                            price.setTextColor(ContextCompat.getColor(context, R.color.VelvetorAdDetailLightGray))
                        } else {
                            price.setTextColor(ContextCompat.getColor(context, R.color.VelvetorAdDetailDarkGray))
                        }
                    }
                })
                title.text = context.resources.getString(R.string.price) + ": "
                // A non-zero ad price prefills the field from priceWithDiscountPercentage and the
                // ad currency. A zero price leaves the field empty and shows the "let's talk" text
                // instead.
                if (offerData.ad.rawPrice != 0.0) {
                    price.setValueWithDoubleDecimal(offerData.ad.priceWithDiscountPercentage)
                    price.setPriceLocale(offerData.ad.currency.toString())
                    // Copies the field's text after the value and locale are set, so the ad price
                    // label shows the same formatted amount.
                    priceAdText.text = price.text
                    subTitle.text = getText(R.string.price_suggested_by_seller)
                } else {
                    price.setTextColor(ContextCompat.getColor(context, R.color.VelvetorAdDetailLightGray))
                    priceAdText.text = resources.getString(R.string.letstalk)
                    subTitle.text = resources.getString(R.string.no_price_descr)
                }
                // A fixed price replaces the subtitle set above. With InputType.TYPE_NULL the price
                // cannot be typed, and sending is allowed at once because the price is already
                // filled in.
                if (offerData.ad.hasFixedPrice()) {
                    subTitle.text = resources.getString(R.string.buy_now_price_description)
                    price.inputType = InputType.TYPE_NULL
                    icon.setCustomImage(R.drawable.ic_buy_now)
                    sendButton?.isEnabled = true
                }
            }

            OfferFlowManager.OfferFlowType.Barter -> {
                barterContainer = view.findViewById(R.id.barter_offer_select_container)
                barterText = view.findViewById(R.id.barter_offer_select_text)
                sendButton = view.findViewById(R.id.barter_offer_send)
                barterContainer.setOnClickListener {
                    showBarterListFragment()
                }
                sendButton?.isEnabled = false
                // Lets BarterListFragment deliver the chosen ad to onProductSelected; onDismiss
                // clears this registration.
                BarterListFragment.setItemSelectedListener(this)
            }

            OfferFlowManager.OfferFlowType.Rent -> {
                dateStart = view.findViewById(R.id.rent_date_start)
                dateEnd = view.findViewById(R.id.rent_date_end)
                price = view.findViewById(R.id.send_rent_price)
                sendButton = view.findViewById(R.id.send_rent_send)

                sendButton?.isEnabled = false
                // Tapping the background only hides the keyboard; it does not clear focus or
                // change any input.
                view.findViewById<View>(R.id.main_container).setOnClickListener {
                    hideKeyboard()
                }
                dateStart.setOnClickListener {
                    hideKeyboard()
                    showDatePickerDialog(dateStart)
                }
                dateEnd.setOnClickListener {
                    hideKeyboard()
                    showDatePickerDialog(dateEnd)
                }
            }

            else -> {}
        }
        // Every one of the three layouts must contain close_button and info_button, because both
        // views are used without a null check.
        val closeButton = view.findViewById<TextView>(R.id.close_button)
        val infoButton = view.findViewById<XTAppCompatImageView>(R.id.info_button)
        closeButton.setOnClickListener {
            dismiss()
        }
        infoButton.setOnClickListener {
            // The three info screens share title and text and differ only in the image. A flow
            // type outside the three shows nothing.
            val infoType = OfferFlowManager.OfferFlowType.from(offerData.offerType.ordinal)
            var infoFragment: InfoFragment? = null

            when (infoType) {
                OfferFlowManager.OfferFlowType.Offer -> {
                    infoFragment = InfoFragment.newInstance(
                        context.resources.getString(R.string.make_your_offer),
                        context.resources.getText(R.string.make_your_proposal_descr),
                        R.drawable.ic_default_no_result,
                        null
                    )
                }

                OfferFlowManager.OfferFlowType.Barter -> {
                    infoFragment = InfoFragment.newInstance(
                        context.resources.getString(R.string.make_your_offer),
                        context.resources.getText(R.string.make_your_proposal_descr),
                        R.drawable.ic_bart,
                        null
                    )
                }

                OfferFlowManager.OfferFlowType.Rent -> {
                    infoFragment = InfoFragment.newInstance(
                        context.resources.getString(R.string.make_your_offer),
                        context.resources.getText(R.string.make_your_proposal_descr),
                        R.drawable.ic_rent,
                        null
                    )
                }

                else -> {}
            }

            infoFragment?.also { currentFragment ->
                Utils().showInfo(currentFragment, this@SendOfferFragmentKotlin)
            }
        }

        // sendButton holds whichever button the current branch looked up, so one handler serves
        // all three forms.
        sendButton?.setOnClickListener {
            sendOffer()
        }
    }

    private fun hideKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden through the focused view's window token, so nothing happens when
        // no view has focus.
        if (requireActivity().currentFocus != null) imm.hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onPause() {
        super.onPause()
        // Hides the action bar title while the fragment is paused.
        val appActionBar = (requireActivity() as AppCompatActivity).supportActionBar
        if (appActionBar != null) {
            appActionBar.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * Each branch returns early and shows a toast on invalid input. showNextFragment runs only
     * when the checks pass, and at once for any other flow type.
     */
    private fun sendOffer() {
        hideKeyboard()
        val flowType = OfferFlowManager.OfferFlowType.from(offerData.offerType.ordinal)

        when (flowType) {
            OfferFlowManager.OfferFlowType.Offer -> {
                if (!this.checkPrice()) {
                    Toast.makeText(context, getString(R.string.invalid_price), Toast.LENGTH_SHORT).show()
                    return
                }
                // Copied only after checkPrice passes, so offerData never holds a zero price from
                // this branch.
                offerData.price = price.value
            }

            OfferFlowManager.OfferFlowType.Barter -> {
                // offerData.myAd is set only by onProductSelected, so this stops sending until an
                // ad has been picked from the barter list.
                if (offerData.myAd == null || offerData.ad == null) {
                    Toast.makeText(context, getString(R.string.select_ad), Toast.LENGTH_SHORT).show()
                    return
                }
                offerData.myAd?.also {

                }
            }

            OfferFlowManager.OfferFlowType.Rent -> {
                if (!checkValues()) return
                // Extends the picked days to whole days, from 00:00:00.000 on the start day to
                // 23:59:59.999 on the end day. For example, picking the 3rd and the 5th covers all
                // of the 3rd through all of the 5th. The calendars are edited in place, so the
                // stored picks change too.
                calendarFrom?.set(Calendar.HOUR_OF_DAY, 0)
                calendarFrom?.set(Calendar.MINUTE, 0)
                calendarFrom?.set(Calendar.SECOND, 0)
                calendarFrom?.set(Calendar.MILLISECOND, 0)
                calendarTo?.set(Calendar.HOUR_OF_DAY, 23)
                calendarTo?.set(Calendar.MINUTE, 59)
                calendarTo?.set(Calendar.SECOND, 59)
                calendarTo?.set(Calendar.MILLISECOND, 999)
                offerData.price = price.value
                offerData.startDate = calendarFrom?.time
                offerData.endDate = calendarTo?.time
            }
            else -> {}
        }
        showNextFragment()
    }

    private fun checkPrice(): Boolean {
        // A raw value of zero or below fails. Any positive value passes, with no upper limit,
        // unlike the rent check.
        return price.rawValue > 0L
    }

    override fun onDetach() {
        super.onDetach()
        (requireActivity() as MainActivity).toolbarHandler.clearToolbar()
        // Removes the listener added in onActivityCreated, so back-stack changes after detach no
        // longer reach this fragment.
        backStackListener?.also {
            fragmentManager?.removeOnBackStackChangedListener(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The menu is cleared first, so only the info box menu is shown while this fragment is
        // visible.
        menu.clear()
        inflater.inflate(R.menu.menu_info_box, menu)

        offerData.ad?.also {
            (requireActivity() as MainActivity).toolbarHandler.setTitleDisablingAdSwitch(null)
        }
    }

    override fun onViewModelCallError(error: NetworkError?) {
        // A failed call turns sending off; nothing in this class turns it back on except the
        // lifecycle code above.
        sendButton?.isEnabled = false
        Toast.makeText(context, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared before the dialog closes, so later selections in the barter list are not
        // delivered to this fragment.
        BarterListFragment.setItemSelectedListener(null)
        super.onDismiss(dialog)
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }

    private fun setBarterText(barterName: String?) {
        // A null name leaves the placeholder text as it is. A real name is shown bold and
        // start-aligned to mark that a choice was made.
        barterName?.also {
            barterText.text = it
            barterText.setTypeface(null, Typeface.BOLD)
            barterText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        }
    }

    private fun showBarterListFragment() {
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        val barterListFragment: BarterListFragment = BarterListFragment.newInstance()
        // Added to the child fragment manager inside select_barter_container and put on the back
        // stack, so Back removes the list and leaves this form open.
        transaction.add(R.id.select_barter_container, barterListFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun checkValues(): Boolean {
        // The accepted range includes both ends: 0.01 passes and 99999999.99 passes, while 0.00 or
        // 100000000.00 fail. The checks run in order, so each call shows at most one toast.
        if (price.value < 0.01 || price.value > 99999999.99) {
            Toast.makeText(context, R.string.invalid_price, Toast.LENGTH_SHORT).show()
            return false
        }
        if (calendarFrom == null && calendarTo == null) {
            Toast.makeText(context, R.string.invalid_date, Toast.LENGTH_SHORT).show()
            return false
        }
        if (calendarFrom == null) {
            Toast.makeText(context, R.string.insert_start_date, Toast.LENGTH_SHORT).show()
            return false
        }
        if (calendarTo == null) {
            Toast.makeText(context, R.string.insert_end_date, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun showDatePickerDialog(textView: AppCompatTextView) {
        var minDate = Date().time
        var maxDate = 0L
        // The start picker's upper limit is the chosen end date. Without an end date it gets 0L,
        // which is passed on to DatePickerFragment as is.
        if (textView == dateStart) {
            if (dateEnd.text.isNotEmpty()) {
                // Non-empty text is used as the sign that a date was picked. This works because
                // only the picker callback writes the text, and it sets the calendar in the same
                // step.
                maxDate = calendarTo!!.timeInMillis
            }
        }
        if (textView == dateEnd) {
            if (dateStart.text.isNotEmpty()) {
                // The end picker cannot go earlier than the chosen start date. Without a start
                // date, its lower limit is the current time.
                minDate = calendarFrom!!.timeInMillis
            }
        }
        val newFragment =
            DatePickerFragment.newInstance(false, minDate, maxDate) { day, month, year, hour, minute ->
                val date = Calendar.getInstance()
                date.set(Calendar.YEAR, year)
                date.set(Calendar.MONTH, month)
                date.set(Calendar.DAY_OF_MONTH, day)
                textView.text = FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(date.time)
                // Compares by reference to find which of the two date views opened the picker.
                if (textView === dateStart) {
                    calendarFrom = date
                }
                if (textView === dateEnd) {
                    calendarTo = date
                }
            }
        newFragment.show(childFragmentManager, "datePicker")
    }

    /**
     * The chosen ad arrives as a JSON string. If parsing or building XTAd throws JSONException,
     * the stack trace is printed and offerData.myAd keeps its previous value.
     */
    override fun onProductSelected(ad: String) {
        try {
            val adObject = JSONObject(ad)
            offerData.myAd = XTAd(adObject)
            offerData.myAd?.also {
                setBarterText(it.title)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object Instance {
        private var itemSelectedListener: BarterSelectedObserver? = null

        fun setItemSelectedListener(listener: BarterSelectedObserver) {
            itemSelectedListener = listener
        }

        /**
         * Builds the fragment with no arguments; everything the form shows is read from offerData.
         */
        fun newInstance(): SendOfferFragmentKotlin {
            return SendOfferFragmentKotlin()
        }
    }
}
