/*
 * Sets out what each validator provides. validate returns errors directly, and validateAsync hands
 * them to a callback. getMap maps keyword names to checker functions with the same parameters as
 * Validator07.type.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.schema.SchemaInterface

interface ValidatorInterface {
    fun validateAsync(
        instance: JSONInterface,
        jsonSchema: SchemaInterface,
        completion: (Array<ValidationError>) -> Unit
    )

    fun validate(
        instance: JSONInterface,
        jsonSchema: SchemaInterface,
        paths: ValidationPaths?
    ): Array<ValidationError>

    fun getMap(): Map<String, (
        context: Context,
        instance: JSONInterface,
        constraintValue: JSONInterface,
        constraintParent: JSONInterface,
        completeSchema: JSONInterface,
        paths: ValidationPaths
    ) -> Array<ValidationError>>
}
