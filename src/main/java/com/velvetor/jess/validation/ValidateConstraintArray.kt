package com.velvetor.jess.validation

import android.content.Context

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.utils.LengthOperator
import com.velvetor.jess.utils.Utils

/**
 * The value of `items` MUST be either a valid JSON Schema or an array of valid JSON Schemas.
 */
fun Validator07.arrayItems(
    context: Context,
    instance: JSONInterface,
    items: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {

    val array = instance.getArray()

    // `items` constrains only arrays, so any other instance passes with no errors.
    if (array != null) {
        val objectItem = items.getObj()
        val boolItem = items.getBoolean()
        // A single schema, object or boolean, applies to every element, so the schema path stays
        // the same and only the instance index is appended.
        if (objectItem != null || boolItem != null) {
            val itemsValidations = array.indices.fold(arrayOf<ValidationError>(), { acc, i ->
                val instanceItem = array[i]
                acc.plus(validate(instanceItem, items, completeSchema, paths.appending(i.toString(), null)))
            })
            return itemsValidations
        }

        else {
            val arrayItem = items.getArray()
            // An array of schemas is matched to elements by position.
            if (arrayItem != null) {
                val validationErrors = array.indices.fold(arrayOf<ValidationError>(), { acc, i ->
                    val instanceItem = array[i]
                    // Elements past the last positional schema are not checked here; that is left
                    // to `additionalItems`. With 3 schemas and 5 elements, indices 3 and 4 are
                    // skipped.
                    if (i >= arrayItem.size) {
                        acc
                    } else {
                        val schema = arrayItem[i]
                        // The index is appended to both paths because element i is checked against
                        // schema i.
                        acc.plus(validate(instanceItem, schema, completeSchema, paths.appending(i.toString(), i.toString())))
                    }
                })
                return validationErrors
            }
            else {
                // If `items` is neither a schema nor an array of schemas, nothing is checked.
                return arrayOf()
            }
        }
    }
    else {
        return arrayOf()
    }
}

/**
 * This keyword applies only if `items` in the parent schema is an array of schemas.
 * The value of `additionalItems` MUST be a valid JSON Schema.
 * If it is an object, every instance item beyond the ones covered by `items` is validated against it.
 * If set to false, `additionalItems` will cause the validation to fail if the instance is an array containing item locations
 * greater than the largest item index mentioned in items.
 */
fun Validator07.arrayAdditionalItems(
    context: Context,
    instance: JSONInterface,
    additionalItems: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    // `additionalItems` depends on its sibling `items`. Without `items`, or when the parent is not
    // an object, it yields no errors.
    val items = constraintParent.getObj()?.get("items")
    val array = instance.getArray()

    if (array != null && items != null) {
        val itemArray = items.getArray()
        // When `items` is a single schema it already covers every element, so `additionalItems`
        // has nothing to check.
        if (itemArray != null) {
            val instanceSize = array.size
            val constraintSize = itemArray.size
            // With 3 schemas in `items`, an array of 3 or fewer elements has no extra items.
            if (instanceSize <= constraintSize) {
                return arrayOf()
            }
            else {
                val objectAdditionalItems = additionalItems.getObj()
                if (objectAdditionalItems != null) {
                    // The extra elements are the ones from index constraintSize up to the end.
                    // With 2 schemas and 5 elements, these are the elements at 2, 3 and 4.
                    val leftElements = array
                        .copyOfRange(constraintSize, instanceSize)
                    val itemsValidations = leftElements.indices.fold(arrayOf<ValidationError>(), { acc, i ->
                        val instanceItem = leftElements[i]
                        acc.plus(validate(
                            instanceItem,
                            additionalItems,
                            completeSchema,
                            paths.appending((constraintSize + i).toString(), null),
                        ))
                    })
                    return itemsValidations
                }
                else {
                    val boolItem = additionalItems.getBoolean()
                    // A value that is neither an object nor a boolean is treated like true and
                    // allows the extra items.
                    if (boolItem == null || boolItem) {
                        return arrayOf()
                    }
                    else {
                        // Forbidden extras produce one error for the whole array, not one per
                        // extra element.
                        return arrayOf(
                            ValidationError(
                                null,
                                "additional items are not permitted in this array",
                                paths,
                            )
                        )
                    }
                }
            }
        }
        else {
            return arrayOf()
        }
    }
    else {
        return arrayOf()
    }
}

/**
 * an array instance is valid against `contains` if at least one of its elements is valid against the given schema.
 */
fun Validator07.arrayContains(
    context: Context,
    instance: JSONInterface,
    contains: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    val array = instance.getArray()

    if (array != null) {
        // Every element is validated, even after a match is found. Each element's errors are
        // dropped, and only whether it passed is kept.
        val containsArray = array.indices.map { i ->
            val instanceItem = array[i]
            val itemsValidation = validate(instanceItem, contains, completeSchema, paths.appending(i.toString(), null))
            return@map itemsValidation.isEmpty()
        }

        // Folding from false means an empty array has no matching element, so it fails `contains`.
        val valid = containsArray.fold(false, { acc, b ->
            acc || b
        })

        if (valid) {
            return arrayOf()
        }
        else {
            return arrayOf(
                ValidationError(
                    null,
                    "`${instance.stringify()}` does not match `contains`",
                    paths,
                )
            )
        }
    }
    else {
        return arrayOf()
    }
}

/**
 * If this keyword has the value 0, the instance validates successfully.
 * An array instance is valid if its size is greater than, or equal to, the value of this keyword.
 * If the value of minItems is not an integer, an error is returned.
 */
fun Validator07.arrayMinItems(
    context: Context,
    instance: JSONInterface,
    minItems: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    // A non-integer `minItems` is reported before the instance type is checked, so the schema
    // error appears even for non-array instances.
    val minItemsInt = minItems.getInt()

    if (minItemsInt != null) {
        val array = instance.getArray()
        if (array != null) {
            // The array passes when its size is at least `minItems`. A `minItems` of 0 accepts any
            // array, including an empty one.
            val validateLength = Utils.validateLength(LengthOperator.MAJOR_EQUAL, array.size, minItemsInt)
            if (validateLength) {
                return arrayOf()
            }
            else {
                return arrayOf(
                    ValidationError(
                        null,
                        "length of array is smaller than the minimum `${minItems.stringify()}`",
                        paths,
                    )
                )
            }
        }
        else {
            return arrayOf()
        }
    }
    else {
        return arrayOf(
            ValidationError(
                null,
                "schema `minItems` must be an integer: `${minItems.stringify()}`",
                paths,
            )
        )
    }
}

/**
 * An array instance is valid if its size is less than, or equal to, the value of this keyword.
 */
fun Validator07.arrayMaxItems(
    context: Context,
    instance: JSONInterface,
    maxItems: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    // A non-integer `maxItems` is reported before the instance type is checked, so the schema
    // error appears even for non-array instances.
    val maxItemsInt = maxItems.getInt()

    if (maxItemsInt != null) {
        val array = instance.getArray()
        if (array != null) {
            // The array passes when its size is at most `maxItems`.
            val validateLength = Utils.validateLength(LengthOperator.MINOR_EQUAL, array.size, maxItemsInt)
            if (validateLength) {
                return arrayOf()
            }
            else {
                return arrayOf(
                    ValidationError(
                        null,
                        "length of array is greater than maximum `${maxItems.stringify()}`",
                        paths,
                    )
                )
            }
        }
        else {
            return arrayOf()
        }
    }
    else {
        return arrayOf(
            ValidationError(
                null,
                "schema `maxItems` must be an integer: `${maxItems.stringify()}`",
                paths,
            )
        )
    }
}

/**
 * If this keyword has boolean value false, the instance validates successfully.
 * If it has boolean value true, the instance validates successfully if all of its elements are unique.
 * If it is not a boolean an error is returned.
 */
fun Validator07.arrayUniqueItems(
    context: Context,
    instance: JSONInterface,
    uniqueItems: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths,
): Array<ValidationError> {
    val uniqueBool = uniqueItems.getBoolean()

    if (uniqueBool != null) {

        // `false` returns before the instance is read, so any instance passes.
        if (!uniqueBool) {
            return arrayOf()
        }

        val array = instance.getArray()

        if (array != null) {
            // Each element is compared by deep equality with every later element, which takes
            // quadratic time. For [1, 2, 1], i = 0 fails against j = 2. `all` stops at the first
            // element that has a later duplicate.
            val itemsUnique = array.indices.all { i ->
                val ti = array[i]

                val bool = (i + 1 until array.size).map { j ->
                    val tj = array[j]
                    Utils.deepEqual(ti, tj)
                }.any { it }

                return@all !bool
            }

            if (itemsUnique) {
                return arrayOf()
            }
            else {
                return arrayOf(
                    ValidationError(
                        null,
                        "`${instance.stringify()}` does not have unique items",
                        paths,
                    )
                )
            }
        }
        else {
            return arrayOf()
        }
    }
    else {
        // Only a boolean is accepted, so a non-boolean value is a schema error even when the
        // instance is not an array.
        return arrayOf(
            ValidationError(
                null,
                "schema `uniqueItems` must be boolean: `${uniqueItems.stringify()}`",
                paths,
            )
        )
    }
}
