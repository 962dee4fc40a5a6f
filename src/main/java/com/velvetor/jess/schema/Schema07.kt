/*
 * Draft 7 schema. It keeps a RefResolver07 in step with the base URL and locator that
 * SchemaFactory assigns. resolve re-roots the whole document at a path and hands the result to
 * ConditionCombinationsResolver07, which derives the schema that applies to a given instance.
 * iterate follows a top-level $ref before it lists child pointers.
 */
package com.velvetor.jess.schema

import android.content.Context
import com.velvetor.jess.conditionCombinationResolver.ConditionCombinationsResolver07
import com.velvetor.jess.draft.Draft07
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.jsonPointer.JSONPointerInterface
import com.velvetor.jess.locator.LocatorInterface
import com.velvetor.jess.refResolver.RefResolver07
import java.net.URL

class Schema07(
    jsonSchema: String,
    internalPointer: AbsoluteJSONPointer = AbsoluteJSONPointer(),
    context: Context
) : Schema(
    jsonSchema = jsonSchema,
    draft = Draft07(),
    context = context
) {

    /**
     * Uses the constructor's context; the setters below copy the locator and base URL into it.
     */
    private val refResolver = RefResolver07(context = context)

    init {
        // The superclass is not given the pointer, so it starts at the default and is replaced
        // here.
        this.internalPointer = internalPointer
    }

    /**
     * Replaces the base class's set-once rule: every non-null value overwrites the old one and is
     * mirrored into refResolver, while null is ignored.
     */
    override var baseUrl: URL? = null
        set(value) {
            if (value != null) {
                refResolver.baseURL = value
                field = value
            }
        }

    override fun set(locator: LocatorInterface) {
        // refResolver takes every locator, but the superclass keeps only the first.
        refResolver.set(locator = locator)
        super.set(locator)
    }

    /**
     * Unlike the base class, path is read against the root document, not the current subschema. A
     * null path yields the root. The draft is forced to Draft 7.
     */
    override fun resolve(path: AbsoluteJSONPointer?, instance: JSONInterface?): SchemaInterface {
        val schema = SchemaFactory.getSchema(
            context = context,
            jsonSchema = rootJSONSchema.stringify(),
            idDraft = Draft07().id,
            internalPointer = path?.stringValue ?: "",
            locator = this.locator,
            baseUrl = this.baseUrl
        )
        return ConditionCombinationsResolver07(
            context = context,
            schema = schema,
            refResolver = refResolver
        ).resolve(instance = instance)
    }

    override fun iterate(action: (JSONPointerInterface) -> Unit) {
        val obj = this.jsonSchema.obj ?: return
        val pointer = AbsoluteJSONPointer()

        fun internalIterate(schemaObj: Map<String, JSONInterface>) {
            schemaObj["properties"]?.obj?.let {
                val absolutePointer = pointer.appending("properties")
                it.forEach { (key, _) ->
                    val entryPointer = absolutePointer.appending(key)
                    action(entryPointer)
                }
                return
            }
            schemaObj["items"]?.array?.let {
                val absolutePointer = pointer.appending("items")
                // The index goes in as a string, not through the integer overload.
                it.forEachIndexed { index, _ ->
                    val entryPointer = absolutePointer.appending(index.toString())
                    action(entryPointer)
                }
                return
            }
            schemaObj["items"]?.obj?.let {
                val absolutePointer = pointer.appending("items")
                it.forEach { (key, _) ->
                    val entryPointer = absolutePointer.appending(key)
                    action(entryPointer)
                }
            }
        }

        // A $ref is resolved first and the referenced schema is iterated instead
        obj["\$ref"]?.string?.let {
            // baseUrl!! throws unless a base URL was set; SchemaFactory assigns a non-null one on
            // both of its branches.
            val resolvedSchema = refResolver.resolve(
                ref = it,
                schema = jsonSchema,
                baseURL = baseUrl!!
            )
            // Only one level of $ref is followed. The listed pointers still start from the empty
            // pointer, not from the referenced location.
            resolvedSchema.jsonSchema.obj?.also { jsonSchema ->
                internalIterate(jsonSchema)
            }
            return
        } ?: run {
            // Runs only when there is no string $ref, because the let branch always returns.
            internalIterate(obj)
        }
    }
}
