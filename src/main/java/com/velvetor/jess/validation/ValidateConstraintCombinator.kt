/*
 * Validates an instance against combinator keywords by recursively calling validate with each
 * subschema on the same instance, where an empty error array means a pass. The conjunction
 * concatenates all sub-errors, the alternatives keep only pass or fail counts, and negation
 * inverts the result. A keyword value that is not an array yields one schema error instead, and
 * context and constraintParent go unused.
 */
package com.velvetor.jess.validation

import android.content.Context

import com.velvetor.jess.json.JSONInterface

/**
 * An instance that must be successfully validated by all of the following constraints
 */
fun Validator07.combinatorsAllOf(
    context: Context,
    instance: JSONInterface,
    allOf: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    // A non-array value, where getArray returns null, falls through to the schema error below.
    val array = allOf.getArray()

    if (array != null) {
        // Errors of every subschema are concatenated in index order, and an empty array of
        // subschemas yields no errors.
        val validations = array.indices.fold(arrayOf<ValidationError>()) { acc, index ->
            val constraint = array[index]
            // Only the second path part receives the subschema index; the first stays null because
            // the same instance is checked.
            val validations = validate(instance, constraint, completeSchema, paths.appending(null, index.toString()))
            return@fold acc.plus(validations)
        }
        return validations
    }
    else {
        return arrayOf(
            ValidationError(
                null,
                "schema `allOf` must be an array: `${allOf.stringify()}`",
                paths,
            )
        )
    }
}

/**
 * An instance that must be successfully validated by at least one of the following constraints
 */
fun Validator07.combinatorsAnyOf(
    context: Context,
    instance: JSONInterface,
    anyOf: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    val array = anyOf.getArray()

    if (array != null) {
        // map validates every subschema before any() looks at the results, and the sub-errors are
        // dropped; an empty array makes any() false, so it fails.
        val validated = array.map {
            val validations = validate(instance, it, completeSchema, paths)
            return@map validations.isEmpty()
        }.any { it }
        if (validated) {
            return arrayOf()
        }
        else {
            return arrayOf(
                ValidationError(
                    null,
                    "`${instance.stringify()}` does not meet anyOf validation rules",
                    paths,
                )
            )
        }
    }
    else {
        return arrayOf(
            ValidationError(
                null,
                "schema `anyOf` must be an array: `${anyOf.stringify()}`",
                paths,
            )
        )
    }
}

/**
 * An instance that must be successfully validated by exactly one of the following constraints
 */
fun Validator07.combinatorsOneOf(
    context: Context,
    instance: JSONInterface,
    oneOf: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    val array = oneOf.getArray()
    if (array != null) {
        val errorsOfFoundErrors = array.indices.map {
            val constraint = array[it]
            val validate = validate(instance, constraint, completeSchema, paths.appending(null, it.toString()))
            return@map validate
        }
        val errorsList = errorsOfFoundErrors

        // orders the results by their number of errors, fewest first
        val compareErrors = Comparator<Array<ValidationError>> { value, t ->
            compareValues(value.size, t.size)
        }

        // Stable sort by error count, fewest first: results sized [2, 0, 1] become [0, 1, 2], and
        // equal counts keep index order.
        val sortedErrors = errorsList.sortedWith(compareErrors)
        val nonErrors = sortedErrors.filter { it.isEmpty() }

        // Two or more passing subschemas fail the exactly-one rule.
        if (nonErrors.size > 1) {
            return arrayOf(
                ValidationError(
                    null,
                    "only one value from `oneOf` should be met",
                    paths,
                )
            )
        }
        else if (nonErrors.count() != 1) {
            // No subschema passed, so the errors of the closest one are returned: sizes [3, 1, 2]
            // return the one-error array, with ties going to the lowest index.
            val firstErrors = sortedErrors.firstOrNull { it.isNotEmpty() }
            // firstOrNull is null only for an empty oneOf array, which therefore passes with no
            // errors.
            return firstErrors ?: arrayOf()
        }
        else {
            return arrayOf()
        }
    }
    else {
        return arrayOf(
            ValidationError(
                null,
                "schema `oneOf` must be an array: `${oneOf.stringify()}`",
                paths,
            )
        )
    }
}

/**
 * An instance is valid against this keyword if it fails to validate successfully against the schema defined by this keyword.
 */
fun Validator07.combinatorsNot(
    context: Context,
    instance: JSONInterface,
    not: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    val validations = validate(instance, not, completeSchema, paths)
    // Any error from the negated subschema makes this keyword pass, and the errors themselves are
    // discarded.
    if (validations.isNotEmpty()) {
        return arrayOf()
    }
    else {
        return arrayOf(
            ValidationError(
                null,
                "`${instance.stringify()}` does not match `not` validation",
                paths,
            )
        )
    }
}
