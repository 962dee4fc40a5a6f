/*
 * Builds one object property's UI schema at a pointer indexed by index.element, disables it when
 * its scope is among the unsatisfied dependencies, tags it with its name and appends it to the
 * list held by builtProperties.
 */
package com.velvetor.jessui.builder

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.builder.utilities.UISchemaBuilder
import kotlin.jvm.internal.Ref

/**
 * Builds the UI schema of a single property, disables it when its dependencies
 * are unsatisfied and adds it to [builtProperties].
 */
internal suspend fun Builder.buildMappedProperty(
    request: BuildRequest,
    propertyScope: String,
    index: Ref.IntRef,
    propertyName: String,
    unsatisfiedDependencies: List<String>,
    builtProperties: Ref.ObjectRef<ArrayList<Map<String, Any?>>>
): Boolean {
    // For example, a request pointer "#/ui" with index 2 gives "#/ui/properties/2".
    val uiSchemaPointer = "${request.uiSchemaPointer}/properties/${index.element}"

    var builtResult = internalRawBuild(
        request.instance,
        propertyScope,
        uiSchemaPointer,
        request.requiredFields?.toList(),
        errorsScopes = request.errorsScopes
    )

    if (propertyScope in unsatisfiedDependencies) {
        builtResult = UISchemaBuilder()
            .setI18n(i18n)
            .setUISchema(builtResult)
            .setDisabled(true)
            .build()
    }

    // PropertyOrderSorter reads this key to place the entry by the schema's order list.
    builtResult["propertyName"] = propertyName

    // ArrayList.add always returns true.
    return builtProperties.element.add(builtResult)
}
