/*
 * Base view for date controls. It is a RelativeLayout implementing ControlInterface that keeps the
 * control state the renderer works with, plus one Calendar that subclasses use as the working
 * date.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.R
import com.velvetor.jessui.renderer.RendererInterface
import java.util.Calendar

/**
 * Base container for date controls.
 */
open class DateTimeContainer @JvmOverloads constructor(context: Context,
                             customLayout: Int = R.layout.jessui_date_picker_layout,
                             textId: Int = R.id.date,
                             attrs: AttributeSet? = null,
                             defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr), ControlInterface {

    override var instanceIndex: String? = null
    override var parentControl: ControlInterface? = null
    override var value: Any? = null
    override var isRefreshable: Boolean = true
    /**
     * scope, renderer, instance and validationErrors are lateinit, so reading any of them before
     * it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var scope: String
    override lateinit var renderer: RendererInterface
    override var uiSchema: JSONInterface? = null
    override lateinit var instance: JSONInterface
    override lateinit var validationErrors: Map<String, Array<String>>
    /**
     * One Calendar per control, created at the current moment with the default time zone and
     * locale.
     */
    internal val calendar: Calendar = Calendar.getInstance()
    private var onPopupWindowsFocusChangedCallback: ((Boolean) -> Unit)? = null

    init {
        // Lets the view take focus on touch, not only through key navigation.
        isFocusableInTouchMode = true
    }

    /**
     * Stores the callback in this class's private field, replacing any earlier one.
     */
    fun setOnPopupWindowsFocusChanged(callback: (Boolean) -> Unit) {
        this.onPopupWindowsFocusChangedCallback = callback
    }
}
