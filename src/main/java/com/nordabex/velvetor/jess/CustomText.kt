/*
 * Styles the library Text control each time it attaches to a window. It sets dark gray text and
 * light gray hint colors, a size from a dimension resource, 17 dp side margins and 8 dp vertical
 * padding.
 */
package com.nordabex.velvetor.jess

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.velvetor.jessui.renderer.controls.Text
import com.velvetor.jessui.utils.Generic
import com.nordabex.velvetor.R
import kotlin.math.roundToInt

class CustomText(
    context: Context,
    placeholder: String = "",
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle
):Text(context, placeholder, attrs, defStyleAttr){

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setTextColor(ContextCompat.getColor(context, R.color.VelvetorAdDetailDarkGray))
        setHintTextColor(ContextCompat.getColor(context, R.color.VelvetorAdDetailLightGray))

        // getDimension already returns pixels, so the unit must be PX. The default SP unit would
        // scale the size a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.ad_detail_text_normal))

        // convert margins in dp to px
        val verticalPaddingPx = Generic.dpToPx(context, 8).roundToInt()
        // This is rounded to a whole pixel. The cast below throws ClassCastException unless the
        // parent supplies MarginLayoutParams.
        val marginPx = Generic.dpToPx(context, 17).roundToInt()

        (layoutParams as ViewGroup.MarginLayoutParams).setMargins(marginPx, 0, marginPx, 0)
        // Every attach reapplies the colors, size, margins and padding, overriding values set in
        // between.
        setPadding(0, verticalPaddingPx, 0, verticalPaddingPx)
    }
}
