/*
 * A dropdown control whose entries are the given enums preceded by a blank entry, bound to one
 * value in a JSON instance. setData chooses the starting selection from the instance value or the
 * uiSchema default, then attaches a selection listener in a posted step. Each later pick is mapped
 * back to an enum's "key" and sent to the renderer as Update, or as Remove for the blank entry.
 * performClick and onWindowFocusChanged together report the popup opening and closing to an
 * optional callback.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatSpinner
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.getRawValue
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.utils.Generic

open class Selector(context: Context, private val enums: Array<JSONInterface>, mode: Int = Spinner.MODE_DROPDOWN,
                    val itemTextLayout: Int? = null, val dropDownTextLayout: Int? = null): AppCompatSpinner(context, mode), ControlInterface {
    override var parentControl: ControlInterface? = null

    override var instanceIndex: String? = null
    override lateinit var scope: String
    override lateinit var instance: JSONInterface
    override lateinit var renderer: RendererInterface
    override var uiSchema: JSONInterface? = null
    override lateinit var validationErrors: Map<String, Array<String>>
    override var value: Any? = null

    override var isRefreshable: Boolean = true

    init {
        adapter = makeAdapter()
        // Starting at INVALID_POSITION leaves nothing chosen until setData applies a value.
        setSelection(AdapterView.INVALID_POSITION, false)
        isFocusableInTouchMode = true
    }

    private fun makeAdapter(): ArrayAdapter<String> {
        val mutableList = Generic.enumToStringList(enums).toMutableList()
        // The blank entry at index 0 shifts every enum one place: with enums [A, B], positions are
        // 0 blank, 1 A and 2 B, so position 2 maps back to enums[1].
        mutableList.add(0, "")
        val list = mutableList.toList()

        val tv = itemTextLayout ?: android.R.layout.simple_spinner_item
        val dd =  dropDownTextLayout ?: android.R.layout.simple_spinner_dropdown_item
        return Generic.getAdapter(context, list, tv, dd)
    }

    private var isPopupOpened = false;
    private var onPopupWindowsFocusChangedCallback: ((isFocused: Boolean) -> Unit)? = null


    /**
     * performClick and onWindowFocusChanged are overridden to report the opening and closing of the popup
     */
    override fun performClick(): Boolean {
        isPopupOpened = true
        onPopupWindowsFocusChangedCallback?.invoke(true)
        if (!this.isEnabled)
            return false
        return super.performClick()
    }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // The flag limits the closing report to the first window-focus gain after performClick,
        // not every focus change.
        if (hasWindowFocus && isPopupOpened) {
            isPopupOpened = false
            onPopupWindowsFocusChangedCallback?.invoke(false)
        }
    }

    fun setOnPopupWindowsFocusChanged(callback: (isFocused: Boolean) -> Unit) {
        onPopupWindowsFocusChangedCallback = callback
    }

    override fun setData(parent: ControlInterface?, instanceIndex: String?, scope: String, instance: JSONInterface,
                         uiSchema: JSONInterface, renderer: RendererInterface, validationErrors: Map<String, Array<String>>) {
        super<ControlInterface>.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)

        val path = instancePath
        val instanceValue = instance.navigate(AbsoluteJSONPointer(path))?.getRawValue()
        var uiSchemaValue = uiSchema.obj?.get(UISchema.Keys.Default.key)?.getRawValue()

        // An existing value in the instance takes precedence over the uiSchema default, and either
        // one is compared below as a string.
        if (instanceValue != null)
            uiSchemaValue = instanceValue
        // When isRefreshable is false, the current selection is kept whatever the data holds.
        if (uiSchemaValue != null && isRefreshable) {
            val uiSchemaValueMark = uiSchemaValue.toString()

            run hasValue@{
                // enumNames entries are matched by their "key"; a match at index i selects i + 1
                // to allow for the blank entry, then returns from hasValue, skipping the enum
                // search.
                uiSchema.obj?.get("enumNames")?.array?.forEachIndexed { i, json ->
                    json.obj?.get("key")?.toString()?.let {
                        if (it == uiSchemaValueMark) {
                            setSelection(i + 1, false)
                            return@hasValue
                        }
                    }
                }
                uiSchema.obj?.get("enum")?.let {
                    var position: Int? = null
                    val spinnerAdapter = adapter
                    // Here the value is compared with the adapter's displayed strings, index 0
                    // included; with no match the selection is left as it was.
                    val range = spinnerAdapter.count
                    for (i in 0 until range) {
                        if (spinnerAdapter.getItem(i) == uiSchemaValueMark) {
                            position = i
                            break
                        }
                    }
                    if (position != null)
                        setSelection(position, false)
                }
            }
        }

        // post defers attaching the listener until after setData returns, so it is not in place
        // while the selections above are applied.
        post {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    startItemSelectedEvent(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
    }

    fun startItemSelectedEvent(position: Int) {
        val value: JSONInterface? = getChangedValue(position = position)
        // Position 0, or an enum entry without a "key", yields a null value and a Remove event;
        // otherwise Update carries the key's JSON.
        val removeEvent = (value == null || position == 0)
        val rendererEventData = RendererEventData(scope, instancePath, value = value)
        renderer.triggerEvent(eventType = if (removeEvent) RendererEventType.Remove else RendererEventType.Update, rendererEventData, this)
    }

    private fun getChangedValue(position: Int): JSONInterface? {
        if (position > 0) {
            enums[position - 1].obj?.get("key")?.let { return it }
        }
        return null
    }
}
