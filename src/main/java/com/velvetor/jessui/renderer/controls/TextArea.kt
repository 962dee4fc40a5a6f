/*
 * Three-line editable field that sends its text as a JSON string in an Update event when it loses
 * focus with text changed since the last send. Unlike Text, it does no numeric conversion and
 * catches no exceptions from the event call.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface

open class TextArea @JvmOverloads constructor(
        context: Context,
        placeholder: String = "",
        attrs: AttributeSet? = null,
        defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : EditTextControl(context, attrs, defStyleAttr) {

    init {
        // Sets the field to three lines tall, and the placeholder becomes the hint.
        setLines(3)
        hint = placeholder
    }

    /**
     * The listener captures the renderer and scope passed to this call, so calling setData again
     * redirects where later edits go.
     */
    override fun setData(parent: ControlInterface?, instanceIndex: String?, scope: String, instance: JSONInterface, uiSchema: JSONInterface, renderer: RendererInterface, validationErrors: Map<String, Array<String>>) {
        super.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
        onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Runs on every focus change, both gaining and losing.
                hideKeyboard()
                // on losing focus, send the changed text to the renderer
                if (!hasFocus && text.toString() != initialValue) {
                    // Updated before the event, so the same text is not sent again on the next
                    // focus loss.
                    initialValue = text.toString()
                    // create trigger data on current form
                    renderer.triggerEvent(RendererEventType.Update,
                            RendererEventData(scope, instancePath, JSON(text.toString())), this@TextArea)
                }
            }
        }
    }

}
