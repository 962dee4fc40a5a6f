/*
 * Checks a schema "type" keyword against an instance. The keyword may be a single name or an array
 * of names, and the instance passes if it matches any one of them. If none match, it returns one
 * ValidationError that lists every name, with a localized message and a log line.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.velvetor.jess.R
import com.velvetor.jess.json.JSONInterface

internal fun Validator07.type(
    context: Context,
    instance: JSONInterface,
    type: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    // "number" accepts a float or a double, while "integer" accepts only an int. Unknown names
    // never match, and neither do null ones.
    fun isOfType(type: String?, instance: JSONInterface): Boolean {
        return when (type) {
            "object" -> instance.obj != null
            "array" -> instance.array != null
            "number" -> instance.float != null || instance.double != null
            "integer" -> instance.int != null
            "string" -> instance.string != null
            "boolean" -> instance.boolean != null
            "null" -> instance.`null` != null
            else -> false
        }
    }

    fun toArray(value: JSONInterface): Array<JSONInterface> {
        // A single value is wrapped in an array so the string form and the array form share one
        // loop.
        return value.array ?: arrayOf(value)
    }

    val jsons = toArray(type)

    for (json in jsons) {
        // Entries that are not strings get a null name here, so they never match.
        if (isOfType(json.string, instance)) {
            return emptyArray()
        }
    }

    // Entries that are not strings are shown as "not a string". For example, ["string", 5] gives
    // "string, not a string".
    val names =
        jsons.joinToString(transform = { json -> json.string ?: "not a string" }, separator = ", ")

    val message = context.getString(R.string.type_mismatch, names)

    val log = "The value entered is not of the '$names' kind."

    val error = ValidationError(
        errorMessage = message,
        errorLog = log,
        errorPaths = paths
    )

    return arrayOf(error)
}
