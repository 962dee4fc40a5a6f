/*
 * Shared contract for rendered form controls. Each control holds its value, errors, data instance,
 * UI schema, scope and a link to its parent control. `ControlFactory` fills these through
 * `setData` right after building a control. `instancePath` walks the parent chain to turn these
 * into a slash path into the data instance, and `refreshIndexes` renumbers the children of
 * list-like containers.
 */
package com.velvetor.jessui.renderer.controls

import android.view.ViewGroup
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.RendererInterface

interface ControlInterface {

    var value: Any?
    var validationErrors: Map<String, Array<String>>
    var isRefreshable: Boolean
    var instance: JSONInterface
    var instanceIndex: String?
    var uiSchema: JSONInterface?
    var scope: String
    var renderer: RendererInterface

    var parentControl: ControlInterface?

    val instancePath: String
        get() {
            // Only the last segment of the scope, once stripped, is kept; for example
            // "/address/street" splits into "", "address" and "street", giving "/street". An empty
            // last segment gives "".
            val scope = AbsoluteJSONPointer.stripJsonSchemaKeywords(scope)
                    .split("/")
                    .last()
                    .let {
                        if (it.isNotEmpty()) "/$it" else ""
                    }

            if (parentControl != null) {
                // A `PushControl` adds no segment of its own and shares its parent's path.
                if (this is PushControl) return parentControl!!.instancePath
                // A set index takes the place of the scope segment: parent "/items" with index "2"
                // gives "/items/2", and an empty index gives the parent path.
                if (this.instanceIndex != null) {
                    return if (this.instanceIndex!!.isEmpty()) parentControl!!.instancePath.replace("//", "/")
                    else "${parentControl!!.instancePath}/${this.instanceIndex}".replace("//", "/")
                }
                // `scope` already starts with "/", so parent "/address" and "/street" first join
                // as "/address//street", and `replace` collapses that to "/address/street".
                return if (scope.isEmpty()) parentControl!!.instancePath.replace("//", "/")
                else "${parentControl!!.instancePath}/$scope".replace("//", "/")

            } else {
                return scope.replace("//", "/")
            }
        }

    /**
     * A new pointer is built on each read, so it always follows the current parent, index and
     * scope.
     */
    val instancePointer: AbsoluteJSONPointer
        get() {
            return AbsoluteJSONPointer(instancePath)
        }

    fun setParent(parent: ControlInterface?) {
        parentControl = parent
    }
    fun setData(
            parent: ControlInterface?,
            instanceIndex: String?,
            scope: String,
            instance: JSONInterface,
            uiSchema: JSONInterface,
            renderer: RendererInterface,
            validationErrors: Map<String, Array<String>>
    ) {
        this.setParent(parent)
        this.instanceIndex = instanceIndex
        this.scope = scope
        this.instance = instance
        this.uiSchema = uiSchema
        this.renderer = renderer
        this.validationErrors = validationErrors
    }

    fun refreshIndexes() {
        // Controls whose UI schema has properties keep their children's indexes, and so do
        // controls that are not view groups.
        if (uiSchema?.obj?.get(UISchema.Keys.Properties.key) != null) return
        if (!(this is ViewGroup)) return

        // Indexes follow view position and count every child, controls or not; after the middle
        // one of three control children is removed, the remaining two become "0" and "1".
        for (i in 0 until childCount) {
            if (getChildAt(i) is ControlInterface) {
                (getChildAt(i) as ControlInterface).instanceIndex = i.toString()
            }
        }
    }

}
