/*
 * Defines what a renderer exposes: the container and control classes it builds, state cached
 * between display calls, and the operations that draw a UI schema, report events and build single
 * controls. In DefaultRenderer, display compares against cachedUISchema to rebuild only what
 * changed, and triggerEvent sets submitFlag on Submit before forwarding to the delegate.
 */
package com.velvetor.jessui.renderer

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.JessUiFragment
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.controls.ControlContainerInterface
import com.velvetor.jessui.renderer.controls.ControlInterface
import com.velvetor.jessui.renderer.controls.GroupsContainerInterface
import kotlin.reflect.KClass

interface RendererInterface {
    var cachedUISchema : JSONInterface?
    var cachedFocus : String?
    var submitFlag: Boolean
    var hasAddButton: Boolean
    var controlsMap: Map<UISchema.Controls,KClass<out ControlInterface> >?
    var dialogAdapterRes:DefaultRenderer.CustomDialogAdapterRes?
    var delegate: RendererDelegateInterface?
    var pushControlStack: MutableList<ControlInterface>
    var groupsContainer: KClass<out GroupsContainerInterface>?
    var controlContainer : KClass<out ControlContainerInterface>?
    var helpFocusData: HelpFocusData?
    var mainFragment: JessUiFragment?

    fun setView(fragment : JessUiFragment)

    fun display(uiSchema: JSONInterface, instance: JSONInterface, validationErrors: Map<String, Array<String>>, onCompleted: ()->Unit)

    fun triggerEvent(eventType: RendererEventType, eventData: RendererEventData, control: ControlInterface)

    /**
     * These defaults also apply to calls made through implementations. With interceptNested true,
     * a schema that has items, properties or itemsType can become a push control; DefaultRenderer
     * passes false when it builds the root layout.
     */
    fun getControlFor(
        parent: ControlInterface?,
        instanceIndex: String? = null,
        scope: String,
        instance: JSONInterface,
        uiSchema: JSONInterface,
        interceptNested: Boolean = true,
        validationErrors: Map<String, Array<String>>
    ): ControlInterface?

}
