/*
 * Adapts validateRelativeJsonPointer to the (Context, String, ValidationPaths) function type.
 * Invoking this stateless object delegates directly and returns whatever error array comes back.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationRelativeJsonPointerFormat :
    (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validateRelativeJsonPointer(context, value, paths)
    }
}
