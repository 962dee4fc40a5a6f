/*
 * Renders a JSON string property as a tappable text field that opens a date picker and, when
 * withTime is set, a time picker after it. setData reads the current string from the instance at
 * instancePath, falling back to the UI schema default. It parses that string with a pattern built
 * from withTime, shows the reformatted text and installs the click listener. A pick updates the
 * inherited calendar, value and the text, then callChangeEvent sends an Update event to the
 * renderer. The calendar carries the date from parsing through to the picker callbacks.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.getRawValue
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.R
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.utils.Generic
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Implement Date selector.
 * Show a field with the date value formatted.
 * Once you click on it, a date picker dialog open.
 */
open class DateSelector(context: Context,
                        val placeholder: String = "",
                        customLayout: Int = R.layout.jessui_date_picker_layout,
                        textId: Int = R.id.date,
                        attrs: AttributeSet? = null,
                        defStyleAttr: Int = 0,
                        private val datePickerDialogFragment: DialogFragment? = null,
                        val withTime: Boolean = false)
    : DateTimeContainer(context, customLayout, textId, attrs, defStyleAttr) {

    override var parentControl: ControlInterface? = null
    override var instanceIndex: String? = null
    /**
     * Holds the formatted string from the last successful parse or pick, and stays null until one
     * succeeds.
     */
    override var value: Any? = null
    private var onPopupWindowsFocusChangedCallback: ((Boolean) -> Unit)? = null

    private val view: View = inflate(context, customLayout, this)
    // JSON schema's "date" and "date-time" (RFC 3339); the picker sets no seconds.
    private val pattern = "yyyy-MM-dd" + if (withTime) "'T'HH:mm':00'XXX" else ""
    /**
     * With withTime, the literal ':00' means a stored value whose seconds are not 00 fails to
     * parse and is not shown; XXX writes the zone offset as Z or as +hh:mm.
     */
    private var formatter = SimpleDateFormat(pattern, Locale.getDefault())
    /**
     * Looked up by textId inside the inflated layout, so the layout passed as customLayout must
     * contain a TextView with that id.
     */
    internal val dateText: TextView = view.findViewById(textId)

    init {
        // Gives 17 dp on the sides and 4 dp at top and bottom, converted with Generic.dpToPx and
        // rounded to whole pixels.
        val sidePadding = Generic.dpToPx(context, 17).roundToInt()
        val bottomPadding = Generic.dpToPx(context, 4).roundToInt()
        setPadding(sidePadding, bottomPadding, sidePadding, bottomPadding)

        if (placeholder.isNotEmpty()) dateText.hint = placeholder
    }

    override fun setData(parent: ControlInterface?,
                         instanceIndex: String?,
                         scope: String,
                         instance: JSONInterface,
                         uiSchema: JSONInterface,
                         renderer: RendererInterface,
                         validationErrors: Map<String, Array<String>>) {
        super.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)

        val instancePath = this.instancePath
        val value: Any? = instance.navigate(AbsoluteJSONPointer(instancePath))?.getRawValue()
        val defaultValue: Any? = uiSchema.getObj()?.get(UISchema.Keys.Default.key)?.getRawValue()
        var data: String? = null

        // The instance value wins over the default. A non-string value in either gives null, so
        // nothing is parsed and value and text keep what they already held.
        if (value != null) {
            data = value as? String
        } else if (defaultValue != null) {
            data = defaultValue as? String
        }
        if (data != null) {
            // A string that does not match the pattern is caught and skipped, for example a
            // date-only string when withTime is true, since it lacks the 'T' part.
            val newDate = try { formatter.parse(data) } catch (e: ParseException) { null }
            if (newDate != null) {
                calendar.time = newDate
                // Formatting the parsed date again stores the text in the formatter's own form
                // rather than the raw input string.
                this.value = formatter.format(calendar.time)
                dateText.text = (this.value as? String) ?: ""
            }
        }


        // Each setData call replaces the listener, so the closure uses the scope and renderer of
        // the latest call.
        view.setOnClickListener {
            if (!isEnabled) return@setOnClickListener

            // Without a fragment manager from renderer.mainFragment, the tap does nothing.
            val activity = renderer.mainFragment
            val fragmentManager = activity?.fragmentManager

            if (fragmentManager != null) {
                // show returns Unit, which is non-null, so the elvis branch runs only when no
                // datePickerDialogFragment was passed. A supplied fragment gets no callback from
                // this class and never changes value.
                datePickerDialogFragment?.show(fragmentManager, datePickerDialogFragment::class.simpleName) ?:
                    DatePickerFragment(context, object : DatePickerFragment.Callback {
                        override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                            // Hour and minute are left as they were. In date-only mode the pattern
                            // ignores them, and with time the time picker sets them next.
                            calendar.set(Calendar.YEAR, year)
                            calendar.set(Calendar.MONTH, month)
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)


                            // with time
                            if (withTime) {
                                // In time mode the date choice alone changes nothing visible:
                                // value, text and the Update event wait for onTimeSet. Dismissing
                                // the time picker therefore leaves the calendar's date moved but
                                // value unchanged.
                                val timePickerFragment = TimePickerFragment(object : TimePickerFragment.Callback {
                                    override fun onTimeSet(hourOfDay: Int, minute: Int) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                        calendar.set(Calendar.MINUTE, minute)
                                        this@DateSelector.value = formatter.format(calendar.time)
                                        dateText.text = (this@DateSelector.value as? String) ?: ""
                                        callChangeEvent(scope, renderer)
                                    }

                                    override fun onDismiss() {
                                        val callback = onPopupWindowsFocusChangedCallback
                                        callback?.invoke(false)
                                    }

                                    override fun onShow() {
                                        val callback = onPopupWindowsFocusChangedCallback
                                        callback?.invoke(true)
                                    }
                                })
                                timePickerFragment.show(fragmentManager, DatePickerFragment::class.simpleName)
                            }
                            else {
                                // without time
                                this@DateSelector.value = formatter.format(calendar.time)
                                dateText.text = (this@DateSelector.value as? String) ?: ""
                                callChangeEvent(scope, renderer)
                            }
                        }

                        // In time mode only the time picker's onShow and onDismiss invoke the
                        // focus callback, so one open-and-close cycle is reported rather than two.
                        override fun onShow() {
                            if (!withTime) {
                                val callback = onPopupWindowsFocusChangedCallback
                                callback?.invoke(true)
                            }
                        }

                        override fun onDismiss() {
                            if (!withTime) {
                                val callback = onPopupWindowsFocusChangedCallback
                                callback?.invoke(false)
                            }
                        }
                    }).show(fragmentManager, DatePickerFragment::class.simpleName)
            }
        }
    }

    /**
     * Sends the displayed text, not value, wrapped in JSON as the update payload for this
     * control's instancePath. After every pick both hold the same string.
     */
    private fun callChangeEvent(scope: String,
                        renderer: RendererInterface) {
        val instancePath = this.instancePath
        val data = RendererEventData(scope, instancePath, JSON(dateText.text))
        renderer.triggerEvent(RendererEventType.Update, data, this)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }
}
