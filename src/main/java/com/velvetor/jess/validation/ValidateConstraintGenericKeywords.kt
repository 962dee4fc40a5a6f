/*
 * Checks an instance against the `enum` and `const` keywords, comparing whole values with
 * Utils.deepEqual. Each returns an empty array on a match and exactly one ValidationError
 * otherwise.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.velvetor.jess.R
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.utils.Utils

fun Validator07.genericsEnum(context: Context, instance: JSONInterface, enum: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	var errors = arrayOf<ValidationError>()

	// A non-array `enum` is a schema fault rather than an instance fault, so it is reported
	// without a localized message. An empty array never matches, so every instance fails.
	enum.array?.let { schemaArray ->
		var found = false
		// This is a linear scan that stops at the first deep-equal element.
		for (i in schemaArray.indices) {
			if (Utils.deepEqual(schemaArray[i], instance)) {
				found = true
				break
			}
		}

		if (found) {
			errors = emptyArray()
		} else {
			val errorMsg = context.resources.getString(R.string.wrong_value_enum_not_included, enum.stringify())
			val error = ValidationError(errorMsg,
					"The value entered is not among the allowed values `" + enum.stringify() + "`",
					paths)
			errors = arrayOf(error)
		}
	} ?: run {
		val error = ValidationError(null,
				"schema `enum` must be an array: `" + enum.stringify() + "`",
				paths)
		errors = arrayOf(error)
	}

	return errors
}

fun Validator07.genericsConst(context: Context, instance: JSONInterface, const: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	var errors = arrayOf<ValidationError>()

	if (Utils.deepEqual(instance, const)) {
		errors = emptyArray()
	} else {
		// A mismatch carries no localized message, only detail text that quotes both values.
		val error = ValidationError(null,
				"`" + instance.stringify() + "` is not equal to const `" + const.stringify() + "`",
				paths)
		errors = arrayOf(error)
	}

	return errors
}
