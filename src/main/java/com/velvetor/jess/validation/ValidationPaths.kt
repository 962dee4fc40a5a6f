/*
 * Tracks where validation currently stands: an instance pointer, a schema pointer and a base URL
 * scope. The appending methods return changed copies and leave the receiver as it is.
 */
package com.velvetor.jess.validation

import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import java.net.URL

data class ValidationPaths(
    var instance: AbsoluteJSONPointer = AbsoluteJSONPointer(""),
    var schema: AbsoluteJSONPointer = AbsoluteJSONPointer(""),
    var scope: URL = URL("http://localhost")
) {
    fun appending(instancePath: String?, schemaPath: String?): ValidationPaths {
        // copy() is shallow, but the fields are reassigned rather than mutated, so the original
        // keeps its pointers.
        val copy = this.copy()
        if (instancePath != null) {
            copy.instance = copy.instance.appending(instancePath)
        }
        if (schemaPath != null) {
            copy.schema = copy.schema.appending(schemaPath)
        }
        return copy
    }

    fun appendingScope(scope: String): ValidationPaths {
        val copy = this.copy()
        // An absolute scope string replaces the current scope, and a relative one is resolved
        // against it.
        copy.scope = URL(copy.scope, scope)
        return copy
    }

    // Schema path with allOf/anyOf/not (and their indices) and if/then/else segments removed
    val schemaResolved: String get() {
        // If the schema pointer has no string value, the result is "".
        val s = schema.stringValue

        // For example, "#/allOf/0/properties/a" becomes "#/properties/a".
        return if (s != null) {
            s
                .replace("allOf/(?:\\d+/)?".toRegex(RegexOption.IGNORE_CASE), "")
                .replace("anyOf/(?:\\d+/)?".toRegex(RegexOption.IGNORE_CASE), "")
                .replace("not/(?:\\d+/)?".toRegex(RegexOption.IGNORE_CASE), "")
                .replace("if/", "")
                .replace("then/", "")
                .replace("else/", "")
        } else {
            ""
        }
    }
}
