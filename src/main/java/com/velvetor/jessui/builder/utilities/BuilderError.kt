/*
 * Wraps a BuilderErrorType in a throwable, and the scope property pulls the scope out of whichever
 * case the type holds, so callers can read it without matching on the type.
 */
package com.velvetor.jessui.builder.utilities

data class BuilderError(val type: BuilderErrorType) : Throwable() {
    val scope: String?
        get() = when (val t = type) {
            is BuilderErrorType.Unknown -> t.scope
            is BuilderErrorType.CannotAddIncrementToPreviousBuild -> t.scope
            is BuilderErrorType.CannotInferType -> t.scope
            is BuilderErrorType.CannotSatisfyDependency -> t.scope
            is BuilderErrorType.CannotBuildHiddenScope -> t.scope
            is BuilderErrorType.CannotAddValueToInstance -> t.scope
            is BuilderErrorType.BuilderValidationError -> t.scope
        }
}
