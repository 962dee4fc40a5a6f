/*
 * Wraps validateRegex as a singleton function value. Its invoke passes context, value and paths
 * through unchanged and returns the resulting errors.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationRegexFormat : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validateRegex(context, value, paths)
    }
}
