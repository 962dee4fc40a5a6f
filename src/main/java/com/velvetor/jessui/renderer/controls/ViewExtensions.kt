package com.velvetor.jessui.renderer.controls

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.rawValue
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.builder.utilities.UISchema

// Value at the instance path, falling back to the UI schema default.
@ExperimentalUnsignedTypes
inline fun <reified T: Any> getValue(instancePath: String, scope: String, instance: JSONInterface, uiSchema: JSONInterface): T?
{
    // A path that resolves to no node gives null here, which lets the UI schema default apply.
    val instanceRawValue = instance.navigate(AbsoluteJSONPointer(instancePath))?.rawValue
    val defaultRawValue = uiSchema.obj?.get(UISchema.Keys.Default.key)?.rawValue
    // The instance value wins whenever it exists, even with the wrong type. For example, a stored
    // number with T as String returns null, not the default.
    return ((instanceRawValue ?: defaultRawValue) as? T)
}
