/*
 * Wraps validateDateTime as a singleton function value. Its invoke hands all three arguments to it
 * unchanged and returns that error array.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationDateTimeFormat : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validateDateTime(context, value, paths)
    }
}
