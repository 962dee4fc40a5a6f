/*
 * Same shape as Integer: a Text subclass that adds nothing beyond its empty-placeholder and
 * edit-text-style defaults.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet

class Number @JvmOverloads constructor(context: Context, placeholder: String = "", attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle): Text(context, placeholder, attrs, defStyleAttr)
