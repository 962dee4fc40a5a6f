/*
 * Rewrites a Draft 07 schema against a given instance by following $ref and running the
 * if/then/else and allOf/anyOf/oneOf/not handlers. resolve(instance) walks the schema's internal
 * pointer segment by segment and resolves each typed level with the private resolve. That function
 * either follows $ref recursively or passes a copied keyword map to resolveKeywords. At each level
 * the instance is narrowed with scoped, which turns a schema path into an instance path and, past
 * oneOf, picks the array element that validates. The schema field is replaced as the walk goes, so
 * each call starts from the previous result.
 */
package com.velvetor.jess.conditionCombinationResolver

import android.content.Context
import com.velvetor.jess.draft.Draft07
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.refResolver.RefResolver07
import com.velvetor.jess.schema.SchemaFactory
import com.velvetor.jess.schema.SchemaInterface
import com.velvetor.jess.validation.Validator07
import android.net.Uri
import com.velvetor.jess.jsonPointer.JSONPointerInterface

/**
 * resolve(instance) overwrites schema and also resets the internalPointer of the object it was
 * given, so that object's original pointer is gone after a call.
 */
class ConditionCombinationsResolver07(
    private val context: Context,
    internal var schema: SchemaInterface,
    private val refResolver: RefResolver07,
) : ConditionCombinationsResolverInterface {
    val validator: Validator07 = Validator07(context)

    override fun resolve(instance: JSONInterface?): SchemaInterface {
        // For "/properties/a" the split gives ["", "properties", "a"]; removeFirst below drops the
        // empty head, so the loop visits properties and then a.
        val internalPointerList = schema.internalPointer.stringValue
            ?.split("/")
            ?.toMutableList()
        schema.internalPointer = AbsoluteJSONPointer()
        // The path from the current schema's root to the level being visited; it restarts from
        // empty when a $ref target replaces the document.
        var addToPointer = ""
        if (!internalPointerList.isNullOrEmpty()) {
            internalPointerList.removeFirst()
            for (item in internalPointerList) {
                val jsonSchemaObj = schema.jsonSchema.obj
                // The first branch covers an object that has no string type and gets none through
                // $ref. The lambda resolves the target against the instance scoped to this level,
                // merges it into a throwaway copy and yields the merged or original type. An
                // absent $ref yields null, so the branch is taken.
                if (jsonSchemaObj != null && jsonSchemaObj.toMutableMap()["type"]?.string == null && jsonSchemaObj.toMutableMap()["\$ref"]?.string?.let {
                        val internalCustomForRef = refResolver.resolve(
                            it,
                            schema.rootJSONSchema,
                            schema.baseUrl!!
                        )
                        var instanceCustomForRef: JSONInterface? = null
                        if (instance != null) {
                            instanceCustomForRef = instance.scoped(
                                context,
                                addToPointer,
                                internalCustomForRef
                            )
                        }
                        val finalSchema = resolve(internalCustomForRef.jsonSchema, instanceCustomForRef).first
                        val mergedType = finalSchema.obj?.let { definition ->
                            val jsonSchema = jsonSchemaObj.toMutableMap()
                            merge(definition, jsonSchema)
                            jsonSchema.remove("\$ref")
                            jsonSchema["type"]?.string
                        }
                        mergedType ?: jsonSchemaObj["type"]?.string
                    } == null) {

                    // Untyped levels are only stepped over, and an empty pointer here is rejected.
                    addToPointer += ("/" + item)
                    val ptr = AbsoluteJSONPointer(addToPointer)
                    if (ptr.stringValue != null && ptr.stringValue!!.isNotEmpty()) {
                        schema.internalPointer = ptr
                    } else {
                        throw IllegalStateException("invalid internal pointer")
                    }

                }else if(schema.jsonSchema.array != null){
                    // Array schemas are stepped over the same way, but only a null pointer is
                    // rejected.
                    addToPointer += ("/"+item)
                    val ptr = AbsoluteJSONPointer(addToPointer)
                    if(ptr.stringValue != null){
                        schema.internalPointer = ptr
                    }else{
                        throw IllegalStateException("Invalid internal Pointer")
                    }
                }
                else {
                    // A typed level, or any other non-array value, which the private resolve
                    // rejects: the instance is narrowed to this level and the schema's keywords
                    // are resolved.
                    var tempInstance: JSONInterface? = null
                    if (instance != null) {
                        tempInstance = instance.scoped(
                            context,
                            addToPointer,
                            schema
                        )

                    }
                    var (tempSchema,refResolved) = resolve(schema.jsonSchema, tempInstance)
                    if(!refResolved) {

                        // Both the root and the resolved level must be mutable maps; any other
                        // shape is rejected.
                        if(schema.rootJSONSchema.obj !is MutableMap<*, *>) throw IllegalStateException("Invalid schema")

                        val rootSchemaMap =
                            schema.rootJSONSchema.obj as MutableMap<String, JSONInterface>

                        if(tempSchema.obj !is MutableMap<*,*>) throw IllegalStateException("Invalid schema")

                        val tempSchemaMap = tempSchema.obj as MutableMap<String, JSONInterface>

                        // Keywords were resolved in a copy, so the result is written back at
                        // addToPointer. The walk then goes on from the whole root document, which
                        // keeps addToPointer valid.
                        schema.rootJSONSchema.set(tempSchemaMap, addToPointer)

                        tempSchema = JSON(rootSchemaMap)
                    }else{
                        // A $ref target was merged in as a standalone schema, so the path restarts
                        // at its root.
                        addToPointer = ""

                    }

                    addToPointer += ("/" + item)
                    schema = SchemaFactory.getSchema(
                        context,
                        tempSchema.stringify(),
                        addToPointer,
                        Draft07().id,
                        schema.locator,
                        baseUrl = schema.baseUrl
                    )
                }
            }
        }
        // After the walk the instance is narrowed to the final pointer and that level gets one
        // last keyword pass; the rebuilt schema has no internal pointer.
        var finalInstance: JSONInterface? = null
        if (instance != null) {
            finalInstance = instance.scoped(
                context,
                schema.internalPointer.stringValue ?: "",
                schema
            )
        }
        val (tempFinalSchema, _) = resolve(schema.jsonSchema, finalInstance)
        schema = SchemaFactory.getSchema(
            context,
            tempFinalSchema.stringify(),
            idDraft = Draft07().id,
            locator = schema.locator,
            baseUrl = schema.baseUrl
        )
        return schema
    }

    /**
     * Returns the resolved object and whether it came through $ref; boolean schemas and
     * non-objects throw.
     */
    internal fun resolve(
        jsonSchema: JSONInterface,
        instance: JSONInterface?,
    ): Pair<JSONInterface, Boolean> {
        if (jsonSchema.boolean != null) {
            throw IllegalStateException("unable to determine schema type")
        }
        val obj = jsonSchema.obj ?: throw IllegalArgumentException("Invalid schema")
        if (obj["\$ref"]?.string != null) {
            val mutableMap: MutableMap<String, JSONInterface>

            // resolveKeywords and setType run only inside this recursion, on the innermost target
            // without $ref, not on this object's sibling keywords. $ref is removed only when the
            // target is an object.
            resolve(
                refResolver.resolve(
                    obj["\$ref"]!!.string!!,
                    schema.rootJSONSchema,
                    schema.baseUrl!!
                ).jsonSchema,
                instance
            ).let { refSchema ->
                mutableMap =  obj.toMutableMap()

                val refSchemaObj = refSchema.first.obj

                refSchemaObj?.let {
                    merge(refSchemaObj, mutableMap)
                    mutableMap.remove("\$ref")
                }
            }
            return Pair(JSON(mutableMap), true)
        }else{
            // Works on a copy, so the input map stays unchanged.
            val mutableMap = obj.toMutableMap()
            resolveKeywords(mutableMap, instance)
            setType(mutableMap)
            return Pair(JSON(mutableMap), false)

        }
    }

    fun resolveKeywords(
        schemaObj: MutableMap<String, JSONInterface>,
        instance: JSONInterface?,
    ) {
        val resolvers = resolvers()
        for ((keyword, resolver) in resolvers) {
            // Keywords are tried in the order if, then, else, allOf, anyOf, oneOf, not. The first
            // handler that reports a change restarts the scan from the top, so later keywords are
            // reached only once earlier ones report no change.
            if (schemaObj[keyword]?.let { resolver(it, schemaObj, instance) } == true) {
                resolveKeywords(schemaObj, instance)
                break
            }
        }
    }

    /**
     * mapOf keeps insertion order, and that order decides the order in which resolveKeywords tries
     * keywords.
     */
    private fun resolvers(): Map<String, (JSONInterface, MutableMap<String, JSONInterface>, instance: JSONInterface?) -> Boolean> {
        return mapOf(
            "if" to ::conditionalsIf,
            "then" to ::conditionalsThen,
            "else" to ::conditionalsElse,
            "allOf" to ::combinatorsAllOf,
            "anyOf" to ::combinatorsAnyOf,
            "oneOf" to ::combinatorsOneOf,
            "not" to ::combinatorsNot,
        )
    }
}

/**
 * Scopes without oneOf only have their schema keywords stripped; otherwise the instance path is
 * rebuilt segment by segment.
 */
private fun JSONInterface.instancePointerFor(
  context: Context,
  scope: String,
  instance: JSONInterface?,
  schema: SchemaInterface
): JSONPointerInterface? {
  if (!AbsoluteJSONPointer.stripJsonSchemaKeywords(scope).contains("oneOf")) {
    return AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(scope))
  }

  val uri = try {
    Uri.parse(scope)
  } catch (e: NullPointerException) {
    null
  }

  // A scope with a # fragment uses only the fragment's path; otherwise the whole scope is split.
  var path = uri?.fragment?.split("/") ?: scope.split("/")

  var localPathInstance = ""
  var localPathSchema = ""

  // A leading slash produces an empty first segment, which is dropped.
  if (path[0] == "") {
    path = path.drop(1)
  }

  // "oneOf" segments and the schema index after them are replaced in the instance path
  // by the index of the first array element that validates against the oneOf sub-schema
  for (path_i in path.indices) {
    localPathSchema += "/${path[path_i]}"
    // Every segment goes into the schema path, but oneOf and the option index right after it are
    // left out of the instance path.
    if ((path_i == 0 || (path_i > 0 && path[path_i - 1] != "oneOf")) && path[path_i] != "oneOf") {
      localPathInstance += "/${path[path_i]}"
    }
    if (path_i > 0 && path[path_i - 1] == "oneOf") {
      val instancePointer =
        AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(localPathInstance))
      val array = instance?.navigate(instancePointer)?.array
      // If the instance at the path so far is missing or is not an array, nothing is appended; an
      // empty array gets "/0", and no matching element also appends nothing.
      if (instancePointer.stringValue != null && array != null) {
        if (array.isEmpty()) {
          localPathInstance += "/0"
        } else {
          // The option schema is built from the root at localPathSchema, which already ends with
          // the option index; an element matches when validate returns no errors.
          val optionSchema = SchemaFactory.getSchema(
            context,
            schema.rootJSONSchema.stringify(),
            localPathSchema,
            Draft07().id,
            locator = schema.locator,
            baseUrl = schema.baseUrl
          )
          val matchIndex = array.indexOfFirst { optionSchema.validate(it, null).isEmpty() }
          if (matchIndex >= 0) localPathInstance += "/$matchIndex"
        }
      }
    }
  }

  // Null when the stripped pointer has no string value.
  return if (AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(localPathInstance)).stringValue != null) {
    AbsoluteJSONPointer(AbsoluteJSONPointer.stripJsonSchemaKeywords(localPathInstance))
  } else {
    null
  }
}

/**
 * Narrows this instance to the part a schema scope points at, or returns null when the scope maps
 * to no pointer.
 */
fun JSONInterface.scoped(
  context: Context,
  scope: String,
  schema: SchemaInterface
): JSONInterface? {
  val scopeResolved = instancePointerFor(context, scope, this, schema)

  return scopeResolved?.let { navigate(it) }
}
