/*
 * Adapts validateJsonPointer to the (Context, String, ValidationPaths) function type. Invoking the
 * object delegates directly and returns whatever error array comes back.
 */
package com.velvetor.jess.validation

import android.content.Context

internal object ValidationJsonPointerFormat :
    (Context, String, ValidationPaths) -> Array<ValidationError> {
    override operator fun invoke(
        context: Context,
        value: String,
        paths: ValidationPaths
    ): Array<ValidationError> {
        return validateJsonPointer(context, value, paths)
    }
}
