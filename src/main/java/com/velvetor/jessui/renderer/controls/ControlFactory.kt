/*
 * Builds the on-screen control for one UI schema element and fills it with its data. For each
 * control type, `getControl` first looks the type up in the optional `controlsMap` and builds that
 * class by reflection on its primary constructor. The `Context` goes to the first parameter, and
 * further parameters such as the placeholder go to positions fixed per type. When there is no
 * mapping, it builds the matching built-in class instead. Every control that is returned has been
 * passed through `setData` first, so callers get it fully wired.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.os.Build
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.RendererInterface
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

@Suppress("UNCHECKED_CAST")
class ControlFactory {

    /**
     * Returns null for types not handled below, for a checkbox whose schema has no label, and for
     * a selector whose schema has no enum array.
     */
    fun getControl(
            context: Context,
            parent: ControlInterface?,
            instanceIndex: String?,
            type: UISchema.Controls,
            instance: JSONInterface,
            schema: Map<String, JSONInterface>,
            controlsMap: Map<UISchema.Controls, KClass<out ControlInterface>>?,
            scope: String,
            uiSchema: JSONInterface,
            renderer: RendererInterface,
            validationErrors: Map<String, Array<String>>
    ): ControlInterface? {

        // Read once here and used only by the text, date, date-time and time branches; the
        // checkbox and selector ignore it.
        val placeholder: String? = schema[UISchema.Keys.Placeholder.key]?.string

        when (type) {
            UISchema.Controls.Text,
            UISchema.Controls.Textarea,
            UISchema.Controls.Integer,
            UISchema.Controls.Number -> {
                val control = getControlText(
                        context,
                        type,
                        controlsMap,
                        placeholder
                )
                setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                return control
            }
            UISchema.Controls.Checkbox -> {
                // Only the presence of a string label is checked; its value is not used in this
                // method.
                schema[UISchema.Keys.Label.key]?.string ?: return null

                val control =
                        controlsMap?.get(UISchema.Controls.Checkbox)?.primaryConstructor?.let { constructor ->
                            constructor.callBy(mapOf(constructor.parameters[0] to context)) as? ControlInterface
                                    ?: Checkbox(context)
                        } ?: Checkbox(context)
                setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)

                return control
            }
            UISchema.Controls.Selector -> {
                // The enum values become the option keys, and the enum names, when given, become
                // the labels; an enum of length 0 still yields a selector with no options.
                val enum = schema[UISchema.Keys.Enum.key]?.array ?: return null
                val enumNames = schema[UISchema.Keys.EnumNames.key]?.array

                val options = mutableListOf<JSONInterface>()
                // Example: enum ["a","b"] with enumNames [{"value":"Alpha"}] gives options
                // {key:"a",value:"Alpha"} and {key:"b",value:"b"}, because index 1 has no name.
                for (i in enum.indices) {
                    val option = mutableMapOf<String, Any>()
                    if (enumNames != null && i in enumNames.indices) {
                        option["key"] = enum[i]
                        // Each name entry must be an object holding a string "value"; any other
                        // shape throws a NullPointerException from the `!!` chain.
                        option["value"] = enumNames[i].obj!!["value"]!!.string!!
                    } else {
                        option["key"] = enum[i]
                        option["value"] = enum[i]
                    }

                    options.add(JSON(option))
                }

                controlsMap?.get(UISchema.Controls.Selector)?.primaryConstructor?.let { constructor ->
                    val params: MutableMap<KParameter, Any> =
                            mutableMapOf(constructor.parameters[0] to context, constructor.parameters[1] to options.toTypedArray())
                    // On API level 19 or lower, a third constructor argument of 1 is added. On
                    // newer levels it is left out, so a custom selector's third parameter must
                    // have a default, or `callBy` throws.
                    if (Build.VERSION.SDK_INT <= 19) {
                        params[constructor.parameters[2]] = 1
                    }
                    (constructor.callBy(params) as? ControlInterface)?.let { control ->
                        setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                        return control
                    }
                }
                val control = Selector(context, options.toTypedArray())
                setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                return control
            }
            UISchema.Controls.DateSelector -> {
                controlsMap?.get(UISchema.Controls.DateSelector)?.primaryConstructor?.let { constructor ->
                    val params: MutableMap<KParameter, Any> = mutableMapOf(constructor.parameters[0] to context)
                    // The placeholder fills the second parameter only when the schema has one;
                    // otherwise that parameter must be optional for `callBy` to succeed.
                    placeholder?.let { params[constructor.parameters[1]] = it }
                    (constructor.callBy(params) as? ControlInterface)?.let { control ->
                        setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                        return control
                    }
                }
                val control = DateSelector(context)
                setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                return control
            }
            UISchema.Controls.DateTimeSelector -> {
                controlsMap?.get(UISchema.Controls.DateTimeSelector)?.primaryConstructor?.let { constructor ->
                    val params: MutableMap<KParameter, Any> =
                            mutableMapOf(constructor.parameters[0] to context, constructor.parameters.last() to true)
                    placeholder?.let { params[constructor.parameters[1]] = it }
                    (constructor.callBy(params) as? ControlInterface)?.let { control ->
                        setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                        return control
                    }
                }
                val control = DateSelector(context, withTime = true)
                setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                return control
            }
            UISchema.Controls.TimeSelector -> {
                controlsMap?.get(UISchema.Controls.TimeSelector)?.primaryConstructor?.let { constructor ->
                    val params: MutableMap<KParameter, Any> = mutableMapOf(constructor.parameters[0] to context)
                    placeholder?.let { params[constructor.parameters[1]] = it }
                    (constructor.callBy(params) as? ControlInterface)?.let { control ->
                        setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                        return control
                    }
                }
                val control = TimeSelector(context)
                setControlData(control, parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
                return control
            }
            else -> return null
        }
    }

    /**
     * Single place where each branch of `getControl` hands the new control its parent, index,
     * scope, instance, UI schema, renderer and errors.
     */
    private fun setControlData(
            control: ControlInterface,
            parent: ControlInterface?,
            instanceIndex: String?,
            scope: String,
            instance: JSONInterface,
            uiSchema: JSONInterface,
            renderer: RendererInterface,
            validationErrors: Map<String, Array<String>>
    ) {
        control.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)
    }

    /**
     * If the mapped class builds but the result is not a `ControlInterface`, the method calls
     * itself with a null map, so the built-in classes below are used.
     */
    private fun getControlText(
            context: Context,
            controlType: UISchema.Controls,
            controlsMap: Map<UISchema.Controls, KClass<out ControlInterface>>?,
            placeholder: String?
    ): ControlInterface {
        controlsMap?.get(controlType)?.primaryConstructor?.let { constructor ->
            val params: MutableMap<KParameter, Any> = mutableMapOf(constructor.parameters[0] to context)
            placeholder?.let { params[constructor.parameters[1]] = it }
            return (constructor.callBy(params) as? ControlInterface)
                    ?: getControlText(context, controlType, null, placeholder)
        }

        // Only the four text-like types reach this point from `getControl`; any other type throws
        // `NotImplementedError`.
        return when (controlType) {
            UISchema.Controls.Text -> if (placeholder != null) Text(context, placeholder) else Text(context)
            UISchema.Controls.Textarea -> if (placeholder != null) TextArea(context, placeholder) else TextArea(context)
            UISchema.Controls.Number -> if (placeholder != null) Number(context, placeholder) else Number(context)
            UISchema.Controls.Integer -> if (placeholder != null) Integer(context, placeholder) else Integer(context)
            else -> throw NotImplementedError()
        }
    }
}
