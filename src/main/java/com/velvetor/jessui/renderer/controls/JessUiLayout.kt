/*
 * Builds a horizontal or vertical layout control from a UI schema object and manages the items a
 * user can add to it. setData reads the schema, asks the renderer for one child control per
 * "items" or "properties" entry, and wires the main fragment's floating button to
 * plusButtonPressed when "itemsType" is present. plusButtonPressed either adds an item type
 * directly or offers a choice in a dialog, then appends a container with a minus button and opens
 * its picker. requestChildFocus auto-clicks picker controls as focus moves, using
 * renderer.helpFocusData, prevFocused and onRemovedElement as state carried between focus events.
 * setData must run before any focus event, because renderer and scope are lateinit.
 */
package com.velvetor.jessui.renderer.controls

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.R
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.HelpFocusData
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.utils.Generic

@SuppressLint("ViewConstructor")
open class JessUiLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), ControlInterface {

    override var instanceIndex: String? = null
    override var parentControl: ControlInterface? = null
    override lateinit var scope: String
    override var value: Any? = null
        set(value) {
            field = value
        }
    override lateinit var renderer: RendererInterface
    override lateinit var instance: JSONInterface
    override var uiSchema: JSONInterface? = null
    override lateinit var validationErrors: Map<String, Array<String>>
    override var isRefreshable: Boolean = true

    /**
     * Last view that got focus while this layout was the root of the top fragment; it decides
     * whether the next focused picker is auto-clicked.
     */
    private var prevFocused: View? = null
    /**
     * True only while removeViewAt runs, so focus moves caused by the removal do not open pickers.
     */
    private var onRemovedElement: Boolean = false

    override fun requestChildFocus(child: View, focused: View?) {
        super.requestChildFocus(child, focused)

        val fragLastChild = renderer.mainFragment?.getChildFragmentManager()?.fragments?.last()
        val prevFragCount = renderer.mainFragment?.childFragmentManager?.fragments?.size ?: 0
        // True when an earlier helpFocusData exists, the last fragment changed, the fragment count
        // fell below the stored index, and the stored focusable is not an edit text. For example,
        // a stored index of 3 with 2 fragments now makes this true, and the focus event is
        // ignored.
        var lastInsertedNotVisible = fragLastChild != renderer.helpFocusData?.fragment &&
                prevFragCount < (renderer.helpFocusData?.indexOfFragment ?: 0) &&
                (renderer.helpFocusData?.lastElementFocusable as? ControlContainer)?.control !is EditTextControl &&
                renderer.helpFocusData != null
        // Stored before the check so the next focus event compares against this one.
        renderer.helpFocusData = HelpFocusData(prevFragCount, fragLastChild, child)
        // Only the layout that is the root scope of the top fragment reacts to focus.
        if(scope == renderer.mainFragment?.getLastFragment()?.rootScope && !lastInsertedNotVisible) {
            renderer.cachedFocus = (child as? ControlContainerInterface)?.scope

            when(focused) {
                is Selector, is Checkbox, is DateTimeContainer, is TimeSelector -> {
                    triggerFocusedClick(focused)
                }
                is EditTextControl -> {
                    // A Text that asked for TYPE_NULL passes it once to the newly focused edit
                    // text, then its flag is cleared.
                    if(prevFocused != null && prevFocused is Text) {
                        if((prevFocused as Text).isInRequestInputTypeNull) {
                            focused.inputType = InputType.TYPE_NULL
                            (prevFocused as Text).isInRequestInputTypeNull = false
                        }
                    }
                }
                is ControlContainer -> {
                    // A container is clicked only when it wraps a PushControl.
                    if(focused.control is PushControl) {
                        triggerFocusedClick(focused)
                    }
                }
            }

            // Updated only inside this branch, so focus changes in other fragments do not affect
            // it.
            prevFocused = focused
        }
    }

    /**
     * Clicks when the previous focus was not an edit text and no removal is in progress. It also
     * clicks when the previous edit text still holds its initial text and the new view is not a
     * Selector, even during a removal.
     */
    private fun triggerFocusedClick(focused: View)  {
        if(prevFocused !is EditTextControl && !onRemovedElement) {
            focused.performClick()
        } else if(prevFocused is EditTextControl && focused !is Selector && "${(prevFocused as EditTextControl).text}" == (prevFocused as EditTextControl).initialValue) {
            focused.performClick()
        }
    }

    override fun removeViewAt(index: Int) {
        onRemovedElement = true
        super.removeViewAt(index)
        onRemovedElement = false
    }

    override fun setData(parent: ControlInterface?, instanceIndex: String?, scope: String, instance: JSONInterface, uiSchema: JSONInterface, renderer: RendererInterface, validationErrors: Map<String, Array<String>>) {
        super.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
        // Children are later matched against their scope through findViewWithTag in
        // getItemsExcludedInLayout.
        tag = scope

        uiSchema.obj?.run {
            // A schema without a type or scope returns early and builds no children. The schema's
            // own scope shadows the parameter from here on.
            val type = get(UISchema.Keys.Type.key)?.string ?: return
            val scope = get(UISchema.Keys.Scope.key)?.string ?: return
            if(type == UISchema.Types.HLayout.name || type == UISchema.Types.VLayout.name) {
                get(UISchema.Keys.ItemsType.key)?.array?.let { itemsType ->
                    renderer.mainFragment?.let { mainF ->
                        mainF.setFloatingButtonVisibility(View.VISIBLE)
                        // Each press sets hasAddButton before offering new items;
                        // onDetachedFromWindow resets it.
                        mainF.setAddItemsClickListener(View.OnClickListener {
                            renderer.hasAddButton = true
                            plusButtonPressed(itemsType)
                        })
                    }
                }
                get(UISchema.Keys.Items.key)?.array?.let { items ->
                    items.forEachIndexed { index, item ->
                        renderer.getControlFor(this@JessUiLayout, "$index", scope, instance, item, validationErrors = validationErrors)?.let { control ->
                            addView(control as View)
                        }
                    }
                }
                get(UISchema.Keys.Properties.key)?.array?.let { properties ->
                    properties.forEach { property ->
                        val currentScope = property.obj?.get("scope")?.string?.split("/")?.last()?.replace("//", "/") ?: ""
                        // The last path segment becomes the instance index, so a scope ending in
                        // "/name" gives "name". Items above use their position, such as "0" and
                        // "1", instead.
                        renderer.getControlFor(this@JessUiLayout, currentScope, scope, instance, property, validationErrors = validationErrors)?.let { control ->
                            addView(control as View)
                        }
                    }
                }
            }
        }
    }

    internal fun plusButtonPressed(arrayItems: Array<JSONInterface>) {
        val uiSchema = uiSchema?.obj ?: return
        val itemsTypeArray = uiSchema[UISchema.Keys.ItemsType.key]?.array
        val prevUniques = uiSchema[UISchema.Keys.UniqueItems.key]?.boolean ?: false
        // With uniqueItems, candidates whose scope already has a view in this layout are dropped
        // from the choice.
        val items = if(prevUniques) getItemsExcludedInLayout<View>(arrayItems) else arrayItems

        // The enum dropdown path needs uniqueItems, an itemsType array and a non-empty enum on its
        // first entry.
        val isDropdownItemsTypeElement = prevUniques && itemsTypeArray != null && itemsTypeArray.first().obj?.get(UISchema.Keys.Enum.key)?.array?.isNotEmpty() == true

        fun addItem(jsonInterface: JSONInterface, labelsAndValue: Map<String, String>? = null) {
            val scope = jsonInterface.obj?.get("scope")?.string ?: return
            val isPropertiesLayout = uiSchema[UISchema.Keys.Properties.key] != null

            val usedSrc = scope.split("/").last()
            // For a layout without properties, the index is the current child count, so a third
            // item gets "2".
            val instanceIndex = if(isPropertiesLayout) usedSrc else childCount.toString()
            val control = renderer.getControlFor(this@JessUiLayout, instanceIndex, scope, instance, jsonInterface, true, validationErrors)
            // Only a ControlContainer that receives a minus button is added; any other control is
            // discarded.
            if(control is ControlContainer) {
                val minusButton = Generic.addMinusButton(renderer, control)
                if (minusButton != null) {
                    // Removes the new item when its picker closes with nothing chosen.
                    val performMinusButtonClick: (Boolean, isEmpty: Boolean) -> Unit = { isShowing: Boolean, isEmpty: Boolean ->
                        if (!isShowing && isEmpty) {
                            minusButton.performClick()
                        }
                    }
                    // Deferred so the picker opens after the container has been added and
                    // attached.
                    control.post {
                        (control.control?.let { innerControl ->
                            // Input
                            (innerControl as? Text)?.run {
                                if (labelsAndValue != null) {
                                    // For an entry such as {"a" to "Alpha"}, value becomes "Alpha"
                                    // and the text call receives "a" and "Alpha".
                                    value = labelsAndValue.values.first()
                                    setTextWithTriggerEvent(
                                        labelsAndValue.keys.first(),
                                        labelsAndValue.values.first()
                                    )
                                }
                            } ?: (innerControl as? Selector)?.run {
                                // Dropdown
                                setOnPopupWindowsFocusChanged {
                                    // Position 0 counts as no selection.
                                    performMinusButtonClick(
                                        it,
                                        selectedItemPosition == 0
                                    )
                                }
                                // Opens the dropdown at once so the user picks a value for the new
                                // item.
                                performClick()
                            } ?: (innerControl as? DateTimeContainer)?.run {
                                // Date
                                setOnPopupWindowsFocusChanged {
                                    // The date counts as empty while value is null.
                                    performMinusButtonClick(
                                        it,
                                        value == null
                                    )
                                }
                                performClick()
                            } ?: (innerControl as? TimeSelector)?.run {
                                // Time: the picked time is only in the shown text, value stays null
                                setOnPopupWindowsFocusChanged {
                                    performMinusButtonClick(
                                        it,
                                        dateText.text.isEmpty()
                                    )
                                }
                                performClick()
                            } ?: Unit
                        })
                    }
                    addView(control)
                }
            }
        }

        when {
            // With no itemsType entry, or more than one, the user chooses from the labelled
            // candidates in a dialog.
            itemsTypeArray == null || itemsTypeArray.size != 1 -> {
                val adapter = createAdapter(getLabels(items).toList())
                // Filtered exactly like getLabels so a dialog index selects the matching item.
                // With candidates A (labelled), B (unlabelled) and C (labelled), index 1 selects
                // C.
                val labelledItems = items.filter { it.obj?.get(UISchema.Keys.Label.key)?.string != null }
                showDialog(adapter) { _, index ->
                    val currentItem = labelledItems[index]
                    val currentScope = currentItem.obj?.get(UISchema.Keys.Scope.key)?.string
                    if(currentItem.obj != null && currentScope != null) addItem(currentItem)
                }
            }
            isDropdownItemsTypeElement -> {
                val enumAbsPointer = AbsoluteJSONPointer("/${UISchema.Keys.ItemsType.key}/0/${UISchema.Keys.Enum.key}")
                val enumNamesAbsPointer = AbsoluteJSONPointer("/${UISchema.Keys.ItemsType.key}/0/${UISchema.Keys.EnumNames.key}")

                // Enum values are read from the renderer's cached root schema, not from this
                // layout's schema; if they are missing, nothing is shown.
                val enums = renderer.cachedUISchema?.obj?.get("uiSchema")?.navigate(enumAbsPointer)?.array?.toList() ?: return
                // Each enumNames entry becomes a one-pair map from its "key" to its "value".
                val enumNames = renderer.cachedUISchema?.obj?.get("uiSchema")?.navigate(enumNamesAbsPointer)?.array?.map {
                    val key = it.obj?.get("key")?.string
                    val value = it.obj?.get("value")?.string
                    mapOf(key to value)
                }
                val labelsAndEnums = arrayListOf<Map<String, String>>()
                // Without names, each string enum maps to itself and non-string enums are skipped.
                if(enumNames == null) {
                    enums.forEach { enum ->
                        val enumValue = enum.string ?: return@forEach
                        labelsAndEnums.add(mapOf(enumValue to enumValue))
                    }
                } else {
                    enums.forEach { enum ->
                        val stringifiedEnum = enum.stringify()
                        val label = enumNames.firstOrNull { it.keys.first() == stringifiedEnum }
                        // Each enum maps its stringified form to the matching name, falling back
                        // to the stringified enum. An enum 1 with a name entry keyed "1" and
                        // valued "One" gives {"1" to "One"}.
                        labelsAndEnums.add(mapOf(stringifiedEnum to if(label != null) label.values.first() ?: stringifiedEnum else stringifiedEnum))
                    }
                }

                // The dialog shows the labels, and the clicked index picks the same entry in
                // labelsAndEnums.
                val adapter = createAdapter(labelsAndEnums.map { it.values.first() })
                showDialog(adapter) { _, index ->
                    val currentItem = itemsTypeArray.first()
                    addItem(currentItem, labelsAndEnums[index])
                }
            }
            else -> {
                // A single non-enum item type is added directly without a dialog.
                addItem(itemsTypeArray.first())
            }
        }
    }

    /**
     * Uses the renderer's dialog layouts when set, otherwise Android's spinner item layouts.
     */
    private fun createAdapter(elements: List<String>): ArrayAdapter<String> {
        return Generic.getAdapter(
            context, elements,
            renderer.dialogAdapterRes?.itemLayout ?: android.R.layout.simple_spinner_item,
            renderer.dialogAdapterRes?.dropDownLayout ?: android.R.layout.simple_spinner_dropdown_item
        )
    }

    /**
     * Items without a label are skipped, so the result can be shorter than items.
     */
    private fun getLabels(items: Array<JSONInterface>): Array<String> {
        return arrayListOf<String>().apply {
            items.forEach {
                val label = it.obj?.get(UISchema.Keys.Label.key)?.string
                if (label != null) {
                    add(label)
                }
            }
        }.toTypedArray()
    }

    /**
     * T only types the findViewWithTag lookup; matching is by scope tag alone.
     */
    private fun <T: View>getItemsExcludedInLayout(items: Array<JSONInterface>):Array<JSONInterface> {
        val result = arrayListOf<JSONInterface>()

        items.forEach {
            val currentScope = it.obj?.get(UISchema.Keys.Scope.key)?.string
            val hasChild = findViewWithTag<T>(currentScope) != null
            val newElement = it.takeIf { !hasChild }
            if (newElement != null) {
                result.add(newElement)
            }
        }
        return result.toTypedArray()
    }

    private fun showDialog(adapter: ListAdapter, clickListener: DialogInterface.OnClickListener) {
        // With no choices, no dialog appears and nothing is added.
        if(adapter.isEmpty) return

        AlertDialog.Builder(context)
            .setAdapter(adapter, clickListener)
            .create()
            .show()
    }

    /**
     * Hides the floating add button and clears hasAddButton once this layout leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        renderer.hasAddButton = false
        renderer.mainFragment?.setFloatingButtonVisibility(View.GONE)
    }

    fun performError(errorText: String) {
        // Posted to the main looper so it can be called from any thread. It replaces all children
        // with a single error text view.
        Handler(Looper.getMainLooper()).post {
            removeAllViews()
            val view = inflate(context, R.layout.jessui_item_container_error_layout, null) as TextView
            view.text = errorText
            this.addView(view)
        }
    }
}
