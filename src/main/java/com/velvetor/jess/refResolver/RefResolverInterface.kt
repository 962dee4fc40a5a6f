/*
 * Declares what a `$ref` resolver provides: resolving a reference within a schema against a base
 * URL, accepting a locator for fetches, and holding a base URL.
 */
package com.velvetor.jess.refResolver

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.locator.LocatorInterface
import com.velvetor.jess.schema.SchemaInterface

import java.net.MalformedURLException
import java.net.URL

interface RefResolverInterface {
    @Throws(MalformedURLException::class)
    fun resolve(ref: String, schema: JSONInterface, baseURL: URL): SchemaInterface
    fun set(locator: LocatorInterface)
    var baseURL: URL
}
