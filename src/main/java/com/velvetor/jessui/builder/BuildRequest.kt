/*
 * Carries the inputs of one build step: schema, instance, scope URI, UI schema pointer, required
 * fields and error scopes. It derives child scopes by extending the scope's fragment.
 */
package com.velvetor.jessui.builder

import android.net.Uri
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.schema.SchemaInterface
import com.velvetor.jessui.utils.JSONSchemaType

data class BuildRequest(
    val type : JSONSchemaType,
    val scope : String,
    val uiSchemaPointer : String,
    val schema : SchemaInterface,
    val instance : JSONInterface?,
    val requiredFields : List<JSONInterface>? = null,
    val firstCall : Boolean,
    val isMultiValue: Boolean = false,
    val errorsScopes : Array<String>
) {
    /**
     * Returns a new scope resulting by appending [string] to [scope]'s fragment.
     */
    fun scopeByAppending(string: String): String {
        val uri = Uri.parse(scope)

        // With no fragment, string becomes the whole fragment; "a.json#/properties" plus "/name"
        // gives "a.json#/properties/name".
        val updatedFragment = uri.fragment?.let {
            "$it$string"
        } ?: string

        val newUri = uri.buildUpon()
            .encodedFragment(updatedFragment)

        return newUri.build().toString()
    }
}
