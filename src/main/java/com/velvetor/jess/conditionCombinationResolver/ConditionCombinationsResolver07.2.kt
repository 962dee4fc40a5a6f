package com.velvetor.jess.conditionCombinationResolver

import android.content.Context
import android.net.Uri

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.jsonPointer.JSONPointerInterface
import com.velvetor.jess.schema.SchemaFactory
import com.velvetor.jess.schema.SchemaInterface

private fun JSONInterface.instancePointerFor(
  context: Context,
  scope: String,
  instance: JSONInterface?,
  schema: SchemaInterface
): JSONPointerInterface? {
  // A scope with no "oneOf" maps straight to an instance pointer once schema keywords are
  // stripped. Only oneOf scopes need the instance to pick array indices.
  if (!AbsoluteJSONPointer.stripJsonSchemaKeywords(scope).contains("oneOf")) {
    return AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(scope))
  }

  val uri = try {
    Uri.parse(scope)
  } catch (e: NullPointerException) {
    null
  }

  var path = uri?.fragment?.split("/") ?: emptyList()

  var localPathInstance = ""
  var localPathSchema = ""

  // A fragment like "/a/oneOf/1" splits to ["", "a", "oneOf", "1"]. The leading empty segment is
  // dropped so that indices follow real segments.
  if (path[0] == "") {
    path = path.drop(1)
  }

  // "oneOf" segments and the schema index after them are replaced in the instance path
  // by the index of each array element that validates against the oneOf sub-schema
  for (path_i in path.indices) {
    localPathSchema += "/${path[path_i]}"
    if ((path_i == 0 || (path_i > 0 && path[path_i - 1] != "oneOf")) && path[path_i] != "oneOf") {
      localPathInstance += "/${path[path_i]}"
    }
    if (path_i > 0 && path[path_i - 1] == "oneOf") {
      val instancePointer =
        AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(localPathInstance))
      val array = instance?.navigate(instancePointer)?.array
      if (instancePointer.stringValue != null && array != null) {
        // An empty array has no element to validate, so index 0 is used.
        if (array.isEmpty()) {
          localPathInstance += "/0"
        } else {
          array.forEachIndexed { i, it ->
            if (SchemaFactory.getSchema(
                context,
                schema.jsonSchema.stringify(),
                localPathSchema,
                locator = schema.locator,
                baseUrl = schema.baseUrl
              ).validate(it, null)
                .isEmpty()
            ) {
              localPathInstance += "/$i"
            }
          }
        }
      }
    }
  }

  // Null when the built path does not yield a pointer value.
  return if (AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(localPathInstance)).stringValue != null) {
    AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(localPathInstance))
  } else {
    null
  }
}

fun JSONInterface.scoped(
  context: Context,
  scope: String,
  schema: SchemaInterface
): JSONInterface? {
  val scopeResolved = instancePointerFor(context, scope, this, schema)

  // Null when no instance pointer could be built for the scope.
  return scopeResolved?.let { navigate(it) }
}
