/*
 * Wraps the library Selector with this app's item and drop-down text layouts and an arrow
 * background. On each window attach it applies horizontal margins and vertical padding through the
 * parent's layout parameters.
 */
package com.nordabex.velvetor.jess

import android.content.Context
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.renderer.controls.Selector
import com.velvetor.jessui.utils.Generic
import com.nordabex.velvetor.R
import kotlin.math.roundToInt

class CustomSelector(
    context: Context,
    enums: Array<JSONInterface>,
    mode: Int = 0,
    itemTextLayout: Int = R.layout.text_selector_jess_layout,
    dropDownTextLayout: Int = R.layout.drop_down_text_selector_jess_layout
):Selector(
    context,
    enums,
    mode,
    itemTextLayout,
    dropDownTextLayout){

    init {
        // This runs after the base constructor, so the drawable replaces any background that
        // constructor applied.
        background = ContextCompat.getDrawable(context, R.drawable.arrow_bottom)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // convert margins in dp to px
        val marginPx = Generic.dpToPx(context, 17).roundToInt()
        // Each value is rounded to a whole pixel, so 25.5 becomes 26. The cast below throws
        // ClassCastException unless the parent supplies MarginLayoutParams.
        val verticalPaddingPx = Generic.dpToPx(context, 8).roundToInt()

        (layoutParams as ViewGroup.MarginLayoutParams).setMargins(marginPx, 0, marginPx, 0)
        // Horizontal padding is zero, so only the margins inset the content sideways.
        setPadding(0, verticalPaddingPx, 0, verticalPaddingPx)
    }
}
