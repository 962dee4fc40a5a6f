/*
 * Binds the offer-related parts of an action row: the accept/refuse buttons, an expiration
 * countdown, and the chosen payment and delivery methods. setData first hides the buttons and
 * expiration views, then shows them again based on the deal status, whether the viewer is the
 * seller and whether the action is the latest one. It then runs the expiration logic, which may
 * hide or restyle what was just shown. The countdown calls back into showExpiration when it ends,
 * so a row switches to its expired state without being bound again. Subclasses call
 * drawShippingAndPayment themselves; setData does not call it.
 */
package com.nordabex.velvetor.ui.view

import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.elyeproj.loaderviewlibrary.LoaderTextView
import com.nordabex.velvetor.FormatUtils
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.model.XTDeal
import com.nordabex.velvetor.utils.XTPaymentMethodChip
import java.util.Date

abstract class BaseOfferActionViewHolder(itemView: View) : MainActionViewHolder(itemView) {

    /**
     * Container for the accept and refuse buttons; setData shows it only to the seller on the
     * latest action.
     */
    private val buttonAcceptRefuseContainer: ViewGroup =
        itemView.findViewById(R.id.action_offer_accept_refuse_container)
    private val accept: Button = itemView.findViewById(R.id.action_offer_accept)
    private val refuse: Button = itemView.findViewById(R.id.action_offer_refuse)
    /**
     * The buttons' original backgrounds and text colors are kept so enableAcceptAndRefuseButtons
     * can restore them after disableAcceptAndRefuseButtons has replaced them with the grey style
     * on a reused holder.
     */
    private val acceptBackground = accept.background
    private val acceptTextColors = accept.textColors
    private val refuseBackground = refuse.background
    private val refuseTextColors = refuse.textColors
    /**
     * These views are nullable and always reached with ?., so a layout may leave any of them out
     * and drawShippingAndPayment simply skips it.
     */
    private val deliveryAddressContainer: ViewGroup? =
        itemView.findViewById(R.id.action_offer_address_container)
    private val deliveryAddressText: LoaderTextView? =
        itemView.findViewById(R.id.action_offer_address_text)
    private val deliveryAddressLink: LoaderTextView? =
        itemView.findViewById(R.id.action_offer_address_link)
    private val paymentMethodContainer: ViewGroup? =
        itemView.findViewById(R.id.action_offer_payment_container)
    private val paymentMethodText: LoaderTextView? =
        itemView.findViewById(R.id.action_offer_payment_text)
    private val paymentMethodChip: XTPaymentMethodChip? =
        itemView.findViewById(R.id.action_offer_payment_chip)
    private val deliveryAddressPaymentMethodSeparator: View? =
        itemView.findViewById(R.id.action_offer_payment_address_separator)
    private val paymentMethodAndDeliveryAddressLayoutContainer: ViewGroup? =
        itemView.findViewById(R.id.payment_method_and_delivery_address_layout_container)

    /**
     * The expired banner and the remaining-time box are shown one at a time; showExpiration
     * switches between them.
     */
    private val offerExpiredContainer: View = itemView.findViewById(R.id.action_expiration_expired)
    private val timeRemainingContainer: View =
        itemView.findViewById(R.id.action_expiration_time_remaining)
    private val timeRemainingMessage: TextView =
        itemView.findViewById(R.id.action_expiration_time_remaining_message)
    private val countdownHelper: CountdownHelperView =
        itemView.findViewById(R.id.action_expiration_countdown_helper)

    override fun setData(action: XTAction?) {
        if (action == null) return
        super.setData(action)
        // Everything is reset to GONE first because the holder is reused across rows, and each
        // branch below only turns views on.
        buttonAcceptRefuseContainer.visibility = View.GONE
        countdownHelper.visibility = View.GONE
        timeRemainingContainer.visibility = View.GONE
        offerExpiredContainer.visibility = View.GONE
        // A pending buyer proposal, seen by the seller on the latest action, shows the buttons as
        // active, with clicks routed through addInnerClickListener.
        if (action.deal?.status == XTDeal.DealStatus.DealStatus_Proposta_Acquirente && isSeller(action) && action.isLastAction) {
            buttonAcceptRefuseContainer.visibility = View.VISIBLE
            enableAcceptAndRefuseButtons()
            addInnerClickListener(accept)
            addInnerClickListener(refuse)
        }

        // On a locked deal the seller still sees the buttons, but they are greyed out and
        // disabled, and no click listeners are added here.
        if (action.deal?.status == XTDeal.DealStatus.DealStatus_Bloccata
            && isSeller(action)
            && action.isLastAction
        ) {
            buttonAcceptRefuseContainer.visibility = View.VISIBLE
            disableAcceptAndRefuseButtons()
        }

        // This runs after the status checks so that an expired offer can hide the seller's buttons
        // again.
        initExpiration(action)
        // Disabling comes last, so a missing deal, a missing ad or an expired ad overrides the
        // enabled state set above.
        if (isDealAdExpired(action)) {
            disableAcceptAndRefuseButtons()
        }
    }

    private fun initExpiration(action: XTAction) {
        // With no expiration date there is no countdown and no expired banner at all.
        val actionExpiration = action.expirationDate ?: return
        showExpiration(action)
        // Milliseconds left. For example, an expiry 90 s ahead gives 90000, so the countdown runs;
        // a date already past gives a value of 0 or less, and the showExpiration call above has
        // already shown the expired state.
        val diffTime = actionExpiration.time - Date().time
        if (diffTime > 0) {
            countdownHelper.visibility = View.VISIBLE
            // Passes the remaining time and 1000 as the interval. The first lambda refreshes the
            // remaining-time text, and the trailing one re-runs showExpiration so the row turns to
            // expired when the timer ends.
            countdownHelper.startTimer(
                diffTime,
                1000,
                { updateRemainingTime(action) }
            ) { showExpiration(action) }
        }
    }

    private fun showExpiration(action: XTAction) {
        // expirationDate is non-null here because initExpiration returns early otherwise.
        if (action.expirationDate!!.after(Date())) {
            updateRemainingTime(action)
            offerExpiredContainer.visibility = View.GONE
            timeRemainingContainer.visibility = View.VISIBLE
        } else { //l'offerta è scaduta
            // Once the offer has expired, the seller loses the accept/refuse buttons, while the
            // buyer may get the chat and renew-offer options instead.
            if (isSeller(action)) {
                buttonAcceptRefuseContainer.visibility = View.GONE
            } else {
                //Visualizzo i pulsanti chat e rinnova offerta, ma solo se è davvero l'ultima azione
                if (action.isLastAction) {
                    optionButtons.visibility = View.VISIBLE
                    buttonRepeatOffer.visibility = View.VISIBLE
                    buttonChat.visibility = View.VISIBLE
                    leaveReOffer.visibility = View.VISIBLE
                    leaveChat.visibility = View.VISIBLE
                }
                //se l'annuncio non è disponile disabilito i bottoni azioni chat e rinnova offerta
                if (!isAdAvailable || action.deal?.status == XTDeal.DealStatus.DealStatus_Bloccata) {
                    disableChatAndReofferButtons()
                }
            }
            // The countdown is hidden here as well, so a finished timer leaves only the expired
            // banner visible.
            offerExpiredContainer.visibility = View.VISIBLE
            timeRemainingContainer.visibility = View.GONE
            countdownHelper.visibility = View.GONE
        }
    }

    private fun updateRemainingTime(action: XTAction) {
        // FormatUtils computes the days left, which are inserted into a seller or buyer string;
        // that string is parsed as HTML so markup in the resource is rendered.
        val daysRemaining = FormatUtils.getInstance()
            .getDaysRemaining(VelveTorApplication.getAppContext(), action.expirationDate)
        timeRemainingMessage.text = HtmlCompat.fromHtml(VelveTorApplication.getAppContext().getString(
            if (isSeller(action)) R.string.message_seller_offer_time_remaining
            else R.string.message_buyer_offer_time_remaining, daysRemaining
        ), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * True unless a deal with an ad exists and that ad is not expired, so a null deal or a null ad
     * counts as expired.
     */
    private fun isDealAdExpired(action: XTAction): Boolean =
        !(action.deal != null && action.deal.ad != null && !action.deal.ad.isExpired())

    private fun enableAcceptAndRefuseButtons() {
        accept.background = acceptBackground
        accept.setTextColor(acceptTextColors)
        accept.isEnabled = true
        refuse.background = refuseBackground
        refuse.setTextColor(refuseTextColors)
        refuse.isEnabled = true
    }

    /**
     * Applies the same grey background, grey text and disabled state to both buttons;
     * enableAcceptAndRefuseButtons undoes this with the saved originals.
     */
    private fun disableAcceptAndRefuseButtons() {
        accept.background = ContextCompat.getDrawable(
            VelveTorApplication.getAppContext(),
            R.drawable.button_white_grey_borders
        )
        accept.setTextColor(
            ContextCompat.getColor(
                VelveTorApplication.getAppContext(),
                R.color.VelvetorAdDetailLightGray
            )
        )
        accept.isEnabled = false
        refuse.background = ContextCompat.getDrawable(
            VelveTorApplication.getAppContext(),
            R.drawable.button_white_grey_borders
        )
        refuse.setTextColor(
            ContextCompat.getColor(
                VelveTorApplication.getAppContext(),
                R.color.VelvetorAdDetailLightGray
            )
        )
        refuse.isEnabled = false
    }


    /**
     * Greys out and disables the buyer's chat and renew-offer buttons inherited from
     * MainActionViewHolder.
     */
    private fun disableChatAndReofferButtons() {
        leaveChat.background = ContextCompat.getDrawable(
            VelveTorApplication.getAppContext(),
            R.drawable.button_white_grey_borders
        )
        leaveChat.setTextColor(
            ContextCompat.getColor(
                VelveTorApplication.getAppContext(),
                R.color.VelvetorAdDetailLightGray
            )
        )

        leaveChat.isEnabled = false
        leaveReOffer.background = ContextCompat.getDrawable(
            VelveTorApplication.getAppContext(),
            R.drawable.button_white_grey_borders
        )

        leaveReOffer.setTextColor(
            ContextCompat.getColor(
                VelveTorApplication.getAppContext(),
                R.color.VelvetorAdDetailLightGray
            )
        )
        leaveReOffer.isEnabled = false
    }


    /**
     * Fills the payment and delivery section. Views are only ever made visible here, and each part
     * is shown on its own when its method is present.
     */
    protected fun drawShippingAndPayment(action: XTAction?) {
        if (action == null) return
        if (action.paymentMethod != null) {
            // Either the payment or the delivery branch makes the outer container visible, so it
            // appears when at least one of them exists.
            paymentMethodAndDeliveryAddressLayoutContainer?.visibility = View.VISIBLE
            paymentMethodContainer?.visibility = View.VISIBLE
            paymentMethodChip?.setData(action.paymentMethod)
            paymentMethodText?.setText(
                if (isSeller(action)) {
                    R.string.payment_method_choice_seller
                } else {
                    R.string.payment_method_choice_buyer
                }

            )
        }
        // The separator appears only when both sections are shown.
        if (action.deliveryMethod != null && action.paymentMethod != null) {
            deliveryAddressPaymentMethodSeparator?.visibility = View.VISIBLE
        }
        if (action.deliveryMethod != null) {
            paymentMethodAndDeliveryAddressLayoutContainer?.visibility = View.VISIBLE
            deliveryAddressContainer?.visibility = View.VISIBLE
            // The delivery method name is the format argument of a seller or buyer wording.
            val messageDelivery = VelveTorApplication.getAppContext().getString(
                if (isSeller(action)) {
                    R.string.delivery_address_seller_text_choice
                } else {
                    R.string.delivery_address_buyer_text_choice
                },
                action.deliveryMethod.name
            )
            deliveryAddressText?.text = messageDelivery
            // The != false check treats a null isAddressRequired as required, so only an explicit
            // false hides the link.
            if (action.deliveryMethod.isAddressRequired != false) {
                deliveryAddressLink?.visibility = View.VISIBLE
                // Without an address, the link shows a parenthesised notice and is not clickable;
                // the return skips the underline step.
                if (action.deliveryAddress == null) {
                    val message =
                        "(" + VelveTorApplication.getAppContext().resources
                            .getString(R.string.delivery_address_gdpr) + ")"
                    deliveryAddressLink?.text = message
                    deliveryAddressLink?.isClickable = false
                    return
                }
                // Create an underline span
                val message = VelveTorApplication.getAppContext().resources
                    .getString(R.string.delivery_address_link_action)
                val str: SpannableString = SpannableString("($message)")
                // Underlines only the text inside the parentheses: with a 4-character message, str
                // has length 6 and the span covers indexes 1 to 5, leaving both brackets plain.
                str.setSpan(UnderlineSpan(), 1, str.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                deliveryAddressLink?.text = str
            } else {
                deliveryAddressLink?.visibility = View.GONE
            }
        }
    }
}
