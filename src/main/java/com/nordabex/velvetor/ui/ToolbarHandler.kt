/*
 * Drives the main activity's toolbar by toggling the visibility and content of its title, ad-type
 * switch, private chat section, right circular image, notification bell and close button. All six
 * views are looked up once, when the handler is built. setTitleFromBottomNavigation picks a layout
 * from the type of the given fragment or, when none is given, from the last child fragment of the
 * activity's active fragment. setOnlyCloseVisible can save every view's visibility into
 * previousState, and restorePreviousState applies that snapshot once and then clears it.
 */
package com.nordabex.velvetor.ui

import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.nordabex.velvetor.FragmentWithToolbarImage
import com.nordabex.velvetor.R
import com.nordabex.velvetor.lib.RootFragment
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.activity.ActivityFragment
import com.nordabex.velvetor.ui.activity.ActivityTabFragment
import com.nordabex.velvetor.ui.activity.activity.ActionsListFragment
import com.nordabex.velvetor.ui.home.ExploreListFragment
import com.nordabex.velvetor.ui.home.ExploreMapFragment
import com.nordabex.velvetor.ui.profile.ProfileDetailFragment
import com.nordabex.velvetor.utils.XTCircleImageView

class ToolbarHandler (val mainActivity: MainActivity) {
    /**
     * The views are looked up during construction, so the handler must be created after the
     * activity has set its content view; otherwise these non-null properties cannot be
     * initialised.
     */
    val toolbar: Toolbar = mainActivity.findViewById(R.id.main_toolbar)

    private val mainText: TextView = mainActivity.findViewById(R.id.main_title)
    private val adTypeSwitch: TextView = mainActivity.findViewById(R.id.adtype_switch)
    private val privateChatPart: RelativeLayout = mainActivity.findViewById(R.id.main_toolbar_private_chat_part)
    private val rightImage: XTCircleImageView = mainActivity.findViewById(R.id.main_toolbar_image)
    private val notificationBell: RelativeLayout = mainActivity.findViewById(R.id.notificationbell_and_badge)
    private val close: TextView = mainActivity.findViewById(R.id.main_toolbar_close)

    /**
     * Pairs of view and saved visibility, filled only by setPreviousViewState; when it is empty, a
     * restore changes nothing.
     */
    private var previousState = mutableListOf<Pair<View, Int>>()
    var isToolbarForUserDetailSet = false
    var isToolbarForAdDetailSet = false

    /**
     * Unlike setTitle, a null title is written here and clears the text.
     */
    fun setTitleDisablingAdSwitch(title: String?){
        removeAdSwitch()
        mainText.text = title
        mainText.visibility = View.VISIBLE
    }

    /**
     * Sets the Title of the toolbar. Shouldn't disable the AdSwitch.
     */
    fun setTitle(title: String?){
        // A null title leaves both the text and the visibility unchanged.
        if(title != null){
            if(mainText.visibility != View.VISIBLE){
                mainText.visibility = View.VISIBLE
            }
            mainText.text = title
        }
    }

    fun removeTitle(){
        mainText.visibility = View.GONE
    }

    fun removeAdSwitch(){
        adTypeSwitch.visibility = View.GONE
    }

    fun setPrivateChatPartVisible(shouldPrivateChatPartBeVisible: Boolean){
        if (shouldPrivateChatPartBeVisible) {
            privateChatPart.visibility = View.VISIBLE
        } else {
            privateChatPart.visibility = View.GONE
        }
    }

    /**
     * Both branches show the image, and only a non-null url loads a new picture through Client.
     */
    fun setRightImage(url: String?){
        if (url == null) {
            rightImage.visibility = View.VISIBLE
        } else {
            rightImage.visibility = View.VISIBLE
            Client.getInstance().getImageForToolbar(url, rightImage)
        }

    }

    fun removeRightImage(){
        rightImage.visibility = View.GONE
    }

    fun setNotificationBellVisible(visible: Boolean){
        if (visible) {
            notificationBell.visibility = View.VISIBLE
        } else {
            notificationBell.visibility = View.GONE
        }

    }

    fun setToolbarForScrollingFragment(url: String?, title: String?) {
            mainText.visibility = View.VISIBLE
            mainText.text = title
            // Alpha is reset to 0 first so the 400 ms fade always starts from transparent, even if
            // the title was already showing.
            mainText.alpha = 0F
            ObjectAnimator.ofFloat(mainText, "alpha", 1f).apply {
                duration = 400
                start()
            }

            if (url == null) {
                rightImage.visibility = View.VISIBLE
            } else {
                rightImage.visibility = View.VISIBLE
                Client.getInstance().getImageForToolbar(url, rightImage)
                rightImage.alpha = 0F
                ObjectAnimator.ofFloat(rightImage, "alpha", 1f).apply {
                    duration = 400
                    start()
                }

            }
    }

    fun setTitleFromBottomNavigation(fragment: Fragment?) {
        removeRightImage()
        // Without an argument, the last entry of the active fragment's child fragments is used; an
        // empty list gives index -1 and throws.
        val latestFragment = fragment ?: mainActivity?.active!!.childFragmentManager.fragments[mainActivity!!.active!!.childFragmentManager.fragments.size - 1]

        // Branches are tested in order, so a fragment that matches a specific type never reaches
        // the FragmentWithToolbarImage or RootFragment checks in else.
        when (latestFragment) {
            is ActivityFragment -> {
                setTitle(latestFragment.rootFragmentToolbarName)
                setNotificationBellVisible(false)

            }
            is ActionsListFragment -> {
                setRightImage(ActionsListFragment.urlCircularImage)
                setTitle(mainActivity?.resources!!.getString(R.string.vc_title_actions))
                setNotificationBellVisible(false)

            }
            is ProfileDetailFragment -> {
                setTitle(mainActivity?.resources!!.getString(R.string.vc_title_profile))
                setNotificationBellVisible(false)
            }
            is ExploreMapFragment, is ExploreListFragment -> {
                setNotificationBellVisible(true)
                removeTitle()
                setAdTypeDisplay()
                // The post runs after setAdTypeDisplay has returned, so the switch ends up visible
                // even if that call hid it.
                Handler(Looper.getMainLooper()).post {  adTypeSwitch.visibility = View.VISIBLE }
            }
            is ActivityTabFragment -> {
                removeAdSwitch()
                // Tab 0 gives the chat title and 1 the activities title, and any other index gives
                // notifications.
                when (latestFragment.currentlySelectedTab) {
                    0 -> setTitle(mainActivity?.resources!!.getString(R.string.vc_title_chat))
                    1 -> setTitle(mainActivity?.resources!!.getString(R.string.vc_title_activities))
                    else -> setTitle(mainActivity?.resources!!.getString(R.string.vc_title_notifications))
                }
                setNotificationBellVisible(false)
            }
            else -> {
                setNotificationBellVisible(false)
                if (latestFragment is FragmentWithToolbarImage) {
                    // INVISIBLE keeps the switch's space in the layout, unlike GONE, before the
                    // fragment fills in the toolbar itself.
                    adTypeSwitch.visibility = View.INVISIBLE
                    latestFragment.selfSetToolbar()
                } else if (latestFragment is RootFragment) {
                    setTitle(latestFragment.rootFragmentToolbarName)
                }
            }
        }
    }

    /**
     * Looks at the top child fragment of the active fragment: the switch is shown only for an
     * AdTypeListenerFragment, and the bell is turned on for the explore fragments. Nothing changes
     * when there is no active fragment or no child.
     */
    fun setAdTypeDisplay(){
        if(mainActivity?.active == null) return
        var fragment: Fragment? = null
        try {
            if (mainActivity?.active?.childFragmentManager!!.fragments.isNotEmpty()) {
                fragment = mainActivity?.active!!.childFragmentManager.fragments[mainActivity!!.active!!.childFragmentManager.fragments.size - 1]
            }

            if (fragment == null) {
                return
            }
            if (fragment is AdTypeListenerFragment) {
                adTypeSwitch.visibility = View.VISIBLE
            } else {
                removeAdSwitch()
            }
            if (fragment is ExploreListFragment || fragment is ExploreMapFragment) {
                setNotificationBellVisible(true)
            }
        } catch (e: IllegalStateException) {
            // The fragment manager may not be usable at this point; leave the toolbar unchanged.
        }
    }

    /**
     * The private chat section, right image and close button keep their current visibility.
     */
    fun clearToolbar(){
        removeAdSwitch()
        notificationBell.visibility = View.GONE
        mainText.visibility = View.GONE
    }

    /**
     * With false, any earlier snapshot stays in place, so a later restore applies that older
     * state.
     */
    fun setOnlyCloseVisible(saveToolbarPreviousState: Boolean) {
        if (saveToolbarPreviousState) setPreviousViewState()
        mainText.visibility = View.GONE
        removeAdSwitch()
        privateChatPart.visibility = View.GONE
        rightImage.visibility = View.GONE
        notificationBell.visibility = View.GONE
        close.visibility = View.VISIBLE
    }

    fun hideClose() {
        close.visibility = View.GONE
    }

    private fun setPreviousViewState() {
        // Clearing first keeps exactly one entry for each of the six views, however often this is
        // called.
        previousState.clear()
        previousState.add(Pair(mainText, mainText.visibility))
        previousState.add(Pair(adTypeSwitch, adTypeSwitch.visibility))
        previousState.add(Pair(privateChatPart, privateChatPart.visibility))
        previousState.add(Pair(rightImage, rightImage.visibility))
        previousState.add(Pair(notificationBell, notificationBell.visibility))
        previousState.add(Pair(close, close.visibility))
    }

    fun restorePreviousState() {
        previousState.forEach { it.first.visibility = it.second }
        // Clearing makes a second restore do nothing until the state is saved again.
        previousState.clear()
    }
}
