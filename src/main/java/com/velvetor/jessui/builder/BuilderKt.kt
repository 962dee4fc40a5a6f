package com.velvetor.jessui.builder

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.builder.utilities.UISchemaBuilder

/**
 * Builds the UI schema of the property [key] (scope [pointer]) of an object, as one of the
 * concurrent tasks of [Builder.build]. Its pointer in the UI schema uses the declaration index
 * [order], which is also stored under "order" so the properties can be sorted back into
 * declaration order once every task is done. A property whose scope is in [keysToRemove] (its
 * dependencies are not satisfied) is still built, only disabled. [properties] and
 * [propertiesToRemove] are the object's property map and the scopes already left out; the caller
 * skips those scopes before starting the task.
 *
 * Tasks run in parallel, so the result is added to [propertiesList] under its lock.
 */
internal suspend fun buildProperty(
    pointer: String,
    order: Int,
    key: String,
    builder: Builder,
    properties: Map<String, JSONInterface?>,
    request: BuildRequest,
    propertiesToRemove: List<String>,
    keysToRemove: List<String>,
    propertiesList: MutableList<MutableMap<String, Any?>>
): Boolean {
    var built = builder.internalRawBuild(
        request.instance,
        pointer,
        "${request.uiSchemaPointer}/properties/$order",
        request.requiredFields,
        errorsScopes = request.errorsScopes
    )

    if (pointer in keysToRemove) {
        built = UISchemaBuilder()
            .setI18n(builder.i18n)
            .setUISchema(built)
            .setDisabled(true)
            .build()
    }

    built[UISchema.Keys.Order.key] = order

    return synchronized(propertiesList) {
        propertiesList.add(built)
    }
}
