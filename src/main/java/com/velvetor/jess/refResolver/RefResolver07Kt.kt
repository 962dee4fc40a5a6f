/*
 * Turns a URI into an absolute JSON pointer: its fragment when present, an empty pointer for
 * scheme-and-host URIs without one, otherwise null.
 */
@file:JvmName("RefResolver07Kt")

package com.velvetor.jess.refResolver

import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer

import java.net.URI

fun URI.jsonPointer(): AbsoluteJSONPointer? {
    this.fragment?.let {
        return AbsoluteJSONPointer(it)
    }
    if (!this.scheme.isNullOrEmpty() && !this.host.isNullOrEmpty()) {
        return AbsoluteJSONPointer()
    }
    return null
}
