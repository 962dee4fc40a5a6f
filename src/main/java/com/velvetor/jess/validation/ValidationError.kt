package com.velvetor.jess.validation

/**
 * A read-only holder; only the message may be null.
 */
class ValidationError(
    private val errorMessage: String?,
    private val errorLog: String,
    private val errorPaths: ValidationPaths
) {
    val message: String?
        get() = errorMessage

    val log: String
        get() = errorLog

    val paths: ValidationPaths
        get() = errorPaths
}
