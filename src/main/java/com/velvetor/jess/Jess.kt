package com.velvetor.jess

import android.content.Context
import com.velvetor.jess.locator.LocatorInterface
import com.velvetor.jess.schema.SchemaFactory
import com.velvetor.jess.schema.SchemaInterface
import java.net.URL
import kotlin.reflect.KClass

/**
 * Entry point for configuring the library and building schemas.
 */
class Jess {
    companion object {
        /**
         * This function allows the user to add a custom schema to the configuration, links a portion of the schema to a customized schema
         * @param map: a Map object containing urls and the joined schemas
         */
        fun config(map: Map<String, KClass<out SchemaInterface>>) {
            JessConfiguration.setCustomSchema(map)
        }

        /**
         * Arguments are passed on with internalPointer ahead of idDraft, the order
         * SchemaFactory.getSchema expects.
         */
        fun getSchema(
            context: Context,
            jsonSchema: String,
            idDraft: String? = null,
            internalPointer: String = "",
            locator: LocatorInterface? = null,
            baseURL: URL? = null
        ): SchemaInterface = SchemaFactory.getSchema(context, jsonSchema, internalPointer, idDraft, locator, baseURL)

        /**
         * Unlike the custom schema map, the base URL is replaced on every call, and null clears
         * it.
         */
        fun config(baseURL: URL?) {
            JessConfiguration.baseUrl = baseURL
        }


    }
}
