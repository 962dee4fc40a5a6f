/*
 * Receives a builder's outcomes: a built UI schema with its instance, instance scopes and
 * validation errors, a submitted instance, or a failure carried as a BuilderError.
 */
package com.velvetor.jessui.builder

import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.builder.utilities.BuilderError

interface BuilderDelegateInterface {
    fun onBuildUISchema(
        builder: Builder,
        uiSchema: JSONInterface,
        instance: JSONInterface,
        instanceScopes : Map<String,String>,
        validationErrors : Map<String,Array<String>>
    )
    fun onSubmit(builder: Builder, instance: JSONInterface)
    fun onFailBuildingUISchema(builder: Builder, error: BuilderError)
}
