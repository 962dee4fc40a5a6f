/*
 * Resolves JSON Schema conditional and combinator keywords (if/then/else, allOf, anyOf, oneOf,
 * not) within one constraint map, as extensions of ConditionCombinationsResolver07. Each function
 * receives a keyword's value, the mutable parent map holding it and an optional instance. It
 * rewrites that parent in place and returns a Boolean. The work goes through the resolver's
 * getType, injectType, merge, resolve, instancePathExist and validator.
 */
package com.velvetor.jess.conditionCombinationResolver

import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.validation.ValidationPaths

fun ConditionCombinationsResolver07.conditionalsIf(
  ifConstraint: JSONInterface,
  constraintParent: MutableMap<String, JSONInterface>,
  instance: JSONInterface?
): Boolean {
  // The if value may be a boolean or an object, and both forms are captured before the keys are
  // removed below.
  val ifConstraintBoolean = ifConstraint.boolean
  val ifConstraintObject = ifConstraint.obj
  if (ifConstraintObject != null) {
    // An IllegalStateException from getType counts as no known type, so injectType is skipped for
    // this branch.
    val ifConstraintType: String? = try {
      getType(ifConstraintObject.toMutableMap())
    } catch (e: IllegalStateException) {
      null
    }

    if (ifConstraintType != null) injectType(ifConstraintType, constraintParent)
  }

  // The then and else types are both injected before it is known which branch applies.
  val thenConstraintObject = constraintParent["then"]?.obj
  if (thenConstraintObject != null) {
    val thenConstraintType: String? = try {
      getType(thenConstraintObject.toMutableMap())
    } catch (e: IllegalStateException) {
      null
    }

    if (thenConstraintType != null) injectType(thenConstraintType, constraintParent)
  }

  val elseConstraintObject = constraintParent["else"]?.obj
  if (elseConstraintObject != null) {
    val elseConstraintType: String? = try {
      getType(elseConstraintObject.toMutableMap())
    } catch (e: IllegalStateException) {
      null
    }

    if (elseConstraintType != null) injectType(elseConstraintType, constraintParent)
  }

  // The conditional keys are removed before resolution, so they are gone even when the function
  // returns false.
  constraintParent.remove("if")
  constraintParent.remove("then")
  constraintParent.remove("else")

  // Resolution needs an if (boolean or object) plus at least one object branch; a boolean then or
  // else does not count.
  if ((ifConstraintObject != null || ifConstraintBoolean != null) && (thenConstraintObject != null || elseConstraintObject != null)
  ) {
    // need an instance to be able to resolve
    if (instance === null) return false

    val resolvedObject =
      if (validator.validate(instance, ifConstraint, schema.rootJSONSchema, ValidationPaths())
          .isEmpty()
      ) {
        // Even on a match, then is used only if instancePathExist holds; otherwise false is
        // returned with the keys already removed.
        if (instancePathExist(ifConstraint, instance)) {
          thenConstraintObject
        } else return false
      } else {
        // With no else object, nothing is merged, but true is still returned.
        elseConstraintObject
      }

    if (resolvedObject != null) merge(resolvedObject, constraintParent)

    return true
  }

  return false
}

fun ConditionCombinationsResolver07.conditionalsThen(
  thenConstraint: JSONInterface,
  constraintParent: MutableMap<String, JSONInterface>,
  instance: JSONInterface?
): Boolean {
  // A then beside an if is left for conditionalsIf to handle.
  if (constraintParent["if"] !== null) {
    return false
  }

  // A non-object then, such as a boolean, throws.
  val thenReplace = thenConstraint.obj ?: throw IllegalStateException("invalid schema")

  constraintParent.remove("then")
  // Only the type of the then schema is injected; its other keys are dropped along with the
  // removed key.
  val resolvedObjectType: String? = try {
    getType(thenReplace.toMutableMap())
  } catch (e: IllegalStateException) {
    null
  }

  if (resolvedObjectType != null) {
    injectType(resolvedObjectType, constraintParent)

    return true
  }

  return false
}

fun ConditionCombinationsResolver07.conditionalsElse(
  elseConstraint: JSONInterface,
  constraintParent: MutableMap<String, JSONInterface>,
  instance: JSONInterface?
): Boolean {
  if (constraintParent["if"] !== null) {
    return false
  }

  // A non-object else throws, just like then.
  val elseReplace = elseConstraint.obj ?: throw IllegalStateException("invalid schema")

  constraintParent.remove("else")
  val resolvedObjectType: String? = try {
    getType(elseReplace.toMutableMap())
  } catch (e: IllegalStateException) {
    null
  }

  if (resolvedObjectType != null) {
    injectType(resolvedObjectType, constraintParent)

    return true
  }

  return false
}

fun ConditionCombinationsResolver07.combinatorsAllOf(
  allOf: JSONInterface,
  constraintParent: MutableMap<String, JSONInterface>,
  instance: JSONInterface?
): Boolean {
  val allOfArray = allOf.array ?: throw IllegalStateException("invalid schema")
  // An empty string means no typed entry has been seen yet.
  var mutualExclusiveSchemaType = ""

  allOfArray.forEach {
    // empty sub-schemas are skipped
    if (it.obj == null || it.obj!!.isNotEmpty()) {
      val schemaElement =
        (resolve(it, instance).first.obj ?: throw IllegalStateException("invalid schema")).toMutableMap()
      val schemaTypeAllOf = getType(schemaElement)

      // All typed entries must agree: "string" then "string" passes, while "string" then "integer"
      // throws. An untyped entry keeps the tracked type.
      if (schemaTypeAllOf != null && mutualExclusiveSchemaType.isNotEmpty() && mutualExclusiveSchemaType != schemaTypeAllOf) {
        throw IllegalStateException("unable to determine schema type")
      }

      mutualExclusiveSchemaType = schemaTypeAllOf ?: mutualExclusiveSchemaType

      merge(schemaElement, constraintParent)
    }
  }

  // An allOf with no typed entry, e.g. [{"minLength":1}], throws.
  if (mutualExclusiveSchemaType.isNotEmpty()) {
    injectType(mutualExclusiveSchemaType, constraintParent)
  } else {
    throw IllegalStateException("unable to determine schema type")
  }

  constraintParent.remove("allOf")

  // Returns false even after merging.
  return false
}

fun ConditionCombinationsResolver07.combinatorsAnyOf(
  anyOf: JSONInterface,
  constraintParent: MutableMap<String, JSONInterface>,
  instance: JSONInterface?
): Boolean {
  val anyOfArray = anyOf.array ?: throw IllegalStateException("invalid schema")
  constraintParent.remove("anyOf")

  // Only empty objects are dropped, and non-object entries are kept.
  val anyOfFiltered: Array<JSONInterface> = anyOfArray.filter { ao ->
    ao.obj?.let { it.isNotEmpty() } ?: true
  }.toTypedArray()

  // For [{}, {"type":"string"}], one entry remains and is merged; a lone non-object or no entry
  // returns false.
  if (anyOfFiltered.size <= 1) {
    val anyofObj = anyOfFiltered.firstOrNull()?.obj

    if (anyofObj != null) {
      merge(anyofObj, constraintParent)

      return true
    }

    return false
  }

  // Two or more entries are appended to any existing oneOf array: oneOf [A] with anyOf [B, C]
  // becomes oneOf [A, B, C].
  val oneOfConstraintArray: Array<JSONInterface> = constraintParent["oneOf"]?.array ?: emptyArray()
  val mutableOneOfConstraintArray: MutableList<JSONInterface> = oneOfConstraintArray.toMutableList()

  mutableOneOfConstraintArray.addAll(anyOfFiltered)

  if (mutableOneOfConstraintArray.isNotEmpty()) {
    constraintParent["oneOf"] = JSON(mutableOneOfConstraintArray.toTypedArray())

  }

  return true
}

fun ConditionCombinationsResolver07.combinatorsOneOf(
  oneOf: JSONInterface,
  constraintParent: MutableMap<String, JSONInterface>,
  instance: JSONInterface?
): Boolean {
  val oneOfArray = oneOf.array ?: throw IllegalStateException("invalid schema")

  // Keeps non-empty objects and booleans and drops every other non-object value.
  val oneOfArrayFiltered: Array<JSONInterface> = oneOfArray.filter { ao ->
    if (ao.obj != null) {
      !(ao.obj!!.isEmpty())
    } else {
      ao.boolean != null
    }
  }.toTypedArray()

  // Unlike anyOf, the oneOf key is removed only when a single object is merged; a lone boolean or
  // an empty list leaves it in place.
  if (oneOfArrayFiltered.size <= 1) {
    val resolvedObject = oneOfArrayFiltered.firstOrNull()?.obj

    if (resolvedObject != null) {
      constraintParent.remove("oneOf")

      merge(resolvedObject, constraintParent)

      return true
    }

    return false
  }

  // The filtered array is written back before getType reads the whole parent, and exceptions from
  // getType are not caught here.
  constraintParent["oneOf"] = JSON(oneOfArrayFiltered)

  val oneOfObjType = getType(constraintParent)

    if (oneOfObjType != null) {
      val oneOfMerged = mutableListOf<JSONInterface>()
      constraintParent.remove("oneOf")

      // Each object alternative is passed to merge together with the remaining parent keys, and
      // the result replaces it; boolean alternatives are dropped.
      oneOfArrayFiltered.forEach {
        if (it.obj != null) {
          val itMap = it.obj!!.toMutableMap()
          merge(constraintParent, itMap)
          oneOfMerged.add(JSON(itMap))
        }
      }

      constraintParent["oneOf"] = JSON(oneOfMerged.toTypedArray())
    }

  // Returns false whether or not the alternatives were rewritten.
  return false
}

fun ConditionCombinationsResolver07.combinatorsNot(
  not: JSONInterface,
  constraintParent: MutableMap<String, JSONInterface>,
  instance: JSONInterface?
): Boolean {
  // Leaves the parent unchanged and returns false.
  return false
}
