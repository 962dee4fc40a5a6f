/*
 * Lists the builder failure kinds as a sealed hierarchy, each carrying the scope it concerns plus
 * any extra detail; the when in BuilderError must gain a branch for each new case.
 */
package com.velvetor.jessui.builder.utilities

sealed class BuilderErrorType {
    /**
     * Unknown and BuilderValidationError allow a null scope; the other cases always name one.
     */
    data class Unknown(val scope: String? = null, val error: Throwable) : BuilderErrorType()
    data class CannotAddIncrementToPreviousBuild(val scope: String) : BuilderErrorType()
    data class CannotInferType(val scope: String) : BuilderErrorType()
    data class CannotSatisfyDependency(val scope: String, val dependency: String) : BuilderErrorType()
    data class CannotBuildHiddenScope(val scope: String) : BuilderErrorType()
    data class CannotAddValueToInstance(val scope: String) : BuilderErrorType()
    data class BuilderValidationError(val scope: String? = null, val validationErrors: Map<String, Array<String>>?) : BuilderErrorType()
}
