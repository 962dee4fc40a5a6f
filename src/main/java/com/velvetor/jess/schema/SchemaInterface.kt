/*
 * The contract shared by the validator, resolvers and factory: a root document, a pointer to the
 * subschema, a base URL, a locator, and the operations on them. The set overloads are how
 * SchemaFactory injects state after an instance is created without arguments.
 */
package com.velvetor.jess.schema

import android.content.Context
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.jsonPointer.JSONPointerInterface
import com.velvetor.jess.locator.LocatorInterface
import com.velvetor.jess.validation.ValidationError
import com.velvetor.jess.validation.ValidationPaths
import java.net.URL

interface SchemaInterface {

    var rootJSONSchema: JSONInterface
    var internalPointer: AbsoluteJSONPointer
    var jsonSchema: JSONInterface
    var baseUrl: URL?
    val locator: LocatorInterface?

    fun parse(json: String): JSONInterface
    /**
     * How path is read depends on the implementation: Schema reads it relative to the subschema,
     * Schema07 relative to the root.
     */
    fun resolve(path: AbsoluteJSONPointer?, instance: JSONInterface?): SchemaInterface
    fun iterate(action: (JSONPointerInterface) -> Unit)
    fun validate(instance: String, paths: ValidationPaths): Array<ValidationError>
    fun validate(instance: JSONInterface, paths: ValidationPaths?): Array<ValidationError>
    fun set(context: Context)
    fun set(jsonSchema: JSONInterface, internalPointer: AbsoluteJSONPointer)
    fun set(locator: LocatorInterface)
}
