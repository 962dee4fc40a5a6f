/*
 * Resolves a Draft 07 `$ref` string against a schema document and returns the referenced subschema
 * as a SchemaInterface. resolve first searches `$id` scopes through the schema and its nested
 * definitions; on a match it rebuilds the root text at the matching internal pointer. Otherwise it
 * tries, in order, a fragment-only pointer into the same document, an absolute remote URL, and a
 * URL relative to the base, fetching remote documents through a shared, lazily created locator.
 * The base URL can be changed once away from the factory fallback.
 */
package com.velvetor.jess.refResolver

import android.content.Context
import android.webkit.URLUtil

import com.velvetor.jess.draft.Draft07
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.getRawValue
import com.velvetor.jess.locator.LocatorInterface
import com.velvetor.jess.locator.NetworkLocator
import com.velvetor.jess.schema.SchemaFactory
import com.velvetor.jess.schema.SchemaInterface

import java.net.MalformedURLException
import java.net.URI
import java.net.URL

class RefResolver07(val context: Context) : RefResolverInterface {

    private class NoLocatorExceptions : Throwable()
    private var locator: LocatorInterface? = null
    private val getLocator: LocatorInterface?
        get() {
            // The first read creates a NetworkLocator unless set() already supplied one, and later
            // reads reuse that instance.
            locator = locator ?: NetworkLocator(context)
            return locator
        }

    override var baseURL: URL = SchemaFactory.fallBackBaseURI
        set(value) {
            // Only the first assignment made while the field still holds the fallback takes
            // effect; later assignments are ignored.
            if (field == SchemaFactory.fallBackBaseURI) {
                field = value
            }
        }

    override fun set(locator: LocatorInterface) {
        this.locator = locator
    }

    @Throws(MalformedURLException::class)
    override fun resolve(ref: String, schema: JSONInterface, baseURL: URL): SchemaInterface {

        // The schema's own `$id` becomes the starting scope for the `$id` search, with the passed
        // base URL used when there is none.
        val initialBaseURL: String = schema.obj?.get("\$id")?.string ?: baseURL.toString()

        val idRecursiveRefResolvePair = resolveIDRefRecursively(ref, schema, baseURL, initialBaseURL)
        // A non-null first element means a matching `$id` was found, and the second holds its
        // pointer, such as "/definitions/a", within the root text.
        if (idRecursiveRefResolvePair.first != null) {
            return SchemaFactory.getSchema(context, schema.stringify(), idRecursiveRefResolvePair.second, Draft07().id, getLocator)
        }

        // Each later strategy runs only when the previous one returned null.
        val absoluteJSONPointerSchema = resolveAbsoluteJSONPointerRef(ref, schema)

        val remoteAbsoluteRefSchema = absoluteJSONPointerSchema ?: resolveRemoteAbsoluteRef(ref, schema, baseURL)

        val remoteRelativeRefSchema = remoteAbsoluteRefSchema ?: resolveRemoteRelativeRef(ref, schema, baseURL)

        "null" == remoteRelativeRefSchema?.jsonSchema?.getNull()?.let { throw IllegalStateException() }
        // A resolved schema whose JSON is the literal null is rejected.
        if (remoteRelativeRefSchema?.jsonSchema?.getRawValue() == "null") throw IllegalStateException()

        return remoteRelativeRefSchema ?: throw IllegalStateException()
    }

    /**
     * Handles refs with no scheme, host or path, such as "#/definitions/a", by reading the
     * fragment as a pointer into this same schema. The class's own base URL is passed only when
     * the schema has no `$id`. Any other ref, such as "other.json#/a", yields null.
     */
    private fun resolveAbsoluteJSONPointerRef(ref: String, schema: JSONInterface): SchemaInterface? {

        val uri = try {
            URI(ref)
        } catch (error: Exception) {
            throw IllegalStateException()
        }
        val pointer = uri.jsonPointer()

        if (uri.scheme == null && uri.host == null) {
            if (uri.path == "" || uri.path == null) {
                if (pointer != null) {
                    val id = schema.obj?.get("\$id")?.string
                    return SchemaFactory.getSchema(context, schema.stringify(), pointer.stringValue!!, Draft07().id, getLocator, if (id == null) baseURL else null)
                }
            }
        }
        return null
    }

    private fun resolveRemoteAbsoluteRef(ref: String, schema: JSONInterface, baseURL: URL): SchemaInterface? {

        getLocator ?: throw NoLocatorExceptions()

        val uri = try {
            URI(ref)
        } catch (error: Exception) {
            throw IllegalStateException()
        }

        if (uri.scheme != null && uri.host != null) {
            if (URLUtil.isValidUrl(ref)) {
                // A failed fetch falls back to an empty JSON object. Draft 07 is forced only when
                // the fetched document lacks `$schema`, and the ref becomes its base only when it
                // lacks `$id`.
                val fetch = getLocator!!.fetch(ref) ?: JSON()
                val fetchSchemaKeyword = fetch.obj?.get("\$schema")?.string
                val fetchIDKeyword = fetch.obj?.get("\$id")?.string

                return SchemaFactory.getSchema(
                        context,
                        fetch.stringify(),
                        uri.jsonPointer()?.stringValue ?: "",
                        if (fetchSchemaKeyword == null) Draft07().id else null,
                        getLocator,
                        if (fetchIDKeyword == null) URL(ref) else null)
            }
        }
        return null
    }

    private fun resolveRemoteRelativeRef(ref: String, schema: JSONInterface, baseURL: URL): SchemaInterface? {
        getLocator ?: throw NoLocatorExceptions()

        val uri = try {
            URI(ref)
        } catch (error: Exception) {
            throw IllegalStateException()
        }

        val url = try {
            URL(baseURL, ref)
        } catch (error: MalformedURLException) {
            null
        }

        if (uri.scheme == null && uri.host == null && url != null) {
            val fetch = getLocator!!.fetch(url.toString()) ?: JSON()
            val fetchSchemaKeyword = fetch.obj?.get("\$schema")?.string
            val fetchIDKeyword = fetch.obj?.get("\$id")?.string

            return SchemaFactory.getSchema(
                    context,
                    fetch.stringify(),
                    uri.jsonPointer()?.stringValue ?: "",
                    if (fetchSchemaKeyword == null) Draft07().id else null,
                    getLocator,
                    if (fetchIDKeyword == null) url else null
            )
        }
        return null
    }

    private fun resolveIDRefRecursively(
            ref: String,
            schema: JSONInterface,
            refBaseURL: URL,
            scope: String,
            internalPointer: String = ""
    ): Pair<SchemaInterface?, String> {

        val absoluteRef = try {
            URL(refBaseURL, ref).toString()
        } catch (error: MalformedURLException) {
            URI.create(ref).toString()
        }
        var scope = scope
        // Throws when the inherited scope is not an absolute URL. Recursive calls catch this,
        // while the top-level call lets it escape from resolve.
        val absoluteScope = URL(scope)
        schema.obj?.get("\$id")?.string?.let { scope = it }

        val absoluteScopeString = try {
            URL(absoluteScope, scope).toString()
        } catch (error: MalformedURLException) {
            URI.create(scope).toString()
        }


        // Any of the four comparisons matches, so both relative and resolved forms of the ref and
        // scope count.
        if (ref == scope || ref == absoluteScopeString || scope == absoluteRef || absoluteScopeString == absoluteRef) {
            val dummySchema = SchemaFactory.getSchema(context, schema.stringify(), idDraft = Draft07().id, locator = getLocator)
            return Pair(dummySchema, internalPointer)
        }

        schema.obj?.get("definitions")?.obj?.let {
            var resolvedSchema: SchemaInterface? = null
            var resolvedPointer = internalPointer
            for (definition in it.entries) {

                val definitionCouldBeDraftNotSupport = try {
                    val draft = Draft07()
                    SchemaFactory.getSchema(context, schema.stringify(), "/definitions/${definition.key}", draft.id, getLocator)
                } catch (error: Exception) {
                    // Definitions that SchemaFactory cannot build are skipped.
                    continue
                }

                try {
                    val refPair = resolveIDRefRecursively(ref, definitionCouldBeDraftNotSupport.jsonSchema!!, refBaseURL, absoluteScopeString, "$internalPointer/definitions/${definition.key}")

                    val resolvedRef = refPair.first
                    val updatedPointer = refPair.second
                    // The loop keeps overwriting, so when several definitions match, the last one
                    // wins.
                    if (resolvedRef != null && updatedPointer.isNotEmpty()) {
                        resolvedSchema = resolvedRef
                        resolvedPointer = updatedPointer
                    }
                } catch (error: MalformedURLException) {
                    // definitions whose scope is not a valid URL are skipped
                }
            }
            // A definitions object with no matching entry still returns a null schema.
            return Pair(resolvedSchema, resolvedPointer)
        }
        return Pair(null, internalPointer)
    }
}
