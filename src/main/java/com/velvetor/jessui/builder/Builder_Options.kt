/*
 * Reads per-scope settings from the builder's uiOptions JSON under options and then the scope
 * name, and exposes them as a hidden flag, as the raw map, or as values copied into a
 * UISchemaBuilder through its setters.
 */
package com.velvetor.jessui.builder

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.rawValue
import com.velvetor.jessui.builder.utilities.EnumName
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.builder.utilities.UISchemaBuilder

fun Builder.isScopeHidden(scope: String): Boolean {
    val scopeOptions = getScopeOptions(scope)
    // A scope with no options or no hidden entry counts as visible.
    return scopeOptions?.get("hidden")?.getBoolean() ?: false
}

fun Builder.getScopeOptions(scope: String): Map<String, JSONInterface>? {
    return uiOptions?.getObj()?.get("options")?.getObj()?.get(scope)?.getObj()
}

internal fun Builder.applyOptions(uiSchemaBuilder: UISchemaBuilder, scope: String) {
    // A scope without options leaves the builder untouched.
    val scopeOptions = uiOptions?.getObj()?.get("options")?.getObj()?.get(scope)?.getObj() ?: return
    val localesTmp = uiSchemaBuilder.i18n
    // The builder's i18n is cleared while options are applied and restored once the loop ends.
    uiSchemaBuilder.i18n = null
    val hidden = scopeOptions["hidden"]?.getBoolean() ?: false
    if (hidden) {
        // A hidden scope empties the builder and ignores every other option.
        uiSchemaBuilder.clear()
        return
    }
    for (option in scopeOptions) {
        // Capitalizing matches the key to a UISchema.Keys name, so placeholder becomes
        // Placeholder; unknown keys and null raw values are skipped.
        val key = option.key.capitalize()
        val uiSchemaKey = UISchema.Keys.from(key)
        val value = option.value.rawValue
        if (uiSchemaKey == null || value == null) continue
        when (uiSchemaKey) {
            // These keys stop processing of the remaining options
            UISchema.Keys.Scope,
            UISchema.Keys.Enum,
            UISchema.Keys.Items,
            UISchema.Keys.Properties
                -> break
            // Strings that name no known type or control are ignored silently, as are values of
            // the wrong kind.
            UISchema.Keys.Type -> if (value is String) UISchema.Types.from(value)?.let { uiSchemaBuilder.setType(it) }
            UISchema.Keys.Placeholder -> if (value is String) uiSchemaBuilder.setPlaceholder(value)
            UISchema.Keys.Default -> uiSchemaBuilder.setDefault(value)
            UISchema.Keys.Control -> if (value is String) UISchema.Controls.from(value)?.let { uiSchemaBuilder.setControl(it) }
            UISchema.Keys.Label -> if (value is String) uiSchemaBuilder.setLabel(value)
            UISchema.Keys.Description -> if (value is String) uiSchemaBuilder.setDescription(value)
            UISchema.Keys.Nested -> if (value is Boolean) uiSchemaBuilder.setNested(value)
            // Applied only when the first element is a map with a String first key; each element's
            // first entry becomes an EnumName, so a map of a to Apple gives EnumName(a, Apple).
            UISchema.Keys.EnumNames -> if (value is Array<*> && value.isNotEmpty() && value[0] is Map<*, *> && (value[0] as Map<*, *>).keys.first() is String) uiSchemaBuilder.setEnumNames(
                value.map {
                    it as Map<*, *>
                    EnumName(it.keys.first()!!, it.values.first() as String)
                }.toTypedArray(), true
            )
            else -> {}
        }
    }
    uiSchemaBuilder.i18n = localesTmp
}
