/*
 * Holds one validation failure, exposed read-only: an optional user-facing message, a log text and
 * the paths where it occurred.
 */
package com.velvetor.jess.validation

class ValidationError(
    private val errorMessage: String?,
    private val errorLog: String,
    private val errorPaths: ValidationPaths
) {
    /**
     * The message doubles as the log text.
     */
    constructor(message: String?, paths: ValidationPaths) : this(message, message ?: "", paths)

    val message: String?
        get() = errorMessage

    val log: String
        get() = errorLog

    val paths: ValidationPaths
        get() = errorPaths
}
