/*
 * Wraps validateURITemplate as a singleton function value. Its expression-bodied invoke forwards
 * context, value and paths and returns the errors.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationUriTemplateFormat : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths,
    ): Array<ValidationError> = validateURITemplate(context, value, paths)
}
