/*
 * Implements the numeric keywords multipleOf, minimum, maximum, exclusiveMinimum and
 * exclusiveMaximum, each comparing the instance's double value with the schema's. All five follow
 * one pattern. A schema value with no double is reported as a schema error without a localized
 * message. An instance with no double yields no errors, so non-numbers pass these keywords.
 * Otherwise a failed comparison yields one error whose localized message comes from resources. The
 * four bound checks hand the comparison to Utils.validateDoubleLength, choosing an operator pair
 * and a trailing flag.
 */
package com.velvetor.jess.validation

import android.content.Context
import com.velvetor.jess.R
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.utils.LengthOperator
import com.velvetor.jess.utils.Utils
import java.math.BigDecimal

fun Validator07.numericMultipleOf(context: Context, instance: JSONInterface, multipleOf: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	var errors = arrayOf<ValidationError>()

	multipleOf.double?.let { multipleOfInt ->
		instance.double?.let { instanceInt ->
			val divResult = instanceInt / multipleOfInt
			// Zero is accepted before any division result is used.
			if (instanceInt == 0.0) {
				errors = emptyArray()
			} else if (divResult == Math.floor(divResult) || (multipleOfInt != 0.0 &&
					BigDecimal.valueOf(instanceInt).remainder(BigDecimal.valueOf(multipleOfInt)).signum() == 0)) {
				errors = emptyArray()
			} else {
				val errorMsg = context.getString(R.string.wrong_value_numeric_not_multiple)
				val error = ValidationError(errorMsg,
						"The value entered is not a multiple of `" + multipleOfInt + "`",
						paths)
				errors = arrayOf(error)
			}
		} ?: run {
			errors = emptyArray()
		}
	} ?: run {
		val error = ValidationError(null,
				"schema `multipleOf` must be a number: `" + multipleOf.stringify() + "`",
				paths)
		errors = arrayOf(error)
	}


	return errors
}

fun Validator07.numericMinimum(context: Context, instance: JSONInterface, minimum: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	var errors = arrayOf<ValidationError>()

	minimum.double?.let { minInt ->
		instance.double?.let { instInt ->
			if (Utils.validateDoubleLength(LengthOperator.MAJOR_EQUAL, LengthOperator.MAJOR, instInt, minInt, false)) {
				errors = emptyArray()
			} else {
				val errorMsg = context.resources.getString(R.string.wrong_value_numeric_min_unreached,
						minimum.stringify())
				val error = ValidationError(errorMsg,
						"The value entered must be greater than or equal to `" + minimum.stringify() + "`",
						paths)
				errors = arrayOf(error)
			}
		} ?: run {
			errors = emptyArray()
		}
	} ?: run {
		val error = ValidationError(null,
				"schema `minimum` must be a number: `" + minimum.stringify() + "`",
				paths)
		errors = arrayOf(error)
	}

	return errors
}

fun Validator07.numericMaximum(context: Context, instance: JSONInterface, maximum: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	var errors = arrayOf<ValidationError>()

	maximum.double?.let { maxInt ->
		instance.double?.let { instInt ->
			if (Utils.validateDoubleLength(LengthOperator.MINOR_EQUAL, LengthOperator.MINOR, instInt, maxInt, false)) {
				errors = emptyArray()
			} else {
				val errorMsg = context.resources.getString(R.string.wrong_value_numeric_max_exceeded,
						maximum.stringify())
				val error = ValidationError(errorMsg,
						"The value entered must be less than or equal to `" + maximum.stringify() + "`",
						paths)
				errors = arrayOf(error)
			}
		} ?: run {
			errors = emptyArray()
		}
	} ?: run {
		val error = ValidationError(null,
				"schema `maximum` must be a number: `" + maximum.stringify() + "`",
				paths)
		errors = arrayOf(error)
	}

	return errors
}

fun Validator07.numericExclusiveMinimum(context: Context, instance: JSONInterface, minimum: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	var errors = arrayOf<ValidationError>()

	minimum.double?.let { minInt ->
		instance.double?.let { instInt ->
			if (Utils.validateDoubleLength(LengthOperator.MAJOR_EQUAL, LengthOperator.MAJOR,
					instInt,
					minInt,
					true)) {
				errors = emptyArray()
			} else {
				val errorMsg = context.resources.getString(R.string.wrong_value_numeric_exclusive_min_unreached,
						minimum.stringify())
				val error = ValidationError(errorMsg,
						"The value entered must be greater than `" + minimum.stringify() + "`",
						paths)
				errors = arrayOf(error)
			}

		} ?: run {
			errors = emptyArray()
		}
	} ?: run {
		val error = ValidationError(null,
				"schema `exclusiveMinimum` must be a number: `" + minimum.stringify() + "`",
				paths)
		errors = arrayOf(error)
	}

	return errors
}

fun Validator07.numericExclusiveMaximum(context: Context, instance: JSONInterface, maximum: JSONInterface, constraintParent: JSONInterface, completeSchema: JSONInterface, paths: ValidationPaths): Array<ValidationError> {
	var errors = arrayOf<ValidationError>()

	maximum.double?.let { maxInt ->
		instance.double?.let { instInt ->
			if (Utils.validateDoubleLength(LengthOperator.MINOR_EQUAL, LengthOperator.MINOR,
					instInt,
					maxInt,
					true)) {
				errors = emptyArray()
			} else {
				val errorMsg = context.resources.getString(R.string.wrong_value_numeric_exclusive_max_exceeded,
						maximum.stringify())
				val error = ValidationError(errorMsg,
						"The value entered must be less than `" + maximum.stringify() + "`",
						paths)
				errors = arrayOf(error)
			}
		} ?: run {
			errors = emptyArray()
		}
	} ?: run {
		val error = ValidationError(null,
				"schema `exclusiveMaximum` must be a number: `" + maximum.stringify() + "`",
				paths)
		errors = arrayOf(error)
	}

	return errors
}
