package com.velvetor.jessui.renderer

import java.util.Arrays
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.utils.Utils
import com.velvetor.jessui.JessUiFragment
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.controls.ControlContainer
import com.velvetor.jessui.renderer.controls.ControlContainerInterface
import com.velvetor.jessui.renderer.controls.ControlFactory
import com.velvetor.jessui.renderer.controls.ControlInterface
import com.velvetor.jessui.renderer.controls.Group
import com.velvetor.jessui.renderer.controls.GroupsContainer
import com.velvetor.jessui.renderer.controls.GroupsContainerInterface
import com.velvetor.jessui.renderer.controls.HLayout
import com.velvetor.jessui.renderer.controls.JessUiLayout
import com.velvetor.jessui.renderer.controls.PushControl
import com.velvetor.jessui.renderer.controls.Text
import com.velvetor.jessui.renderer.controls.VLayout
import com.velvetor.jessui.utils.Generic
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/**
 * True only when both maps hold the same keys and each pair of arrays is equal element by element,
 * in order.
 */
internal fun Map<String,Array<String>>.compareValidationErrorMap(validationErrors: Map<String,Array<String>>):Boolean{
    if (this.size != validationErrors.size){
        return false
    }
    for (entry in this) {
        val key = entry.key
        // With equal sizes, finding every key of this map in the other means both key sets match.
        if (validationErrors.get(key) == null) {
            return false
        }
        val ownErrors: Array<String> = entry.value
        val otherErrors: Array<String>? = validationErrors.get(key)
        if (!Arrays.equals(ownErrors, otherErrors)) {
            return false
        }
    }
    return true
}

class DefaultRenderer : RendererInterface {
    override var controlContainer: KClass<out ControlContainerInterface>? = null
    override var groupsContainer: KClass<out GroupsContainerInterface>? = null
    override var controlsMap: Map<UISchema.Controls, KClass<out ControlInterface>>? = null
    override var dialogAdapterRes: CustomDialogAdapterRes? = null

    override var mainFragment: JessUiFragment? = null
    override var delegate: RendererDelegateInterface? = null

    override var cachedFocus: String? = null
    override var cachedUISchema: JSONInterface? = null
    private var cachedValidationErrors: Map<String, Array<String>>? = null
    override var submitFlag = false

    override var pushControlStack = mutableListOf<ControlInterface>()
    override var hasAddButton: Boolean = false
    override var helpFocusData: HelpFocusData? = null

    /** The controlFactory will give access to the type of control we must use to populate the control container */
    private val controlFactory: ControlFactory = ControlFactory()

    /**
     * Returns a KClass of ControlInterface from a Java class object.
     */
    @Suppress("UNCHECKED_CAST")
    fun getKotlinClass(javaClass: Class<out ControlInterface>): KClass<ControlInterface> {
        return javaClass.kotlin as KClass<ControlInterface>
    }

    /**
     * Displays the user interface based on the given UI schema, instance data, validation errors, and completion handler.
     *
     * @param uiSchema A `JSONInterface` representing the user interface schema.
     * @param instance A `JSONInterface` representing the instance data.
     * @param validationErrors A `Map<String, Array<String>>` containing validation errors.
     * @param onCompleted A closure to be called when the display process is complete.
     */
    override fun display(uiSchema: JSONInterface, instance: JSONInterface, validationErrors: Map<String, Array<String>>, onCompleted: () -> Unit) {
        val uiSchemaJSON = uiSchema.obj
        if (uiSchemaJSON == null) {
            finishDisplay(onCompleted)
            return
        }
        val uiSchemaObject = uiSchemaJSON["uiSchema"]?.obj
        if (uiSchemaObject == null) {
            finishDisplay(onCompleted)
            return
        }
        val scope = uiSchemaObject[UISchema.Keys.Scope.key]?.string
        if (scope == null) {
            finishDisplay(onCompleted)
            return
        }
        val mainLayout =
            mainFragment?.mainLinearLayout?.findViewWithTag<LinearLayout>(scope)
        val areUISchemaSame =
            cachedUISchema?.let { Utils.deepEqual(it, uiSchema) } ?: false
        val areErrorsSame =
            cachedValidationErrors?.let { it.compareValidationErrorMap(validationErrors) } ?: false

        // A pending submit forces a full pass even when the schema and the errors both match the
        // cache. When nothing changed and no submit is pending, only the completion and the focus
        // restore run.
        if (areUISchemaSame && areErrorsSame && !submitFlag) {
            finishDisplay(onCompleted, mainLayout)
            return
        }
        // Log the current cached UI schema
        println("${this.javaClass.simpleName} cachedUISchema = $cachedUISchema")
        // Log the provided UI schema
        println("${this.javaClass.simpleName} uiSchema = $uiSchema")
        // The cache is updated before any view is built, so a repeat call with the same schema and
        // errors takes the early return above.
        cachedUISchema = uiSchema
        cachedValidationErrors = validationErrors

        if (mainLayout != null) {
            if (mainLayout is ControlInterface) {
                // Get container layout errors.
                val layoutErrors = getContainerLayoutErrors(mainLayout, validationErrors)
                // If there are no layout errors, update the layout.
                if (layoutErrors != null && layoutErrors.isEmpty()) {
                    val viewsToReplace = mutableMapOf<Int, View>()

                    // Content of group view.
                    val contentOfGroupView = getContentOfGroupView(JSON(uiSchemaObject))
                    // Control container interface array.
                    val controlContainerInterfaceArray = mainLayout.children.mapNotNull { it as? ControlInterface }.toList()

                    // Check if content of group view count is equal to control container interface array size.
                    if (contentOfGroupView.count() == controlContainerInterfaceArray.count()) {
                        // Loop through content of group view.
                        contentOfGroupView.forEachIndexed { index, json ->
                            // Get UISchema.
                            val innerUISchema = controlContainerInterfaceArray[index].uiSchema!!
                            if (!Utils.deepEqual(json, innerUISchema)) {
                                // Get the scope.
                                val innerUISchemaJSON = uiSchemaObject[UISchema.Keys.Scope.key]?.string ?: return
                                val control = mainLayout.getChildAt(index)

                                // Check if the control is refreshable.
                                val isRefreshable = (control as? ControlContainerInterface)?.isRefreshable ?: true
                                if (isRefreshable) {
                                    // Get control interface.
                                    val parentInterface = (control as ControlInterface).parentControl
                                    // Compute the instance index.
                                    val properties = uiSchemaObject["properties"]?.obj
                                    // The instance index is the position when the parent has a
                                    // "properties" object or an "items" array. Otherwise it is the
                                    // last segment of the child's scope, so "#/properties/name"
                                    // gives "name".
                                    val innerInstanceIndex =
                                        if (properties == null) uiSchemaObject["items"]?.array?.let { index.toString() }
                                            ?: json.obj?.get("scope")?.string?.split("/")?.last()
                                        else index.toString()
                                    // Get the nested flag.
                                    val isNested =
                                        json.obj?.get(UISchema.Keys.Nested.key)?.boolean ?: false
                                    // Get the control.
                                    val viewContainer = getControlFor(
                                        parentInterface,
                                        innerInstanceIndex,
                                        innerUISchemaJSON,
                                        instance,
                                        json,
                                        isNested,
                                        validationErrors
                                    ) as View

                                    // Set controls to be replaced.
                                    viewsToReplace[index] = viewContainer
                                }
                            }
                        }

                        // 1. Replace different views.
                        viewsToReplace.forEach { (index, viewContainer) ->
                            Handler(Looper.getMainLooper()).post {
                                // Removing and then adding at the same index keeps the sibling
                                // order, so the positions used by the later posted runnables stay
                                // valid.
                                mainLayout.removeViewAt(index)
                                mainLayout.addView(viewContainer, index)
                            }
                        }

                        // 2. Loop through control container interface controls
                        runCatching {
                            // A child whose schema is not an object stops the whole loop through
                            // return@runCatching. A child without a scope is only skipped.
                            controlContainerInterfaceArray.forEachIndexed { index, it ->
                                // Get the UISchema.
                                val innerUISchema = it.uiSchema!!
                                // Get the UISchema interface; stop the loop when it is missing.
                                val innerUISchemaJSON = innerUISchema.obj ?: return@runCatching
                                // Get the scope.
                                val innerUISchemaScope = innerUISchemaJSON[UISchema.Keys.Scope.key]?.string
                                    ?: return@forEachIndexed
                                // Get the isNested.
                                val isNested = isNested(innerUISchemaJSON[UISchema.Keys.Nested.key]?.boolean ?: false, innerUISchemaJSON)
                                // Check if validation errors contain the inner UISchema scope, the control is in error or it is nested,
                                // or a submit is pending and the control is required (its container shows it missing).
                                if (validationErrors.containsKey(innerUISchemaScope) || (it as? ControlContainerInterface)?.isInError == true || isNested == true
                                    || submitFlag && (it as? ControlContainerInterface)?.isRequired == true) {
                                    // Check if the control is of type nested.
                                    if (isNested == true) {
                                        // If errors are empty return.
                                        if (validationErrors.isEmpty()) return@forEachIndexed

                                        // In other cases continue.
                                        val err = validationErrors.keys.all { key ->
                                            key.contains(innerUISchemaScope)
                                        }

                                        // If errors don't contains, return.
                                        if (!err) return@forEachIndexed
                                    }

                                    // Come here to create a new control.
                                    // Get parent interface.
                                    val parentInterface = it.parentControl
                                    // Compute the instance index.
                                    val properties = uiSchemaObject["properties"]?.obj
                                    // The same index rule as in the first loop applies here,
                                    // using the child's cached schema instead of the incoming one.
                                    val innerInstanceIndex =
                                        if (properties == null) uiSchemaObject["items"]?.array?.let { index.toString() }
                                            ?: innerUISchema.obj?.get("scope")?.string?.split("/")?.last()
                                        else index.toString()
                                    // Get the nested flag.
                                    val isNested =
                                        innerUISchema.obj?.get(UISchema.Keys.Nested.key)?.boolean ?: false
                                    // Get the control.
                                    val viewContainer = getControlFor(
                                        parentInterface,
                                        innerInstanceIndex,
                                        innerUISchemaScope,
                                        instance,
                                        innerUISchema,
                                        isNested,
                                        validationErrors
                                    ) as View

                                    // Remove old control and add new here to display the errors.
                                    Handler(Looper.getMainLooper()).post {
                                        // A nested child is rebuilt only when every error key
                                        // contains its scope string. Any other child is rebuilt
                                        // when its scope has an error or it is currently marked in
                                        // error, so stale error displays get cleared.
                                        mainLayout.removeViewAt(index)
                                        mainLayout.addView(viewContainer, index)
                                    }
                                }
                            }
                        }

                        // Posted after all replacement runnables, so the focus search in
                        // finishDisplay sees the new children.
                        Handler(Looper.getMainLooper()).post {
                            finishDisplay(onCompleted, mainLayout)
                        }
                    } else {
                        // Init layout.
                        initLayout(JSON(uiSchemaObject), scope, instance, validationErrors)

                        finishDisplay(onCompleted, mainLayout)
                    }
                } else {
                    // Shows the first message of the first error array, or an empty message when
                    // the list is null.
                    mainLayout.performContainerLayoutError(layoutErrors)
                    finishDisplay(onCompleted, mainLayout)
                }
            }
        } else {
            // Init layout.
            initLayout(JSON(uiSchemaObject), scope, instance, validationErrors)
            finishDisplay(onCompleted, mainLayout)
        }
    }

    /**
     * Initializes the layout by creating a new layout view and refreshing the main layout with the created view.
     * @param uiSchema The UISchema object for the layout view.
     * @param scope The scope for the layout view.
     * @param instance The instance object for the layout view.
     * @param errors The validation errors for the layout view.
     */
    private fun initLayout(uiSchema: JSON, scope: String, instance: JSONInterface, errors: Map<String, Array<String>>) {
        // Create the new layout view using the provided parameters.
        val viewContainer = createNewLayoutView(uiSchema, scope, instance, errors)
        // A null result, such as an unknown type or a detached fragment, leaves the current
        // content untouched.
        if (viewContainer != null) {
            // Get the layout errors for the new layout view.
            val layoutErrors = getContainerLayoutErrors(viewContainer, errors)
            // Refresh the main layout with the new layout view and layout errors.
            (viewContainer as? View)?.let { refreshMainLayout(it, layoutErrors) }
        }
    }

    /**
     * Creates a new layout view from the provided UISchema, scope, instance, and validation errors.
     * @param uiSchema The UISchema object for the layout view.
     * @param scope The scope for the layout view.
     * @param instance The instance object for the layout view.
     * @param errors The validation errors for the layout view.
     * @return The created layout view, or null if it couldn't be created.
     */
    private fun createNewLayoutView(
        uiSchema: JSON,
        scope: String,
        instance: JSONInterface,
        errors: Map<String, Array<String>>
    ): ControlInterface? {
        // Get the parent interface from the controlStack.
        val parentInterface = pushControlStack.lastOrNull()
        // Get the parent's instanceIndex.
        val instanceIndex = pushControlStack.lastOrNull()?.instanceIndex
        // Create a new layout view using the provided parameters.
        return getControlFor(parentInterface, instanceIndex, scope, instance, uiSchema, false, errors)
    }

    /**
     * Refreshes the main layout with the provided new view container and layout errors.
     * @param newViewContainer The new view container to add to the main layout.
     * @param layoutErrors The layout errors to display.
     */
    private fun refreshMainLayout(newViewContainer: View, layoutErrors: List<Array<String>>?) {
        // Nothing is shown when the fragment has no layout or no activity. runOnUiThread runs
        // immediately when already on the UI thread and posts otherwise.
        mainFragment?.let { fragment ->
            fragment.mainLinearLayout?.let { mainLayout ->
                fragment.activity?.runOnUiThread {
                    // Remove all existing views from the main layout.
                    if (mainLayout.childCount > 0) {
                        // The root is fully replaced, so any previous children and their state are
                        // discarded.
                        mainLayout.removeAllViews()
                    }
                    // Add the new view container to the main layout.
                    mainLayout.addView(newViewContainer)
                    // Errors are shown when the list is non-empty, or null for a non-layout root;
                    // the receiver itself ignores non-layouts.
                    if (newViewContainer is ControlInterface) {
                        // If there are layout errors to display...
                        if (layoutErrors == null || layoutErrors.isNotEmpty()) {
                            // Display the errors in the new view container.
                            newViewContainer.performContainerLayoutError(layoutErrors)
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the display process by calling the completion handler and updating the display with the cached focus, if any.
     * @param completionHandler The completion handler to call.
     * @param mainLayout The main layout, if it exists.
     */
    private fun finishDisplay(completionHandler: () -> Unit, mainLayout: LinearLayout? = null) {
        // Call the completion handler.
        completionHandler.invoke()
        // If there is a main layout and a cached focus, update the display with the cached focus.
        if (mainLayout != null) {
            // The completion handler has already run at this point. Focus is restored by matching
            // a direct child's scope against the cached focus, and the cache is cleared even when
            // no child matches.
            cachedFocus?.let { focus ->
                val viewContainers = mainLayout.children.mapNotNull { it as? ControlContainerInterface }
                for (viewContainer in viewContainers) {
                    if (viewContainer.scope == focus) {
                        Handler(Looper.getMainLooper()).post {
                            // Text resets its input type before focus is requested and a click is
                            // performed.
                            if (viewContainer.control is Text) {
                                (viewContainer.control as Text).resetInputType()
                            }
                            viewContainer.control?.requestFocus()
                            viewContainer.control?.performClick()
                        }
                    }
                }
                // Reset the cached focus.
                cachedFocus = null
            }
        }
    }

    /**
     * Retrieves the layout errors for a given container layout control.
     * @param layoutControl The container layout control.
     * @param validationErrors The dictionary of validation errors.
     * @return The layout errors whose scope matches the layout, or null if the control is not a layout.
     */
    private fun getContainerLayoutErrors(layoutControl: ControlInterface, validationErrors: Map<String, Array<String>>): List<Array<String>>? {
        // Non-layout controls report null, which callers treat differently from an empty list.
        layoutControl as? JessUiLayout ?: return null

        val errors = mutableListOf<Array<String>>()

        // Map keys are unique, so the result holds at most one array: the errors for the layout's
        // exact scope.
        validationErrors.forEach { (scope, error) ->
            if ((layoutControl.scope == scope)) {
                errors.add((error))
            }
        }

        return errors
    }

    /**
     * Shows the first layout error on the control, if it is a layout.
     * @param layoutErrors The layout errors to display.
     */
    private fun ControlInterface.performContainerLayoutError(layoutErrors: List<Array<String>>?) {
        val layout = this as? JessUiLayout ?: return
        // first() throws on an empty list or an empty inner array. The callers here pass either
        // null or a non-empty list.
        val message = layoutErrors?.first()?.first() ?: ""
        layout.performError(message)
    }

    /**
     * Sets the view for this renderer.
     * @param fragment The JessUiFragment instance to set.
     */
    override fun setView(fragment: JessUiFragment) {
        mainFragment = fragment
    }

    /**
     * Returns a boolean value indicating whether the UI component should be considered nested based on certain conditions.
     * @param interceptNested A boolean value indicating whether nested controls should be intercepted.
     * @param uiSchema A dictionary containing the UI schema for the component.
     * @return A boolean value indicating whether the UI component should be considered nested.
     */
    private fun isNested(interceptNested: Boolean, uiSchema: Map<String, JSONInterface>): Boolean {
        // Get the value of the nested key in the uiSchema, defaulting to true if it is missing.
        val isGivenByUISchema = uiSchema[UISchema.Keys.Nested.key]?.boolean ?: true

        // Check if there are any items, properties, or itemsType keys in the uiSchema.
        val items = uiSchema[UISchema.Keys.Items.key]?.array
        // Only array values count here, so a "properties" object does not count. Example: a schema
        // with nested true or no nested key and an items array gives true when interceptNested is
        // true. With no items, properties or itemsType arrays it is always false.
        val properties = uiSchema[UISchema.Keys.Properties.key]?.array
        val itemsType = uiSchema[UISchema.Keys.ItemsType.key]?.array

        // Return true if all of the conditions are met, otherwise return false.
        return interceptNested && isGivenByUISchema && !(items == null && properties == null && itemsType == null)
    }

    /**
     * Returns the appropriate UI component for the given parameters.
     *
     * @param parent the parent control interface, if any
     * @param instanceIndex the instance index of the control, if any
     * @param scope the scope of the control
     * @param instance the instance of the control
     * @param uiSchema the UI schema of the control
     * @param interceptNested whether to intercept nested fields
     * @param validationErrors a map of field names to error messages
     * @return the appropriate UI component for the given parameters
     */
    override fun getControlFor(
        parent: ControlInterface?,
        instanceIndex: String?,
        scope: String,
        instance: JSONInterface,
        uiSchema: JSONInterface,
        interceptNested: Boolean,
        validationErrors: Map<String, Array<String>>
    ): ControlInterface? {

        // Get the JSON object of the UI schema
        val uiSchemaJSON = uiSchema.obj ?: return null

        // Get the type of the control from the UI schema
        val type = uiSchemaJSON[UISchema.Keys.Type.key]?.string ?: return null

        // Check if the control is required
        val isRequired = uiSchemaJSON[UISchema.Keys.Required.key]?.boolean ?: false

        // Get the scope of the control from the UI schema
        val uiSchemaJSONScope = uiSchemaJSON[UISchema.Keys.Scope.key]?.string ?: return null


        // Get the context from the main fragment
        val context = mainFragment?.context ?: return null

        // Check if the control should be nested
        if (isNested(interceptNested, uiSchemaJSON)) {
            // Create a new PushControl and set its data
            val control = PushControl(context)
            // The push control gets its data before being placed in the container, and the
            // container gets the same data afterwards.
            control.setData(parent, instanceIndex, uiSchemaJSONScope, instance, uiSchema, this, validationErrors)

            // Create a new ControlContainer and set its data
            val newControl = makeContainerLayout(context, uiSchemaJSON, controlContainer, false).apply {
                this.control = control
                setData(parent, instanceIndex, uiSchemaJSONScope, instance, uiSchema, this@DefaultRenderer, validationErrors)
            }
            return newControl

        } else {
            // Create the appropriate UI component based on the type of the control
            return when (type) {
                // A vertical layout is wrapped in a groups container, while a horizontal layout is
                // returned bare.
                UISchema.Types.VLayout.name -> {
                    // Create a new VLayout and set its data
                    val control = VLayout(context)
                    control.setData(parent, instanceIndex, uiSchemaJSONScope, instance, uiSchema, this, validationErrors)

                    // Create a new GroupsContainer and set its group
                    val newControl = makeGroupsContainerLayout(context, uiSchemaJSON, groupsContainer).apply {
                        group = control
                    }
                    newControl
                }
                UISchema.Types.HLayout.name -> {
                    // Create a new HLayout and set its data
                    val control = HLayout(context)
                    control.setData(parent, instanceIndex, uiSchemaJSONScope, instance, uiSchema, this, validationErrors)
                    control
                }
                UISchema.Types.Control.name -> {
                    // Get the type of the control from the UI schema
                    val controlType = uiSchemaJSON[UISchema.Keys.Control.key]?.string ?: return null

                    // Create the appropriate control using the ControlFactory
                    val control = controlFactory.getControl(context, parent, instanceIndex, UISchema.Controls.valueOf(controlType), instance, uiSchemaJSON, controlsMap, uiSchemaJSONScope, uiSchema,  this, validationErrors)

                    // Create a new ControlContainer and set its data
                    val newControl = makeContainerLayout(context, uiSchemaJSON, controlContainer,
                    isInline = UISchema.Controls.valueOf(controlType) == UISchema.Controls.Checkbox)
                    // Checkboxes use an inline container and turn off the container's expandable
                    // touch.
                    if (UISchema.Controls.valueOf(controlType) == UISchema.Controls.Checkbox) {
                        newControl.isExpandableTouch = false
                    }
                    newControl.control = control as? View
                    newControl.isRequired = isRequired
                    newControl.setData(parent, instanceIndex, uiSchemaJSONScope, instance, uiSchema, this, validationErrors)
                    newControl
                }
                // A Group is returned without data or scope.
                UISchema.Types.Group.name -> {
                    // Create a new Group
                    Group(context)
                }
                else -> null
            }
        }
    }

    /**
     * Triggers an event with the given parameters.
     *
     * @param eventType the type of the event
     * @param eventData the data associated with the event
     * @param control the control that triggered the event
     */
    override fun triggerEvent(eventType: RendererEventType, eventData: RendererEventData, control: ControlInterface) {

        // Check if the event is a submit event
        if (eventType == RendererEventType.Submit) {
            // Set the submitFlag to true
            submitFlag = true
        }

        // If the scope of the event data matches the cached focus, reset the cached focus
        cachedFocus?.let { focus ->
            if (focus == eventData.scope) {
                // An event from the focused scope drops the cached focus, so finishDisplay will
                // not steal focus back.
                cachedFocus = null
            }
        }

        // Trigger the event on the delegate
        delegate?.onChangeInterface(this, control, listOf(eventData).toTypedArray(), eventType)
    }

    /**
     * Returns an array of JSONInterfaces that represent the content of a group layout element.
     *
     * @param uiSchema The JSON interface object that represents the UI schema.
     * @return An array of `JSONInterface` objects that represent the content of a group layout element.
     */
    private fun getContentOfGroupView(uiSchema: JSONInterface): Array<JSONInterface> {
        val uiSchemaJSON = uiSchema.obj ?: return emptyArray()

        val type = uiSchemaJSON[UISchema.Keys.Type.key]?.string ?: return emptyArray()
        if (type == UISchema.Types.HLayout.name || type == UISchema.Types.VLayout.name) {
            // An items array takes precedence over a properties array. Types other than HLayout
            // and VLayout have no group content and give an empty array.
            uiSchemaJSON[UISchema.Keys.Items.key]?.array?.let { return it }
            uiSchemaJSON[UISchema.Keys.Properties.key]?.array?.let { return it }
        }

        return emptyArray()
    }

    /**
     * Creates a new `GroupsContainerInterface` object based on the provided `Context`, `Map<String, JSONInterface>` uiSchema, and optionally a `KClass<out GroupsContainerInterface>` used to construct a custom `GroupsContainerInterface`.
     *
     * @param context The `Context` object used to create the `GroupsContainerInterface`.
     * @param uiSchema The `Map<String, JSONInterface>` object used to configure the `GroupsContainerInterface`.
     * @param groupsContainerCustom Optional `KClass<out GroupsContainerInterface>` used to construct a custom `GroupsContainerInterface`.
     * @return A `GroupsContainerInterface` created based on the input parameters.
     */
    private fun makeGroupsContainerLayout(context: Context, uiSchema: Map<String, JSONInterface>, groupsContainerCustom: KClass<out GroupsContainerInterface>?): GroupsContainerInterface {
        // A custom class's primary constructor must take the Context first. Any other parameters
        // must be optional, because callBy supplies only the first one.
        val control: GroupsContainerInterface = groupsContainerCustom?.primaryConstructor
            ?.let { primaryConstructor ->
                primaryConstructor.callBy(mapOf(primaryConstructor.parameters[0] to context))
            }
            ?: GroupsContainer(context)

        val itemsObject = uiSchema[UISchema.Keys.Items.key]

        // The description is applied only when the schema has an items array.
        if (itemsObject != null && itemsObject.array != null) {
            uiSchema[UISchema.Keys.Description.key]?.string?.let {
                control.description =
                    it
            }
        }

        return control
    }

    /**
     * Returns a `ControlContainerInterface` instance based on the specified parameters.
     * @param context The `Context` to use for UI creation.
     * @param uiSchema The UISchema dictionary to use for configuring the container.
     * @param controlContainerCustom An optional custom `ControlContainerInterface` class to use.
     * @param isInline Whether the container is displayed inline.
     * @return A `ControlContainerInterface` instance configured according to the specified parameters.
     */
    private fun makeContainerLayout(context: Context, uiSchema: Map<String, JSONInterface>, controlContainerCustom: KClass<out ControlContainerInterface>?, isInline: Boolean): ControlContainerInterface {
        // Create a separator line to display at the bottom of the container.
        val separator = View(context).apply {
            // A 1dp full-width line pinned to the bottom of the container.
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Generic.dpToPx(context, 1).roundToInt()
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            // Set the background color of the separator to grey.
            setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    android.R.color.darker_gray
                )
            )
        }

        // Create a new `ControlContainerInterface` instance using the specified custom class, if provided.
        val control = controlContainerCustom?.primaryConstructor
            ?.let { clazz ->
                clazz.callBy(mapOf(clazz.parameters[0] to context, clazz.parameters[1] to isInline))
            }
            ?: ControlContainer(context, isInline, separator)

        // Configure the container with the UISchema dictionary, if provided.
        uiSchema[UISchema.Keys.Label.key]?.string?.let { control.title = it }
        uiSchema[UISchema.Keys.Description.key]?.string?.let { control.description = it }

        return control
    }

    /**
     * Clears the cached UI schema and validation errors.
     */
    fun clearCache() {
        // After clearing, the next display call never takes the unchanged-data early return.
        cachedUISchema = null
        cachedValidationErrors = null
    }

    data class CustomDialogAdapterRes(
        val itemLayout: Int,
        val dropDownLayout: Int,
    )
}
