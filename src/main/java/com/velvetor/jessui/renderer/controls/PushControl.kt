/*
 * A clickable LinearLayout control that, when tapped, asks the renderer to raise a Push event for
 * its scope. setData stores the control's data through ControlInterface's default implementation
 * and tags the view with the scope. onClick then builds the event's instance path from
 * instancePath plus the last segment of the scope.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface

class PushControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): LinearLayout(context, attrs, defStyleAttr), ControlInterface, View.OnClickListener {
    override var parentControl: ControlInterface? = null

    override var instanceIndex: String? = null
    override lateinit var scope: String
    override lateinit var instance: JSONInterface
    override lateinit var renderer: RendererInterface
    override var uiSchema: JSONInterface? = null
    override lateinit var validationErrors: Map<String, Array<String>>
    override var value: Any? = null

    override var isRefreshable: Boolean = true

    override fun setData(parent: ControlInterface?, instanceIndex: String?, scope:String, instance: JSONInterface,
                         uiSchema: JSONInterface, renderer: RendererInterface, validationErrors: Map<String, Array<String>>) {
        super<ControlInterface>.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
        // Tagging with scope lets this view be looked up by findViewWithTag(scope) elsewhere in
        // the view hierarchy.
        setTag(scope)
    }

    init {
        this.setOnClickListener(this)
        // With focusable-in-touch-mode set, the framework lets the tap that gives this view focus
        // only take focus, without also calling onClick.
        this.isFocusableInTouchMode = true
    }

    /**
     * Triggers a Push event on the scope's last path segment
     */
    override fun onClick(v: View?) {
        if (isDisabled)
            return
        // scope and renderer are lateinit and would throw if read before being assigned, so
        // nothing is sent while uiSchema is still null.
        if (uiSchema != null) {
            // Example: if the stripped scope is "a/b/c", stripKey is "c" and "/c" is appended to
            // instancePath; a trailing slash gives an empty last segment, and nothing is appended.
            val stripKey = AbsoluteJSONPointer.stripJsonSchemaKeywords(scope).split("/").last()
            val stripKeyParam =  if (stripKey.isNotEmpty()) "/$stripKey" else ""

            val rendererEventData = RendererEventData(
                scope = scope,
                instancePath = "${instancePath}$stripKeyParam"
            )
            renderer.triggerEvent(RendererEventType.Push, rendererEventData, this)
        }
    }

    private var isDisabled: Boolean = false
}
