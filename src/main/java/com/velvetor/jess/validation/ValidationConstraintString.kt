/*
 * Checks a JSON instance against the draft 07 string keywords minLength, maxLength, format and
 * pattern, each as a Validator07 extension that returns an empty array on success. Every check
 * first reads its schema keyword value; a wrong type gives one error with a null user message,
 * reporting a faulty schema rather than bad input. Only after that is the instance read, and a
 * non-string instance passes. Other failures carry a localized message from the context resources,
 * an English detail and the given paths.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.nordabex.velvetor.R
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.utils.LengthOperator
import com.velvetor.jess.utils.Utils
import java.util.regex.PatternSyntaxException

/**
 * Lengths count Unicode code points, so a character outside the BMP counts once. A non-string
 * instance passes; a bound that is not an integer is a schema error with no user message.
 */
fun Validator07.stringMinLength(context: Context, instance: JSONInterface, minLength: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	// The bound is read before the instance, so a non-integer bound is reported even when the
	// instance is not a string.
	val minLengthValue = minLength.int ?: return arrayOf(ValidationError(null,
			"schema `minLength` must be an integer: `" + minLength.stringify() + "`",
			paths))
	val string = instance.string ?: return emptyArray()

	// Counting code points rather than UTF-16 units: "a😀" has length 3 but counts 2, so minLength
	// 3 fails it.
	if (Utils.validateLength(LengthOperator.MAJOR_EQUAL, string.codePointCount(0, string.length), minLengthValue)) {
		return emptyArray()
	}
	val errorMsg = context.getString(R.string.wrong_value_string_min_length, minLength.stringify())
	return arrayOf(ValidationError(errorMsg,
			"The value entered must be at least `" + minLength.stringify() + "` characters long",
			paths))
}

fun Validator07.stringMaxLength(context: Context, instance: JSONInterface, maxLength: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	val maxLengthValue = maxLength.int ?: return arrayOf(ValidationError(null,
			"schema `maxLength` must be an integer: `" + maxLength.stringify() + "`",
			paths))
	val string = instance.string ?: return emptyArray()

	// MINOR_EQUAL passes a count equal to the bound: "ab" with maxLength 2 passes, "abc" fails.
	if (Utils.validateLength(LengthOperator.MINOR_EQUAL, string.codePointCount(0, string.length), maxLengthValue)) {
		return emptyArray()
	}
	val errorMsg = context.getString(R.string.wrong_value_string_max_length, maxLength.stringify())
	return arrayOf(ValidationError(errorMsg,
			"The value entered must be at most `" + maxLength.stringify() + "` characters long",
			paths))
}

/**
 * Formats this library knows are checked by the matching format object; any other format name is
 * accepted without a check, as draft 07 allows.
 */
fun Validator07.stringFormat(context: Context, instance: JSONInterface, format: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	val formatName = format.string ?: return arrayOf(ValidationError(null,
			"schema `format` must be a string: `" + format.stringify() + "`",
			paths))
	val string = instance.string ?: return emptyArray()

	// Each known name maps to its format object, used here as a function of context, value and
	// paths; unknown names give null.
	val checker: ((Context, String, ValidationPaths) -> Array<ValidationError>)? = when (formatName) {
		"date" -> ValidationDateFormat
		"date-time" -> ValidationDateTimeFormat
		"time" -> ValidationTimeFormat
		"hostname" -> ValidationHostnameFormat
		"ipv4" -> ValidationIPv4Format
		"ipv6" -> ValidationIPv6Format
		"json-pointer" -> ValidationJsonPointerFormat
		"relative-json-pointer" -> ValidationRelativeJsonPointerFormat
		"regex" -> ValidationRegexFormat
		"uri" -> ValidationUriFormat
		"uri-template" -> ValidationUriTemplateFormat
		else -> null
	}
	// An unknown format (null checker) yields no errors.
	return checker?.invoke(context, string, paths) ?: emptyArray()
}

/**
 * The pattern is matched anywhere in the string (not anchored), as ECMA 262 "test" does.
 */
fun Validator07.stringPattern(context: Context, instance: JSONInterface, pattern: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	val patternString = pattern.string ?: return arrayOf(ValidationError(null,
			"schema `pattern` must be a string: `" + pattern.stringify() + "`",
			paths))
	// Compiled before the instance type check, so an invalid pattern is reported even for a
	// non-string instance.
	val regex = try {
		Regex(patternString)
	} catch (e: PatternSyntaxException) {
		return arrayOf(ValidationError(null,
				"schema `pattern` is not a valid regular expression: `$patternString`",
				paths))
	}
	val string = instance.string ?: return emptyArray()

	// Unanchored search: pattern "b" accepts "abc", while "^b$" rejects it.
	if (regex.containsMatchIn(string)) {
		return emptyArray()
	}
	val errorMsg = context.getString(R.string.wrong_value_string_pattern)
	return arrayOf(ValidationError(errorMsg,
			"The value entered does not match the pattern `$patternString`",
			paths))
}
