package com.nordabex.velvetor.jess

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.velvetor.jessui.renderer.controls.ControlContainer
import com.velvetor.jessui.renderer.controls.PushControl
import com.velvetor.jessui.utils.Generic
import com.nordabex.velvetor.R
import com.nordabex.velvetor.ui.view.DisclosureIndicator
import kotlin.math.roundToInt

/**
 * This class is the wrapper of each control being shown in the whole classified surface.
 *
 * The purpose is to hide to user differences in between the different types of input used for introducing data.
 */
class CustomControlContainer(
    context: Context,
    isInline: Boolean,
    divider: View = RelativeLayout.inflate(context, R.layout.jess_divider, null),
    titleLayout: Int = R.layout.jess_container_title_layout,
    descriptionLayout: Int = R.layout.jessui_item_container_description_layout,
    errorLayout: Int = R.layout.jessui_item_container_error_layout,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
)  :ControlContainer(context,
    isInline,
    divider,
    titleLayout,
    descriptionLayout,
    errorLayout,
    attrs,
    defStyleAttr){

    // all these fields are use to style the control and are expressed in dp
    private val pushControlMinimumHeightDp = 70

    private var extraViewsAdded = false

    /**
     * Styling and the extra child views are added once the view is attached, after the base class
     * has run its own attach logic.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        setBackgroundColor(ContextCompat.getColor(context, R.color.velvetorWhite))
        // The 70 dp minimum is turned into whole pixels, since dpToPx gives a fractional value.
        minimumHeight = Generic.dpToPx(context, pushControlMinimumHeightDp).roundToInt()

        if (extraViewsAdded) return
        extraViewsAdded = true

        // draw a divider
        val divider = inflate(context, R.layout.jess_divider, null)

        val dividerHeightPx = Generic.dpToPx(context, 1).roundToInt()

        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            dividerHeightPx)

        // Pinned to the bottom at full width, so the divider marks the lower edge of each row.
        params.addRule(ALIGN_PARENT_BOTTOM)
        divider.layoutParams = params
        addView(divider)

        // Only push controls get the right-pointing indicator; other controls keep the plain row.
        if(control is PushControl){
            drawPushControl()
        }
    }

    /**
     * If the corresponding control to display is the [PushControl], then a row right disclosure indicator icon should be drawn
     */
    private fun drawPushControl(){

        // draw a DisclosureIndicator with a right direction
        val indicator = DisclosureIndicator(context, null)
        indicator.setCustomDirection(DisclosureIndicator.Direction.RIGHT)
        // The view has to be added before its layoutParams are read: addView assigns the parent's
        // default params, which the cast below relies on.
        addView(indicator)

        //sets its size and position
        val params = indicator.layoutParams as RelativeLayout.LayoutParams
        // The 17 dp value is the end margin, matching the 17 dp side margins of CustomSelector and
        // CustomText; the indicator itself is 20 dp wide.
        val marginEndPx = Generic.dpToPx(context, 17).roundToInt()
        params.width = Generic.dpToPx(context, 20).roundToInt()
        params.marginEnd = marginEndPx
        params.addRule(ALIGN_PARENT_END)
        params.addRule(CENTER_VERTICAL)
        indicator.layoutParams = params
    }
}
