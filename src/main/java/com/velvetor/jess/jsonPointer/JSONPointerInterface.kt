/*
 * Common contract for JSON pointers: their nullable text form.
 */
package com.velvetor.jess.jsonPointer

interface JSONPointerInterface {
    val stringValue: String?
}
