/*
 * Shows a time as text and lets the user pick a new one in a dialog, storing the result as time
 * text. setData reads the stored string through getValue, parses it with the pattern-based
 * formatter into the shared calendar, and fills the text view. It also installs the click
 * listener, so taps do nothing until setData has run. The picker callback updates the same
 * calendar, rewrites the text and fires an Update event with that text. Dialog show and dismiss
 * are reported to the optional callback set by setOnPopupWindowsFocusChanged.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.R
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
 * Time picker control whose stored value is the time text in JSON schema's "time" format.
 */
open class TimeSelector @JvmOverloads constructor(
        context: Context,
        val placeholder: String = "",
        customLayout: Int = R.layout.jessui_date_picker_layout,
        textId: Int = R.id.date,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), ControlInterface {
    override var isRefreshable: Boolean = true
    override var parentControl: ControlInterface? = null
    private val view: View = inflate(context, customLayout, this)
    private var onPopupWindowsFocusChangedCallback: ((Boolean) -> Unit)? = null
    private var timePickerDialogFragment: DialogFragment? = null
    /**
     * JSON schema's "time" (RFC 3339 full-time, with the zone offset); the picker sets no seconds.
     */
    private val pattern = "HH:mm':00'XXX"
    /**
     * Holds the last parsed or picked moment; only hour and minute are ever changed by the picker.
     */
    private val calendar: Calendar = Calendar.getInstance()

    /**
     * Parses and formats in the default time zone, so a parsed offset is converted. For example,
     * "10:30:00+02:00" read in a UTC default zone displays as "08:30:00Z".
     */
    private var formatter: SimpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
    internal val dateText: TextView

    fun setOnPopupWindowsFocusChanged(callback: (Boolean) -> Unit) {
        this.onPopupWindowsFocusChangedCallback = callback
    }

    init {
        // Horizontal padding is 17dp and vertical padding is 4dp, each converted to pixels and
        // rounded.
        val padding = Generic.dpToPx(context, 17).roundToInt()
        val paddingVertical = Generic.dpToPx(context, 4).roundToInt()
        this.setPadding(padding, paddingVertical, padding, paddingVertical)
        dateText = view.findViewById(textId)
        if (placeholder.isNotEmpty()) {
            dateText.hint = placeholder
        }
        // Lets a touch give this control focus.
        isFocusableInTouchMode = true
    }

    override fun setParent(parent: ControlInterface?) {
        this.parentControl = parent
    }

    override lateinit var instance: JSONInterface
    override var uiSchema: JSONInterface? = null
    override lateinit var renderer: RendererInterface
    override lateinit var validationErrors: Map<String,Array<String>>
    override lateinit var scope: String
    override var instanceIndex: String? = null
    override var value: Any? = null

    override fun setData(
        parent: ControlInterface?,
        instanceIndex: String?,
        scope: String,
        instance: JSONInterface,
        uiSchema: JSONInterface,
        renderer: RendererInterface,
        validationErrors: Map<String, Array<String>>
    ) {
        super<ControlInterface>.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
        // Takes the instance value at the path, or else the UI schema default; a non-string value
        // yields null.
        val value = getValue<String>(instancePath, scope, instance, uiSchema)
        // A stored string must match the pattern to be read; null, absent or unreadable
        // leaves the text empty so the hint shows.
        val date = value?.let {
            try {
                formatter.parse(it)
            } catch (e: ParseException) {
                null
            }
        }
        // When nothing is readable, the calendar and text are left untouched, so on a repeat call
        // the previous time stays shown.
        date?.let {
            this.calendar.time = date
            dateText.setText(this.formatter.format(this.calendar.time))
        }
        // Each setData call replaces the listener, so the callback captures the latest renderer
        // and scope.
        this.view.setOnClickListener(object: OnClickListener {
            override fun onClick(v: View?) {
                // Taps on a disabled control open nothing.
                if (!isEnabled) return
                // If the renderer has no main fragment or fragment manager, nothing is shown.
                renderer.mainFragment?.fragmentManager?.let {
                    this@TimeSelector.timePickerDialogFragment?.let { d ->
                        d.show(it, d::class.simpleName)
                    } ?: run {
                        // Builds a picker whose callback writes back into this control and shows
                        // it tagged with its class name.
                        TimePickerFragment(object: TimePickerFragment.Callback {
                            override fun onTimeSet(hourOfDay: Int, minute: Int) {
                                // Seconds are fixed to ":00" by the pattern. For example, picking
                                // 9 and 5 in a +01:00 zone gives "09:05:00+01:00".
                                this@TimeSelector.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                this@TimeSelector.calendar.set(Calendar.MINUTE, minute)
                                this@TimeSelector.dateText.setText(this@TimeSelector.formatter.format(this@TimeSelector.calendar.time))
                                // The payload is the displayed text itself, so the stored value
                                // matches what the user sees.
                                renderer.triggerEvent(
                                    RendererEventType.Update,
                                    RendererEventData(
                                        scope,
                                        this@TimeSelector.instancePath,
                                        JSON(this@TimeSelector.dateText.text)
                                    ),
                                    this@TimeSelector
                                )
                            }

                            override fun onShow() {
                                onPopupWindowsFocusChangedCallback?.invoke(true)
                            }

                            override fun onDismiss() {
                                onPopupWindowsFocusChangedCallback?.invoke(false)
                            }
                        }).show(it, TimePickerFragment::class.simpleName)
                    }
                }
            }
        })
    }
}
