/*
 * A plain AppCompat text view used as a label, given wrap-content width and height unless a parent
 * later replaces its layout params.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView

class Label @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
                                      ): AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
