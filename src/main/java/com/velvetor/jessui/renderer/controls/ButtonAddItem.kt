/*
 * A RelativeLayout that wraps one inflated image button and passes click listeners through to it.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.velvetor.jessui.R

class ButtonAddItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val button: ImageButton
    init {
        // Inflate del layout personalizzato
        val inflater = inflate(context, R.layout.button_add_item, null) as ImageButton
        button = inflater

        addView(button) // Aggiunge il layout al CustomView


    }

    fun setOnClickButtonListener(listener:View.OnClickListener){
        // Sets the listener on the inner button, not on this RelativeLayout.
        button.setOnClickListener(listener)

    }

}
