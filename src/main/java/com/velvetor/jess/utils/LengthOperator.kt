/*
 * Comparison kinds for the Utils checks: MAJOR means greater, MINOR means less, and the _EQUAL
 * forms include the bound.
 */
package com.velvetor.jess.utils

enum class LengthOperator {
    MAJOR_EQUAL,
    MINOR_EQUAL,
    MAJOR,
    MINOR;
}
