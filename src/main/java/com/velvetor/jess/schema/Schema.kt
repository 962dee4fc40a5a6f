/*
 * Holds a whole JSON schema document plus a pointer into it, and exposes the subschema that the
 * pointer selects as jsonSchema. Validation goes to a validator that ValidatorFactory picks for
 * the draft. resolve builds new schema objects through SchemaFactory and carries the locator
 * along. The root document, locator and base URL are set once: each setter only acts while its
 * value is still unset, so whatever SchemaFactory assigns right after construction stays.
 */
package com.velvetor.jess.schema

import android.content.Context
import com.velvetor.jess.draft.DraftInterface
import com.velvetor.jess.json.JNull
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.jsonPointer.JSONPointerInterface
import com.velvetor.jess.locator.LocatorInterface
import com.velvetor.jess.validation.ValidationError
import com.velvetor.jess.validation.ValidationPaths
import com.velvetor.jess.validation.ValidatorFactory
import java.net.URL

abstract class Schema(
    jsonSchema: String,
    internalPointer: AbsoluteJSONPointer = AbsoluteJSONPointer(),
    val draft: DraftInterface,
    var context: Context
) : SchemaInterface {


    override var rootJSONSchema: JSONInterface = JSON(jsonSchema)
    override var internalPointer: AbsoluteJSONPointer = internalPointer
    /**
     * Built once from the constructor's context, so a later set(context) does not rebuild the
     * validator.
     */
    private val validator = ValidatorFactory(context).getValidator(draft = draft)
    /**
     * The getter navigates the root on every read and falls back to an empty JSON when the pointer
     * does not resolve. The setter discards values, so change the subschema through
     * set(jsonSchema, internalPointer).
     */
    override var jsonSchema: JSONInterface
        get() = rootJSONSchema.navigate(internalPointer) ?: JSON()
        set(value) {}
    private var internalBaseUrl: URL? = null

    override fun parse(json: String): JSONInterface {
        return JSON(json)
    }

    override var baseUrl: URL?
        get() = internalBaseUrl
        set(value) {
            // The first non-null value sticks; for example, assigning A and then B keeps A.
            if (internalBaseUrl == null) {
                internalBaseUrl = value
            }
        }

    final override var locator: LocatorInterface? = null
        private set

    /**
     * A path is read relative to the current subschema, and only that fragment is rebuilt, with no
     * idDraft or baseUrl. The fragment therefore needs its own $schema, or SchemaFactory throws.
     */
    override fun resolve(path: AbsoluteJSONPointer?, instance: JSONInterface?): SchemaInterface {
        return if (path != null) {
            val jsonSchema = this.jsonSchema.navigate(path) ?: JSON()
            SchemaFactory.getSchema(
                context = context,
                jsonSchema = jsonSchema.stringify(),
                locator = this.locator,
            )
        } else {
            SchemaFactory.getSchema(
                context = context,
                jsonSchema = rootJSONSchema.stringify(),
                idDraft = draft.id,
                internalPointer = this.internalPointer.stringValue ?: "",
                locator = this.locator,
                baseUrl = this.baseUrl
            )
        }
    }

    /**
     * Only the first keyword that matches is listed: property names, else array item indices, else
     * keys of an items object. Each return leaves the whole method. Pointers are relative to the
     * subschema.
     */
    override fun iterate(action: (JSONPointerInterface) -> Unit) {
        val obj = jsonSchema.obj ?: return
        val pointer = AbsoluteJSONPointer()
        obj["properties"]?.obj?.let {
            val absolutePointer = pointer.appending("properties")
            it.forEach { element ->
                action(absolutePointer.appending(element.key))
            }
            return
        }
        obj["items"]?.array?.let {
            val absolutePointer = pointer.appending("items")
            for (index in it.indices) {
                action(absolutePointer.appending(index))
            }
            return
        }
        obj["items"]?.obj?.let {
            val absolutePointer = pointer.appending("items")
            it.forEach { element ->
                action(absolutePointer.appending(element.key))
            }
        }
    }

    override fun validate(
        instance: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validate(instance = JSON(instance), paths = paths)
    }

    override fun validate(
        instance: JSONInterface,
        paths: ValidationPaths?
    ): Array<ValidationError> {
        // Passing this lets the validator reach the subschema, the root and the base URL.
        return validator.validate(instance = instance, jsonSchema = this, paths = paths)
    }

    override fun set(context: Context) {
        this.context = context
    }

    override fun set(jsonSchema: JSONInterface, internalPointer: AbsoluteJSONPointer) {
        // Replaces the document only while the root reads as JSON null.
        if (rootJSONSchema.`null` is JNull) {
            this.rootJSONSchema = jsonSchema
            this.internalPointer = internalPointer
        }
    }

    override fun set(locator: LocatorInterface) {
        if (this.locator == null)
            this.locator = locator
    }

}
