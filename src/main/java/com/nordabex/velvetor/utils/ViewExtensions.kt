/*
 * Gives a view the theme's selectable-item background as its foreground, resolving the attribute
 * through the view's context or else the application context.
 */
package com.nordabex.velvetor.utils

import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.nordabex.velvetor.application.VelveTorApplication

fun View.addRippleForeground() {
    val ctx = this.context ?: VelveTorApplication.getAppContext()
    val outValue = TypedValue()
    ctx.theme?.resolveAttribute(
        android.R.attr.selectableItemBackground,
        outValue, true
    )
    foreground = ContextCompat.getDrawable(ctx, outValue.resourceId)
}
