/*
 * A switch control that binds a boolean at its instance path. setData loads the instance value or
 * the schema default into isChecked, then reports each toggle to the renderer as an Update event
 * carrying the new boolean. Path and pointer logic come from the default implementations in
 * ControlInterface. Inside a RelativeLayout, the switch pins itself to the end of the row.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.R
import androidx.appcompat.widget.SwitchCompat
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.rawValue
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface

open class Checkbox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.switchStyle
) : SwitchCompat(context, attrs, defStyleAttr), ControlInterface {

    override lateinit var renderer: RendererInterface

    override var instanceIndex: String? = null
    override var parentControl: ControlInterface? = null
    override val instancePath: String
        get() = super<ControlInterface>.instancePath
    override val instancePointer: AbsoluteJSONPointer
        get() = super<ControlInterface>.instancePointer

    override fun refreshIndexes() {
        super<ControlInterface>.refreshIndexes()
    }

    override fun setParent(parent: ControlInterface?) {
       this.parentControl=parent
    }



    override lateinit var validationErrors: Map<String, Array<String>>
    override lateinit var instance: JSONInterface
    override lateinit var scope: String
    override var uiSchema: JSONInterface? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if(getParent() is RelativeLayout) {
            // The cast holds because a RelativeLayout parent gives its children
            // RelativeLayout.LayoutParams; reassigning layoutParams below applies the added rules.
            val params = this.layoutParams as RelativeLayout.LayoutParams

            // Placed at the end of the row, centred vertically.
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            params.addRule(RelativeLayout.CENTER_VERTICAL)

            layoutParams = params
        }
    }

    override var value: Any? = null
    override var isRefreshable: Boolean = true

    init {

        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Lets requestFocus take effect in touch mode, which DefaultRenderer.finishDisplay relies
        // on when it restores cachedFocus to this control's scope.
        isFocusableInTouchMode = true

    }

    override fun  setData(
        parent: ControlInterface?,
        instanceIndex: String?,
        scope: String,
        instance: JSONInterface,
        uiSchema: JSONInterface,
        renderer: RendererInterface,
        validationErrors: Map<String, Array<String>>
    ) {

        super<ControlInterface>.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)

        val instanceValue = instance.navigate(AbsoluteJSONPointer(instancePath))?.rawValue
        val defaultValue = uiSchema.obj?.get(UISchema.Keys.Default.key)?.rawValue


        // The instance value wins whenever it is present, even if it is not a Boolean. For
        // example, an instance string "yes" gives null here, the default is ignored, and isChecked
        // keeps its current state. The default is tried only when there is no instance value.
        val value = if (instanceValue != null) instanceValue as? Boolean else (if (defaultValue != null) defaultValue as? Boolean else null)

        if (value != null) {
            isChecked = value
        }

        // This listener is registered after isChecked is set, so loading the stored value does not
        // send an Update through it. The event's value wraps the new state in JSON.
        setOnCheckedChangeListener { _, isChecked ->
            val eventData = RendererEventData(scope, instancePath, JSON(isChecked))
            renderer.triggerEvent(RendererEventType.Update, eventData, this)
        }


    }

}
