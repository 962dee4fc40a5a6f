package com.nordabex.velvetor.jess

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.velvetor.jessui.renderer.controls.Checkbox
import com.velvetor.jessui.utils.Generic
import kotlin.math.roundToInt

/**
 * The app's switch for boolean form fields. Built by the renderer through its Context-only
 * constructor, so every other parameter keeps its default.
 */
class CustomCheckbox(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.switchStyle
) : Checkbox(context, attrs, defStyleAttr) {

    /**
     * The end margin is set on attach, once the container has given the switch its layout params;
     * it is the same 17 dp side inset as CustomText and CustomSelector.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val marginPx = Generic.dpToPx(context, 17).roundToInt()
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginEnd = marginPx
            layoutParams = it
        }
    }
}
