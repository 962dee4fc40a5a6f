/*
 * A Text control with no added behavior of its own, defaulting to an empty placeholder and the
 * AppCompat edit-text style attribute.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet

class Integer @JvmOverloads constructor(context: Context, placeholder: String = "", attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle): Text(context, placeholder, attrs, defStyleAttr)
