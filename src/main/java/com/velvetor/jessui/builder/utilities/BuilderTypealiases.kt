package com.velvetor.jessui.builder.utilities

/**
 * Property name to the names of the properties it depends on, as in a schema's "dependencies".
 */
typealias Dependencies = Map<String, Array<String>>

/**
 * Scope URIs of the validation errors, e.g. "http://localhost#/properties/a".
 */
typealias Errors = Array<String>
