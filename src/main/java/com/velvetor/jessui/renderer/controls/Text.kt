/*
 * Single-line editable field that reports its text to a renderer as an Update event when it loses
 * focus with text different from the last value sent. setData must be called before edits are
 * reported. It passes its arguments on to EditTextControl and installs the focus listener. That
 * listener turns the text into JSON, numeric for Number or Integer views, and calls
 * renderer.triggerEvent.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Toast

import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface

open class Text @JvmOverloads constructor(
        context: Context,
        placeholder: String = "",
        attrs: AttributeSet? = null,
        defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : EditTextControl(context, attrs, defStyleAttr) {

    override var instanceIndex: String? = null
    override var parentControl: ControlInterface? = null

    /**
     * Set to true just before a changed text is sent on focus loss; nothing in this class sets it
     * back to false.
     */
    var isInRequestInputTypeNull: Boolean = false

    init {
        maxLines = 1
        hint = placeholder
        onFocusChangeListener
    }

    /**
     * Puts value in the field and in the value property, then raises an Update event at scope and
     * instancePath whose data is JSON(key), not the value; initialValue is left unchanged here.
     */
    fun setTextWithTriggerEvent(key: String, value: String) {
        setText(value)
        this.value = value
        renderer.triggerEvent(RendererEventType.Update, RendererEventData(scope, instancePath, JSON(key)), this)
    }

    override fun setData(parent: ControlInterface?, instanceIndex: String?, scope: String, instance: JSONInterface, uiSchema: JSONInterface, renderer: RendererInterface, validationErrors: Map<String, Array<String>>) {
        super.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
        // The listener captures the renderer and scope arguments of this call, so each setData
        // call rebinds where later edits are sent.
        onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Runs on every focus change, both gaining and losing.
                hideKeyboard()
                // on losing focus, send the changed text to the renderer
                if (!hasFocus && text.toString() != initialValue) {
                    // Recorded before conversion, so text that fails to parse is not sent again on
                    // a later focus loss unless it is edited.
                    initialValue = text.toString()
                    isInRequestInputTypeNull = true
                    try {
                        val new =
                            if (text != null && text.isEmpty()) {
                                // an empty text is sent as an empty string
                                JSON("")
                            } else {
                                if (view is Number) {
                                    // Commas become dots, so an entry such as 3,5 parses as 3.5.
                                    JSON(text.toString().replace(',', '.').toDouble())
                                } else if (view is Integer) {
                                    // Text such as 1.5 or 12a makes toInt throw; the catch below
                                    // shows the toast and no event is sent.
                                    JSON(text.toString().toInt())
                                } else {
                                    JSON(text.toString())
                                }
                            }
                        // create trigger data on current form
                        renderer.triggerEvent(RendererEventType.Update, RendererEventData(scope, instancePath, new), view as ControlInterface)
                    } catch (e: Exception) {
                        // Any exception from conversion, from casting view to ControlInterface or
                        // from triggerEvent ends here with a short toast.
                        Toast.makeText(context, com.nordabex.velvetor.R.string.generic_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

}
