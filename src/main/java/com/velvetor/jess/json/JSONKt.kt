@file:JvmName("JSONKt")

package com.velvetor.jess.json

/**
 * Returns the first non-null field in this fixed order; arrays become typed arrays and objects
 * become maps, both converted recursively.
 */
fun JSONInterface.getRawValue(): Any? {
	if (this.string != null) {
		return this.string
	}

	if (this.boolean != null) {
		return this.boolean
	}

	if (this.int != null) {
		return this.int
	}

	if (this.double != null) {
		return this.double
	}

	if (this.float != null) {
		return this.float
	}

	if (this.array != null) {
		return this.array?.map { it.getRawValue() }?.toTypedArray()
	}

	if (this.obj != null) {
		return this.obj?.mapValues { it.value.getRawValue() }
	}

	if (this.`null` != null) {
		return this.`null`
	}

	return null
}

/**
 * Property form of getRawValue(); its JVM getter is renamed so it does not clash with that
 * function.
 */
val JSONInterface.rawValue: Any?
	@JvmName("rawValueOf")
	get() = getRawValue()
