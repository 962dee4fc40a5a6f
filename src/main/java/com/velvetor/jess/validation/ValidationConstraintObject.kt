/*
 * Checks a JSON object instance against the object keywords of a schema; each function is an
 * extension on Validator07 and returns an array of ValidationError. A function returns an empty
 * array when the instance passes or is not an object. Subschema checks go back through validate
 * with a path extended by the property key. Per-entry error arrays are joined with reduce, with an
 * empty-list guard because reduce throws on an empty collection. additionalProperties reads the
 * sibling properties and patternProperties from constraintParent through findAdditionalProperties.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.velvetor.jess.R
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.utils.LengthOperator
import com.velvetor.jess.utils.Utils

fun Validator07.objectProperties(
    context: Context,
    instance: JSONInterface,
    properties: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    val propertiesMap = properties.obj
    // A non-map properties keyword gives a single schema error, whatever the instance is.
    if (propertiesMap == null) {
        return arrayOf(
            ValidationError(
                null,
                "`properties` must be an map: `%${properties.stringify()}`",
                paths
            )
        )
    }
    // Only instance keys that have an entry in properties are validated, because mapNotNull drops
    // the nulls from the failed lookups; a non-object instance gives an empty array.
    return instance.obj?.mapNotNull {
        (key, value) -> propertiesMap[key]?.let {
            // The key is passed as both arguments of appending, where the other keywords pass null
            // for the second.
            return@let validate(value, it, completeSchema, paths.appending(key, key))
        }
    }?.let { if (it.isEmpty()) arrayOf<ValidationError>() else it.reduce { acc, errors -> acc + errors } } ?: arrayOf()
}

// Keys of the instance matched neither by `properties` nor by `patternProperties`
private fun findAdditionalProperties(instance: Map<String, JSONInterface>, schema: JSONInterface): Set<String> {
    // Example: instance keys {a, b, c}, properties {a} and patternProperties {"^b"} leave {c}.
    var additionalProperties = instance.keys.toMutableSet()
    schema.obj?.get("properties")?.obj?.let {
            properties -> additionalProperties = additionalProperties.subtract(properties.keys).toMutableSet()
    }

    schema.obj?.get("patternProperties")?.obj?.let {
        // Each patternProperties key is compiled with Regex, so an invalid pattern throws
        // PatternSyntaxException here.
        patternProperties -> patternProperties.entries.map{p -> Regex(p.key)}
    }?.forEach {
        // containsMatchIn searches anywhere in the name, so pattern "b" also removes "abc" unless
        // the pattern is anchored.
        regex -> additionalProperties.removeAll { property -> regex.containsMatchIn(property) }
    }

    return additionalProperties.toHashSet()
}

fun Validator07.objectAdditionalProperties(
    context: Context,
    instance: JSONInterface,
    additionalProperties: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    return instance.obj?.let {
            instanceMap -> findAdditionalProperties(instanceMap, constraintParent).let {
            additionalPropertiesKeys -> (
                if (additionalProperties.obj != null) additionalPropertiesKeys.mapNotNull {
                    property -> instanceMap[property]?.let{
                        value -> validate(value, additionalProperties, completeSchema, paths.appending(property, null))
                    }
                }.let { if (it.isEmpty()) arrayOf<ValidationError>() else it.reduce { acc, errors -> acc + errors } }
                else {additionalProperties.boolean?.let {
                    !it && additionalPropertiesKeys.isNotEmpty()}?.let {
                        validationError -> if (validationError) {
                            // This error carries a localized message from resources alongside the
                            // fixed English text.
                            return@let arrayOf(ValidationError(context.getString(R.string.wrong_value_object_additional_properties), "No additional properties are allowed", paths))
                        } else null
                    } ?: arrayOf()
                }
            )
        }
    } ?: arrayOf()
}


fun Validator07.objectRequired(
    context: Context,
    instance: JSONInterface,
    required: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    val requiredArray = required.array
    // A required value that is not an array is reported as a schema error before the instance is
    // looked at.
    if (requiredArray == null) {
        return arrayOf(ValidationError(null, "`required` property name `${required.stringify()}` is not string", paths))
    }
    return instance.obj?.let {
        instanceMap -> requiredArray.mapNotNull {
            // Entries that are not strings give a null string, so let is skipped and mapNotNull
            // drops them; a name listed twice and missing gives two errors.
            member -> member.string?.let {
                if (it !in instanceMap.keys) {
                    return@let ValidationError(null, "`required` property `${it}` is missing", paths)
                } else {
                    return@let null
                }
            }
        }.toTypedArray()
    } ?: arrayOf()
}

fun Validator07.objectPropertyNames(
    context: Context,
    instance: JSONInterface,
    propertyNames: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    return instance.obj?.let {
        map -> map.keys.map {
            // Each key is wrapped as a JSON string and validated as an instance against the
            // propertyNames schema.
            validate(JSON(it), propertyNames, completeSchema, paths.appending(it, null))
        }.let { if (it.isEmpty()) arrayOf<ValidationError>() else it.reduce { acc, errors -> acc + errors } }
    } ?: arrayOf()
}

fun Validator07.objectMinProperties(
    context: Context,
    instance: JSONInterface,
    minProperties: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    // A non-int minProperties gives a schema error even when the instance is not an object.
    return minProperties.int?.let {
            minPropertiesValue -> instance.obj?.let {
                instanceMap -> val instanceMapLength = instanceMap.size
                // A true result from validateLength counts as passing and gives no errors; false
                // gives one error at the object's path.
                Utils.validateLength(LengthOperator.MAJOR_EQUAL, instanceMapLength, minPropertiesValue).let {
                    validationError -> return@let if (validationError) arrayOf<ValidationError>() else arrayOf(ValidationError(
                        null, "number of properties is less than required", paths
                ))
            }
            } ?: arrayOf()
        } ?: arrayOf(
            ValidationError(null, "schema `minProperties` must be int: `${minProperties.stringify()}`", paths)
        )
}

fun Validator07.objectMaxProperties(
    context: Context,
    instance: JSONInterface,
    maxProperties: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    // This mirrors objectMinProperties with MINOR_EQUAL; a non-int maxProperties gives a schema
    // error.
    return maxProperties.int?.let {
            maxPropertiesValue -> instance.obj?.let {
                instanceMap -> val instanceMapLength = instanceMap.size
                Utils.validateLength(LengthOperator.MINOR_EQUAL, instanceMapLength, maxPropertiesValue).let {
                    validationError -> return@let if (validationError) arrayOf<ValidationError>() else arrayOf(ValidationError(
                        null, "number of properties is greater than maximum permitted", paths
                ))
            }
            } ?: arrayOf()
        } ?: arrayOf(
            ValidationError(null, "schema `maxProperties` must be int: `$maxProperties`", paths)
        )
}

fun Validator07.objectDependencies(
    context: Context,
    instance: JSONInterface,
    dependencies: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths): Array<ValidationError> {
        val dependenciesMap = dependencies.obj
        if (dependenciesMap == null) {
            return arrayOf(ValidationError(null, "schema `dependencies` must be a map: `${dependencies.stringify()}`", paths))
        }
        return instance.obj?.let {
            instanceMap -> dependenciesMap.mapNotNull {
                (key, value) -> if (key in instanceMap.keys) {
                    val deps = value.array
                    // An array value lists property names that must be present; any other value is
                    // used as a schema for the whole instance, not just one property.
                    when (deps) {
                        null -> validate(instance, value, completeSchema, paths.appending(null, key))
                        else -> deps.mapNotNull {
                            // Example: dependencies {"a": ["b"]} with instance {"a": 1} gives one
                            // error whose path is extended by "a" and then "b".
                            dep -> if (dep.string !in instanceMap.keys) ValidationError(
                                null,
                                "`${dep.string}` is a dependency for `$key/${dep.string}`",
                                paths.appending(null, key).appending(null, dep.string)
                            ) else null
                        }.toTypedArray()
                    }
                } else null
            }.let { if (it.isEmpty()) arrayOf<ValidationError>() else it.reduce { acc, errors -> acc + errors } }
        } ?: arrayOf()
}

/**
 * This function takes no Context; for each key present in the instance, the whole instance is
 * validated against that key's schema.
 */
fun Validator07.objectDependentSchemas(
    instance: JSONInterface,
    dependentRequired: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    val instanceMap = instance.obj
    // The instance is checked before the keyword here, so a malformed keyword is reported only for
    // object instances.
    if (instanceMap == null) return arrayOf()
    val dependentRequiredMap = dependentRequired.obj
    if (dependentRequiredMap == null) return arrayOf(
        ValidationError(null, "schema `dependentRequired` must be a map: `${dependentRequired.stringify()}`", paths)
    )
    return dependentRequiredMap.mapNotNull {
        (key, value) -> if (key in instanceMap.keys) validate(instance, value, completeSchema, paths.appending(null, key)) else null
    }.let { if (it.isEmpty()) arrayOf<ValidationError>() else it.reduce { acc, errors -> acc + errors } }
}

fun Validator07.objectPatternProperties(
    context: Context,
    instance: JSONInterface,
    patternProperties: JSONInterface,
    constraintParent: JSONInterface,
    completeSchema: JSONInterface,
    paths: ValidationPaths
): Array<ValidationError> {
    return instance.obj?.let {
        // A non-map patternProperties gives a schema error only when the instance is an object,
        // since the instance check comes first.
        instanceMap -> patternProperties.obj?.let {
            props -> props.flatMap {
                pattern -> val patternRegex = Regex(pattern.key)
                // A key that matches several patterns is validated once under each matching
                // schema, so it can collect errors from each.
                val matchingProperties = instanceMap.keys.filter {patternRegex.containsMatchIn(it)}
                matchingProperties.mapNotNull{
                    property -> val propertyValue = instanceMap[property]
                    when (propertyValue) {
                        // A lookup that returns null is skipped, so that property adds no errors.
                        null -> null
                        else -> validate(propertyValue, pattern.value, completeSchema, paths.appending(property, null))
                    }
                }
            }.let { if (it.isEmpty()) arrayOf<ValidationError>() else it.reduce { acc, errors -> acc + errors } }
        } ?: arrayOf(ValidationError(null, "schema `patternProperties` must be a map: `${patternProperties.stringify()}`", paths))
    } ?: arrayOf()
}
