/*
 * Wraps validationTime as a singleton function value. Its invoke passes context, value and paths
 * straight through and returns the resulting errors.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationTimeFormat : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validationTime(context, value, paths)
    }
}
