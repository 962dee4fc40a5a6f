package com.velvetor.jess.validation

import android.content.Context

import com.velvetor.jess.json.JSONInterface

/**
 * Validation of instance against 'if/then/else'
 * It delegates the `then` and `else` keywords.
 * Delegates `then` when `if` validates, `else` otherwise, if present.
 * Conversion of booleans in schema is not necessary because then/else are valid schemas
 */
fun Validator07.conditionalsIf(
    context: Context,
    instance: JSONInterface,
    ifConstraint: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {

    // `then` and `else` are siblings of `if`, so they are read from the parent schema.
    val schemaObject = constraintParent.getObj()
    if (schemaObject != null) {

        // Errors from `if` are never returned; they only choose the branch.
        val ifErrors = validate(instance, ifConstraint, completeSchema, paths)

        val delegatedCondition = if (ifErrors.isEmpty()) {
            "then"
        }
        else {
            "else"
        }

        val conditional = schemaObject[delegatedCondition]
        // When the chosen branch is absent, the instance passes.
        if (conditional != null) {
            // The branch name is appended only to the schema path.
            val conditionValidations = validate(instance, conditional, completeSchema, paths.appending(null, delegatedCondition))
            return conditionValidations
        }
        else {
            return arrayOf()
        }

    }
    else {
        return arrayOf(
            ValidationError(
                null,
                "the schema must be a map: `${constraintParent.stringify()}`",
                paths,
            )
        )
    }
}
