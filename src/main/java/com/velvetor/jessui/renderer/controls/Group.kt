/*
 * Layout control whose setData ignores every argument, so binding it to data changes nothing; it
 * only keeps its own value and refresh flag on top of the JessUiLayout behaviour.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.renderer.RendererInterface

class Group : JessUiLayout, ControlInterface {

    override var value: Any? = null
    override var isRefreshable: Boolean = true

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    override fun setData(
        parent: ControlInterface?,
        instanceIndex: String?,
        scope: String,
        instance: JSONInterface,
        uiSchema: JSONInterface,
        renderer: RendererInterface,
        validationErrors: Map<String, Array<String>>
    ) {}
}
