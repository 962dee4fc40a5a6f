/*
 * Singleton function value over validationIPv6. Calling it forwards the context, string and paths
 * unchanged and returns that call's error array.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationIPv6Format : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validationIPv6(context, value, paths)
    }
}
