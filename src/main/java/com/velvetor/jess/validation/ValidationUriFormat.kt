/*
 * Wraps validateURI as a singleton function value. Its expression-bodied invoke forwards all three
 * arguments and returns that call's errors.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationUriFormat : (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> = validateURI(context, value, paths)
}
