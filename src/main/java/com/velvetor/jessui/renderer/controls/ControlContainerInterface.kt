/*
 * Adds a label, description, wrapped view and error flags to the control contract, and passes
 * setData on unchanged, so implementers such as ControlContainer can reach it through super.
 */
package com.velvetor.jessui.renderer.controls

import android.view.View
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.renderer.RendererInterface

/**
 * Useful interface for simulate the inheritance between
 * the class [ControlContainer] and another class.
 */
interface ControlContainerInterface : ControlInterface {

    var title: String?
    var description: String?
    var control: View?
    var isExpandableTouch: Boolean
    /**
     * ControlContainer sets this to true when it shows an error and to false when it clears one.
     */
    var isInError: Boolean
    var isRequired: Boolean?

    override fun setData(parent: ControlInterface?, instanceIndex: String?, scope: String, instance: JSONInterface, uiSchema: JSONInterface, renderer: RendererInterface, validationErrors: Map<String, Array<String>>) {
        // Leaves all binding to the ControlInterface default.
        super.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
    }
}
