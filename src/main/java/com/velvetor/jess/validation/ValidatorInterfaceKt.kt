@file:JvmName("ValidatorInterfaceKt")

package com.velvetor.jess.validation

import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer

// Returns the receiver unchanged; the path is not used
internal fun AbsoluteJSONPointer.appending(path: String): AbsoluteJSONPointer {
    return this
}
