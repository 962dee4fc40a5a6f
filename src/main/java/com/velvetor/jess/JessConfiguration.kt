/*
 * Holds process-wide settings: a base URL that can be replaced at any time, and a custom schema
 * map that only the first setCustomSchema call stores.
 */
package com.velvetor.jess

import com.velvetor.jess.schema.SchemaInterface
import java.net.URL
import kotlin.reflect.KClass

internal object JessConfiguration {
    var baseUrl: URL? = null
    private var customSchemaMap: Map<String, KClass<out SchemaInterface>>? = null
    fun setCustomSchema(customSchema: Map<String, KClass<out SchemaInterface>>) {
        if (customSchemaMap == null) customSchemaMap = customSchema
    }

    fun getCustomSchema(): Map<String, KClass<out SchemaInterface>>? {
        return customSchemaMap
    }
}
