/*
 * Binds one row of a paged action list: the date and time, an HTML description, an icon, and a bar
 * of option buttons (chat, feedback, re-offer, and, where the layout has them, shipping
 * confirm/refuse and an address link). Subclasses call setData first, then choose which buttons
 * show with setOptionButtonVisibility and set the icon with setImage. setData also computes
 * isAdAvailable, which subclasses read after calling super. Rows are recycled, so setData restores
 * button styles that an earlier bind may have greyed out.
 */
package com.nordabex.velvetor.ui.view

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.elyeproj.loaderviewlibrary.LoaderTextView
import com.nordabex.velvetor.FormatUtils
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.model.XTAd
import com.nordabex.velvetor.model.XTDeal
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter
import com.nordabex.velvetor.utils.XTAppCompatImageView

abstract class MainActionViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder<XTAction>(itemView) {

    private val date: LoaderTextView = itemView.findViewById(R.id.action_general_item_date)
    private val dateHourMin: LoaderTextView = itemView.findViewById(R.id.action_general_item_date_hour_min)
    private val description: LoaderTextView = itemView.findViewById(R.id.action_general_item_description)
    private val image: XTAppCompatImageView = itemView.findViewById(R.id.action_general_item_image)
    protected val optionButtons: LinearLayoutCompat = itemView.findViewById(R.id.action_option_buttons_layout)
    protected val buttonChat: RelativeLayout = itemView.findViewById(R.id.action_leave_chat_container)
    /**
     * Nullable because some row layouts lack the feedback or shipping views; every use below is
     * guarded, so a missing view turns into a no-op.
     */
    private val buttonFeedback: RelativeLayout? = itemView.findViewById(R.id.action_leave_feedback_container)
    protected val buttonRepeatOffer: RelativeLayout = itemView.findViewById(R.id.action_leave_reoffer_container)

    protected val leaveChat: Button = itemView.findViewById(R.id.action_leave_chat)
    private val leaveFeedback: Button? = itemView.findViewById(R.id.action_leave_feedback)
    protected val leaveReOffer: Button = itemView.findViewById(R.id.action_leave_reoffer)
    private val deliveryAddressLink: LoaderTextView? = itemView.findViewById(R.id.action_offer_address_link)
    private val confirmShipping: Button? = itemView.findViewById(R.id.action_confirm_shipping)
    private val refuseShipping: Button? = itemView.findViewById(R.id.action_refuse_shipping)

    /**
     * Holds a value only after setData has run; it is false until the first bind, so subclasses
     * must read it after calling super.setData.
     */
    protected var isAdAvailable = false

    /**
     * Listeners are registered once per holder, not on each bind; optional views are registered
     * only when the inflated layout contains them.
     */
    init {
        if (leaveFeedback != null) addInnerClickListener(leaveFeedback)
        addInnerClickListener(leaveChat)
        addInnerClickListener(leaveReOffer)
        if (confirmShipping != null) addInnerClickListener(confirmShipping)
        if (refuseShipping != null) addInnerClickListener(refuseShipping)
        if (deliveryAddressLink != null) addInnerClickListener(deliveryAddressLink)
    }

    override fun setData(data: XTAction?) {
        // Both labels come from the same date_update value: one shows the date without the year,
        // the other only the hour.
        date.text = FormatUtils.getInstance().dateWithoutYearFormatReceived(data?.date_update)
        dateHourMin.text = FormatUtils.getInstance().dateOnlyHoursFormatReceived(data?.date_update, true)

        // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices fall back to the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            description.text = Html.fromHtml(data?.desc, Html.FROM_HTML_MODE_COMPACT)
        } else {
            description.text = Html.fromHtml(data?.desc)
        }

        val ad = data?.deal?.ad
        // The ad counts as available only when it exists, has not expired, and is not sold, closed
        // or blocked. For example, an unexpired ad with status sold gives false.
        this.isAdAvailable = (ad != null && !ad.isExpired() &&
                ad.status != XTAd.AdStatus.AdStatusSold &&
                ad.status != XTAd.AdStatus.AdStatusClosed &&
                ad.status != XTAd.AdStatus.AdStatusBlocked)
        // Runs when the deal is blocked or the ad is unavailable. A sold ad turns chat and
        // feedback back on; any other case only greys out feedback. A usable ad turns feedback,
        // chat and re-offer back on, since a recycled row may still hold them greyed out.
        if (data?.deal?.status == XTDeal.DealStatus.DealStatus_Bloccata || !isAdAvailable) {
            if (data?.deal?.ad?.status == XTAd.AdStatus.AdStatusSold) {
                enableLeaveChatButton(true)
                enableLeaveFeedbackButton(true)
            } else {
                enableLeaveFeedbackButton(false)
            }
        } else {
            enableLeaveFeedbackButton(true)
            enableLeaveChatButton(true)
            leaveReOffer.background = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.button_white_green_borders)
            leaveReOffer.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.colorAccent))
            leaveReOffer.isEnabled = true
        }
    }

    /**
     * Changes background, text colour and enabled flag together so the button's look always
     * matches its state: green borders with accent text when on, grey borders with light grey text
     * when off.
     */
    private fun enableLeaveChatButton(isEnabled: Boolean) {
        if (isEnabled) {
            leaveChat.background = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.button_white_green_borders)
            leaveChat.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.colorAccent))
            leaveChat.isEnabled = true
        } else {
            leaveChat.background = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.button_white_grey_borders)
            leaveChat.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.VelvetorAdDetailLightGray))
            leaveChat.isEnabled = false
        }
    }

    /**
     * Same styling rule as the chat button, using safe calls so that layouts without a feedback
     * button are skipped.
     */
    private fun enableLeaveFeedbackButton(isEnabled: Boolean) {
        if (isEnabled) {
            leaveFeedback?.background = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.button_white_green_borders)
            leaveFeedback?.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.colorAccent))
            leaveFeedback?.isEnabled = true
        } else {
            leaveFeedback?.background = ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.button_white_grey_borders)
            leaveFeedback?.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.VelvetorAdDetailLightGray))
            leaveFeedback?.isEnabled = false
        }
    }

    /**
     * Clears the loader state of the date and description views only.
     */
    override fun reset() {
        date.resetLoader()
        description.resetLoader()
    }

    /**
     * With VISIBLE, the bar is shown and only the buttons passed VISIBLE are raised; a button
     * passed GONE keeps whatever visibility it already had. For example, (VISIBLE, VISIBLE, GONE,
     * GONE) shows the bar and chat and leaves feedback and re-offer unchanged. GONE hides the bar
     * and all three buttons, and any other value changes nothing.
     */
    protected fun setOptionButtonVisibility(buttonsVisibility: Int,
                                          buttonChatVisibility: Int,
                                          buttonFeedbackVisibility: Int,
                                          buttonReOfferVisibility: Int) {
        when (buttonsVisibility) {
            View.VISIBLE -> {
                this.optionButtons.visibility = buttonsVisibility
                if (buttonChatVisibility == View.VISIBLE)
                    this.buttonChat.visibility = buttonChatVisibility
                if (buttonFeedbackVisibility == View.VISIBLE)
                    this.buttonFeedback?.visibility = buttonFeedbackVisibility
                if (buttonReOfferVisibility == View.VISIBLE)
                    this.buttonRepeatOffer.visibility = buttonReOfferVisibility
            }
            View.GONE -> {
                this.optionButtons.visibility = buttonsVisibility
                this.buttonChat.visibility = buttonsVisibility
                this.buttonFeedback?.visibility = buttonsVisibility
                this.buttonRepeatOffer.visibility = buttonsVisibility
            }
        }
    }

    /**
     * Applies one value to the bar and to all three buttons, for example GONE to hide everything.
     */
    protected fun setOptionButtonVisibility(buttonsVisibility: Int) {
        setOptionButtonVisibility(buttonsVisibility, buttonsVisibility, buttonsVisibility, buttonsVisibility)
    }

    protected fun setImage(drawableId: Int) {
        image.setImageResource(drawableId)
    }

    /**
     * The current user is the seller when the deal's sellerId equals the client's userId converted
     * to Long.
     */
    protected fun isSeller(action: XTAction): Boolean {
        return action.deal.sellerId == Client.getInstance().userId.toLong()
    }
}
