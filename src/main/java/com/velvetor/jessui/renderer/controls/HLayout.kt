package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Places children side by side, filling the parent's width and wrapping its content's height.
 */
class HLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    JessUiLayout(context, attrs, defStyleAttr) {
    init {
        orientation = HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Holds no value unless one is set.
     */
    override var value: Any? = null
}
