/*
 * Lets validateHostname be passed as a function value. This field-less singleton forwards context,
 * value and paths and returns the result.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationHostnameFormat : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validateHostname(context, value, paths)
    }
}
