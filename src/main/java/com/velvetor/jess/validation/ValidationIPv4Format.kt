/*
 * Singleton function value over validationIPv4. Calling it forwards the context, string and paths
 * unchanged and returns that call's errors.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationIPv4Format : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validationIPv4(context, value, paths)
    }
}
