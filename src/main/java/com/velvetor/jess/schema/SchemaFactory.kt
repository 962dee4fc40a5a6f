/*
 * Builds a SchemaInterface from schema text. The draft comes from the explicit id or the
 * document's $schema, and selects either a custom class registered in JessConfiguration or
 * Schema07. The factory then injects the locator, root document and pointer, and computes the base
 * URL. These setter calls must follow construction directly, because Schema's setters only act
 * once.
 */
package com.velvetor.jess.schema

import android.content.Context
import com.velvetor.jess.JessConfiguration
import com.velvetor.jess.draft.Draft07
import com.velvetor.jess.json.JSON
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jess.locator.LocatorInterface
import java.net.MalformedURLException
import java.net.URL
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

class SchemaFactory private constructor() {
    companion object {
        /**
         * The base URL used when no caller value, configuration value or $id supplies one.
         */
        val fallBackBaseURI = URL("http://localhost#")
        fun getSchema(
            context: Context,
            jsonSchema: String,
            internalPointer: String = "",
            idDraft: String? = null,
            locator: LocatorInterface? = null,
            baseUrl: URL? = null
        ): SchemaInterface {

            val schema = JSON(jsonSchema)

            // An explicit idDraft wins over $schema; with neither, this throws.
            val draft = idDraft ?: schema.obj?.get("\$schema")?.string ?: throw IllegalStateException("Draft not found")

            // "" is the root pointer; a string that yields no pointer value throws.
            val pointer = AbsoluteJSONPointer(stringValue = internalPointer).takeIf {
                it.stringValue != null
            } ?: throw IllegalStateException("pointer invalid")

            val customSchema = JessConfiguration.getCustomSchema()
            val klass: KClass<SchemaInterface>? = customSchema?.get(draft) as KClass<SchemaInterface>?
            val schemaInterface = if (customSchema != null && klass != null) {
                // createInstance needs a constructor that can run without arguments, so context
                // comes in through set.
                klass.createInstance().also {
                    it.set(context = context)
                }
            } else if (draft == Draft07().id) {
                Schema07(
                    jsonSchema = jsonSchema,
                    internalPointer = pointer,
                    context = context
                )
            } else {
                // A draft with no custom class that is not Draft 7 is rejected.
                throw IllegalStateException()
            }

            locator?.also {
                schemaInterface.set(locator = it)
            }
            // On a Schema subclass this only acts while its root is JSON null.
            schemaInterface.set(jsonSchema = schema, internalPointer = pointer)

            if (internalPointer.isNotEmpty()) {
                // Keeps only the ancestors: "/definitions/a/b" splits to ["", "definitions", "a",
                // "b"], which becomes ["definitions", "a"].
                val internalPointers = internalPointer.split("/").drop(1).dropLast(1)
                var baseURLTemp: URL? = fallBackBaseURI
                val idId = schema.obj?.get("\$id")?.string
                // A missing or unparsable root $id leaves id null after printing the exception.
                val id = try {
                    URL(idId)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // Precedence so far: fallback, then root $id, then the caller's or configured base
                // URL.
                if (idId != null && id != null) baseURLTemp = id
                val baseURL = baseUrl ?: JessConfiguration.baseUrl
                if (baseURL != null) baseURLTemp = baseURL
                // Each parent along the pointer may change the base URL through its $id
                internalPointers.fold("") { acc, item ->
                    val accCopy = "$acc/$item"
                    val absoluteJSONPointerTemp = AbsoluteJSONPointer(accCopy)
                    if (absoluteJSONPointerTemp.stringValue != null) {
                        schema.navigate(absoluteJSONPointerTemp)?.obj?.get("\$id")?.string
                            ?.let { path ->
                                kotlin.runCatching {
                                    baseURLTemp = URL(baseURLTemp, path)
                                }
                            }
                    }
                    accCopy
                }
                // The target's own $id is not applied, because dropLast removed it.
                schemaInterface.baseUrl = baseURLTemp
            } else {
                var idURL: URL? = null
                schema.obj?.get("\$id")?.string?.also { id ->
                    idURL = try {
                        URL(id)
                    } catch (e: MalformedURLException) {
                        null
                    }
                }
                // Order: caller, then configuration, then root $id, then fallback.
                schemaInterface.baseUrl = if (baseUrl != null) baseUrl
                else if (JessConfiguration.baseUrl != null) JessConfiguration.baseUrl
                else idURL ?: fallBackBaseURI
            }
            return schemaInterface
        }
    }
}
