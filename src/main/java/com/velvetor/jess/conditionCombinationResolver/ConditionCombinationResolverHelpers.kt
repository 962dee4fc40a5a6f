/*
 * Works out the JSON Schema type a schema map implies, merges two schema maps key by key, and
 * rejects merged schemas whose bounds leave no possible value. getType reads "type", then "const",
 * then "enum", then type-specific keywords, and returns null for pure combinator schemas. setType,
 * injectType and copyType write the result back under "type". merge first compares the types
 * getType finds on both sides, then folds lhs into the mutable rhs through mergeValues, and
 * finally runs checkCoherence, which dispatches on the type to the range, length and count checks.
 */
package com.velvetor.jess.conditionCombinationResolver

import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.utils.Utils
import kotlin.math.ceil

/**
 * Maps a JSON value to a schema type name by testing accessors in a fixed order, so a value with a
 * string form is reported as "string" before any other accessor is tried; no branch yields
 * "integer".
 */
fun ConditionCombinationsResolverInterface.getValueType(value: JSONInterface): String {
    return when {
        value.string != null -> "string"
        value.boolean != null -> "boolean"
        value.double != null -> "number"
        value.`null` != null -> "null"
        value.obj != null -> "object"
        value.array != null -> "array"
        else -> throw IllegalStateException("unable to determine schema type")
    }
}

/**
 * Only a string "type" is returned directly; an array-valued "type" falls through to the later
 * checks. Each check that finds a type returns before the next one runs.
 */
fun ConditionCombinationsResolverInterface.getType(schema: MutableMap<String, JSONInterface>): String? {
    // check "type" first
    schema["type"]?.let { typeConstraint ->
        typeConstraint.string?.let { typeName ->
            return typeName
        }
    }

    var type = ""
    // check "const" second
    schema["const"]?.let { constValue ->
        type = getValueType(constValue)
        return type
    }

    // check "enum" next. All values in the enum array must be of the same type
    schema["enum"]?.let { enumValue ->
        enumValue.array?.let { enums ->
            for (enum in enums) {
                // An empty enum array leaves type empty, so detection continues with the keyword
                // table.
                val enumType = getValueType(enum)
                if (type.isNotEmpty() && type != enumType) {
                    // type mismatch
                    throw IllegalStateException("multiple types defined")
                }
                type = enumType
            }
        }
    }
    if (type.isNotEmpty()) {
        return type
    }

    // check keywords. Only one type of keyword should be present
    keywordType().forEach { (keyword, keywordType) ->
        if (schema.get(keyword) != null) {
            // For example, a schema holding both "minimum" and "maxLength" throws here, because
            // the two keywords imply "number" and "string".
            if (type.isNotEmpty() && type != keywordType) {
                // type mismatch
                throw IllegalStateException("mutable type defined")
            }
            type = keywordType
        }
    }
    if (type.isNotEmpty()) {
        return type
    }

    // Combinator-only schemas report null instead of failing, so callers can leave them untyped.
    if (schema["anyOf"] != null || schema["oneOf"] != null || schema["allOf"] != null || schema["if"] != null || schema["not"] != null) {
        return null
    }

    throw IllegalStateException("unable to determine schema type")
}

/**
 * Each keyword implies one type; no entry implies "integer", so keyword detection returns at most
 * "number".
 */
private fun keywordType(): Map<String, String> {
    return mapOf(
        "minLength" to "string", "maxLength" to "string", "format" to "string", "pattern" to "string",
        "multipleOf" to "number", "minimum" to "number", "exclusiveMinimum" to "number", "maximum" to "number", "exclusiveMaximum" to "number",
        "properties" to "object", "additionalProperties" to "object", "required" to "object", "propertyNames" to "object", "minProperties" to "object", "maxProperties" to "object", "dependencies" to "object", "patternProperties" to "object",
        "items" to "array", "additionalItems" to "array", "contains" to "array", "minItems" to "array", "maxItems" to "array", "uniqueItems" to "array"
    )
}

/**
 * Any failure from getType is rethrown with a generic message unless the schema carries "oneOf" or
 * "anyOf".
 */
fun ConditionCombinationsResolverInterface.setType(schema: MutableMap<String, JSONInterface>) {
    // Schemas combined with oneOf/anyOf may have no determinable type; they are left untyped
    try {
        getType(schema)?.let {
            injectType(it, schema)
        }
    } catch(ex: java.lang.IllegalStateException) {
        if (schema.containsKey("oneOf") || schema.containsKey("anyOf")) {
            return
        }
        throw java.lang.IllegalStateException("unable to determine schema type")
    }
}

/**
 * A stored "type" that differs from the new one is accepted only when it is "number" and the new
 * one is "integer"; any other mismatch throws. In every non-throwing case the stored value ends as
 * `type`.
 */
fun ConditionCombinationsResolverInterface.injectType(type: String, schema: MutableMap<String, JSONInterface>) {
    schema["type"]?.let { typeConstraint ->
        typeConstraint.string?.let { stringValue ->
            if (stringValue != type) {
                if (!(stringValue == "number" && type == "integer")) {
                    throw IllegalStateException("invalid schema")
                }
                schema["type"] = JSON("number")
            }
        }
    }
    schema["type"] = JSON(type)
}

/**
 * Requires a string "type" on the source; otherwise it throws, even if the target already has a
 * type.
 */
fun ConditionCombinationsResolverInterface.copyType(from: Map<String, JSONInterface>, toSchema: MutableMap<String, JSONInterface>) {
    from["type"]?.let { jsonType ->
        jsonType.string?.let { jsonTypeName ->
            injectType(jsonTypeName, toSchema)
            return
        }
    }
    throw IllegalStateException("unable to determine schema type")
}

/**
 * Compares the raw "type" values with deepEqual, so "integer" and "number" count as different; a
 * missing "type" on either side throws.
 */
fun ConditionCombinationsResolverInterface.haveSameType(lhs: Map<String, JSONInterface>, rhs: Map<String, JSONInterface>): Boolean {
    val lhsType = lhs["type"] ?: throw IllegalStateException("unable to determine schema type".toString())
    val rhsType = rhs["type"] ?: throw IllegalStateException("unable to determine schema type".toString())
    return Utils.deepEqual(lhsType, rhsType)
}

private fun ConditionCombinationsResolverInterface.checkStringCoherence(schema: Map<String, JSONInterface>): Boolean {
    // confirm lengths
    if (!stringLengthsCoherent(schema)) { return false }

    return true
}

/**
 * For example, minimum 5, maximum 7 and multipleOf 4 give ceil(5 / 4) * 4 = 8, which is above 7,
 * so no multiple fits and the schema is incoherent. This test runs only when multipleOf is
 * integer-valued and both bounds exist.
 */
private fun ConditionCombinationsResolverInterface.checkNumberCoherence(schema: Map<String, JSONInterface>): Boolean {
    // range
    if (!rangeCoherent(schema)) { return false }

    // multipleOf
    schema["multipleOf"]?.let { multipleOf ->
        multipleOf.int?.let { multipleOfValue ->
            upperBound(schema)?.let { upperBound ->
                lowerBound(schema)?.let { lowerBoundValue ->
                    if (ceil(lowerBoundValue / multipleOfValue) * multipleOfValue > upperBound) { return false }
                }
            }
        }
    }

    return true
}

private fun ConditionCombinationsResolverInterface.checkObjectCoherence(schema: Map<String, JSONInterface>): Boolean {
    // property counts
    if (!propertyCountCoherent(schema)) { return false }

    return true
}

private fun ConditionCombinationsResolverInterface.checkArrayCoherence(schema: Map<String, JSONInterface>): Boolean {
    // item counts
    if (!itemCountCoherent(schema)) { return false }

    return true
}

// Try to determine if a schema is absurd
fun ConditionCombinationsResolverInterface.checkCoherence(schema: Map<String, JSONInterface>): Boolean {
    // A mutable copy is made because getType takes a MutableMap. getType can still throw, and that
    // exception reaches the caller.
    val mutableSchema = schema.toMutableMap()
    getType(mutableSchema)?.let { type ->
        return when (type) {
            "string" -> checkStringCoherence(mutableSchema)
            "integer", "number" -> checkNumberCoherence(mutableSchema)
            "object" -> checkObjectCoherence(mutableSchema)
            "array" -> checkArrayCoherence(mutableSchema)
            else -> true
        }
    }
    // schemas without a determinable type are treated as coherent
    return true
}

/**
 * Merges lhs into rhs in place. Keys only in rhs are kept, keys only in lhs are copied over, and
 * keys in both go through mergeValues.
 */
fun ConditionCombinationsResolverInterface.merge(lhs: Map<String, JSONInterface>, rhs: MutableMap<String, JSONInterface>) {
    // check the schemas might be compatible if we can
    var lhsType: String? = null
    try {
        // Type detection failures on either side are ignored here, so the pre-check runs only when
        // both types are known. A "type" of "integer" against "number" is still a mismatch.
        lhsType = getType(lhs.toMutableMap())
    } catch(ex: IllegalStateException) {
    }
    var rhsType: String? = null
    try {
        rhsType = getType(rhs)
    } catch(ex: IllegalStateException) {
    }
    if (lhsType != null && rhsType != null) {
        if (lhsType != rhsType) {
            throw IllegalStateException("can't merge schemas")
        }
    }
    // copy values and set conflicts
    lhs.forEach { (key, lhsValue) ->
        val rhsValue = rhs.get(key)
        if (rhsValue != null) {
            rhs[key] = mergeValues(lhsValue, rhsValue)
        } else {
            rhs[key] = lhsValue
        }
    }
    // For example, lhs {"minimum": 5} merged into rhs {"maximum": 3} yields bounds 5 > 3 and
    // throws. By this point rhs has already been rewritten with the merged keys.
    if (!checkCoherence(rhs)) { throw IllegalStateException("can't merge schemas") }
}

/**
 * Arrays are concatenated with rhs first and duplicates kept, so lhs ["a"] and rhs ["b"] give
 * ["b", "a"]. Objects are merged key by key. Any other pair must be deepEqual, and lhs is
 * returned.
 */
private fun mergeValues(lhs: JSONInterface, rhs: JSONInterface): JSONInterface {
    // For values that are lists - combine the lists - if they are not lists or objects and not the same give up!
    rhs.array?.let { rhsArray ->
        lhs.array?.let { lhsArray ->
            val sum = rhsArray.toMutableList()
            sum.addAll(lhsArray)
            return JSON(sum.toTypedArray())
        } ?: throw IllegalStateException("can't merge schemas")
    }
    rhs.obj?.let { rhsObj ->
        lhs.obj?.let { lhsObj ->
            val result = rhsObj.toMutableMap()
            for ((lhsKey, lhsValue) in lhsObj) {
                // A nested object or array on the rhs side is merged recursively, which throws if
                // the lhs value at that key is not of the same kind.
                val didMerge = rhsObj[lhsKey]?.let { rhsValue ->
                    if (rhsValue.obj != null || rhsValue.array != null) {
                        result[lhsKey] = mergeValues(lhsValue, rhsValue)
                        true
                    } else {
                        // they are both primitives so if one isn't equal to the other - give up
                        if (rhsValue != lhsValue) { throw IllegalStateException("can't merge schemas") }
                        false
                    }
                }
                // keep the merged value if the values were merged
                if (didMerge == true) {
                    continue
                }
                // Reached for keys absent from rhs and for equal primitives; in both cases the lhs
                // value is stored.
                result[lhsKey] = lhsValue
            }
            return JSON(result)
        } ?: throw IllegalStateException("can't merge schemas")
    }
    // for all others it should be equal
    if (!Utils.deepEqual(lhs, rhs))  { throw IllegalStateException("can't merge schemas") }
    return lhs
}

/**
 * Checks that every path a schema names through "properties" and "items" exists in the instance. A
 * constraint that is not an object always passes.
 */
fun ConditionCombinationsResolverInterface.instancePathExist(schemaConstraint: JSONInterface, instance: JSONInterface): Boolean {
    schemaConstraint.obj?.let { schemaConstraintObj ->
        schemaConstraintObj["properties"]?.let { properties ->
            properties.obj?.let { propertiesObj ->
                for ((propertyName, propertyConstraint) in propertiesObj) {
                    // Each pointer has a single segment and is resolved against the current
                    // element. For example, constraint {"properties": {"a": {"properties": {"b":
                    // {}}}}} against {"a": {}} fails when "/b" is looked up inside "a".
                    val pointer = AbsoluteJSONPointer().appending(propertyName)
                    val elementValue = instance.navigate(pointer)
                    if (elementValue == null || !instancePathExist(propertyConstraint, elementValue)) { return false }
                }
                // Returning here means "items" is never examined when "properties" is an object.
                return true
            }
        }
        schemaConstraintObj["items"]?.let { items ->
            items.array?.let { itemsArray ->
                for ((index, item) in itemsArray.withIndex()) {
                    // Tuple-form items require every listed index to be present in the instance,
                    // so a two-entry items array against a one-element array returns false.
                    val pointer = AbsoluteJSONPointer().appending(index.toString())
                    val elementValue = instance.navigate(pointer) ?: return false
                    if (!instancePathExist(item, elementValue)) { return false }
                }
            } ?: schemaConstraintObj["items"]?.let { itemsObj ->
                itemsObj.obj?.let {
                    // Object-form items apply to every element of the instance array; a non-array
                    // instance passes.
                    instance.array?.let { itemsArray ->
                        for (item in itemsArray) {
                            if (!instancePathExist(items, item)) { return false }
                        }
                    }
                }
            }
        }
        return true
    }
    return true
}

/**
 * Only integer-valued minLength and maxLength are compared; if either is missing, the lengths
 * count as coherent.
 */
private fun stringLengthsCoherent(schema: Map<String, JSONInterface>): Boolean {
    schema["maxLength"]?.let { maxLength ->
        maxLength.int?.let { maxLengthValue ->
            schema["minLength"]?.let { minLength ->
                minLength.int?.let { minLengthValue ->
                    if (maxLengthValue < minLengthValue) { return false }
                }
            }
        }
    }
    return true
}

// an exclusive minimum is kept unless "minimum" is tighter, and is shifted up by one for integers
private fun lowerBound(schema: Map<String, JSONInterface>): Float? {
    // Bounds are read as Float, and null is returned when neither keyword is present.
    var minimum = schema["minimum"]?.float
    val exclusiveMinimum = schema["exclusiveMinimum"]?.float
    if (exclusiveMinimum != null) {
        // For "integer" an exclusive minimum is shifted up by one; otherwise it stays as is and
        // rangeCoherent treats it as strict. Minimum 10 with exclusiveMinimum 3 gives 10.
        val shifted = exclusiveMinimum + if (schema["type"]?.string == "integer") 1 else 0
        if (minimum == null || minimum <= shifted) {
            minimum = shifted
        }
    }
    return minimum
}

// an exclusive maximum is kept unless "maximum" is tighter, and is shifted down by one for integers
private fun upperBound(schema: Map<String, JSONInterface>): Float? {
    var maximum = schema["maximum"]?.float
    val exclusiveMaximum = schema["exclusiveMaximum"]?.float
    if (exclusiveMaximum != null) {
        // This mirrors lowerBound: maximum 1 with exclusiveMaximum 10 gives 1. Bounds are Float,
        // so above 2^24 a step of one can round away.
        val shifted = exclusiveMaximum - if (schema["type"]?.string == "integer") 1 else 0
        if (maximum == null || maximum >= shifted) {
            maximum = shifted
        }
    }
    return maximum
}

private fun rangeCoherent(schema: Map<String, JSONInterface>): Boolean {
    val lowerBoundValue = lowerBound(schema)
    val upperBoundValue = upperBound(schema)
    // A range open on either side always admits some value.
    if (lowerBoundValue == null || upperBoundValue == null) { return true }
    // For "integer", exclusiveMinimum 5 and exclusiveMaximum 6 become 6 and 5, so no value fits
    // and the schema is incoherent.
    if (lowerBoundValue > upperBoundValue) { return false }
    // For non-integer schemas, equal bounds where one of them came from an exclusive keyword leave
    // an empty range. For example, exclusiveMinimum 2 with maximum 2 returns false.
    if (lowerBoundValue == upperBoundValue && schema["type"]?.string != "integer" &&
        (lowerBoundValue == schema["exclusiveMinimum"]?.float || upperBoundValue == schema["exclusiveMaximum"]?.float)) { return false }
    return true
}

/**
 * Compared only when both counts are integer-valued, so minProperties 3 with maxProperties 2
 * fails, while a missing side passes.
 */
private fun propertyCountCoherent(schema: Map<String, JSONInterface>): Boolean {
    schema["minProperties"]?.let { minProperties ->
        minProperties.int?.let { minPropertiesValue ->
            schema["maxProperties"]?.let { maxProperties ->
                maxProperties.int?.let { maxPropertiesValue ->
                    if (minPropertiesValue > maxPropertiesValue) { return false }
                }
            }
        }
    }
    return true
}

/**
 * Same rule as the property counts: minItems 4 with maxItems 1 fails.
 */
private fun itemCountCoherent(schema: Map<String, JSONInterface>): Boolean {
    schema["minItems"]?.let { minItems ->
        minItems.int?.let { minItemsValue ->
            schema["maxItems"]?.let { maxItems ->
                maxItems.int?.let { maxItemsValue ->
                    if (minItemsValue > maxItemsValue) { return false }
                }
            }
        }
    }
    return true
}
