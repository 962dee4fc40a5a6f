package com.velvetor.jess.validation

import android.content.Context
import com.nordabex.velvetor.R
import java.net.URI
import java.net.URISyntaxException
import java.util.regex.PatternSyntaxException

/*
 * The checks behind the draft 07 "format" objects. Each returns no error for a valid value and one
 * error otherwise; the user message names the format.
 */

private fun formatErrors(context: Context, valid: Boolean, format: String, value: String, paths: ValidationPaths): Array<ValidationError> {
    if (valid) return emptyArray()
    return arrayOf(
        ValidationError(
            context.getString(R.string.wrong_value_string_format, format),
            "`$value` is not a valid `$format`",
            paths
        )
    )
}

private val fullDateRegex = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")
private val fullTimeRegex = Regex("^(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?([zZ]|[+-](\\d{2}):(\\d{2}))$")

/** RFC 3339 full-date, e.g. "2020-02-29"; the day must exist in that month. */
private fun isFullDate(value: String): Boolean {
    val match = fullDateRegex.matchEntire(value) ?: return false
    val year = match.groupValues[1].toInt()
    val month = match.groupValues[2].toInt()
    val day = match.groupValues[3].toInt()
    if (month !in 1..12) return false
    val leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
    val days = when (month) {
        2 -> if (leap) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
    return day in 1..days
}

/** RFC 3339 full-time, e.g. "23:59:60.5+02:00" (a leap second is allowed); the offset is required. */
private fun isFullTime(value: String): Boolean {
    val match = fullTimeRegex.matchEntire(value) ?: return false
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    val second = match.groupValues[3].toInt()
    if (hour > 23 || minute > 59 || second > 60) return false
    val offsetHour = match.groupValues[6]
    val offsetMinute = match.groupValues[7]
    if (offsetHour.isNotEmpty() && (offsetHour.toInt() > 23 || offsetMinute.toInt() > 59)) return false
    return true
}

internal fun validateDate(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    return formatErrors(context, isFullDate(value), "date", value, paths)
}

/** RFC 3339 date-time: a full-date, "T" (either case), a full-time. */
internal fun validateDateTime(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    val separator = value.indexOfFirst { it == 'T' || it == 't' }
    val valid = separator > 0 && isFullDate(value.substring(0, separator)) && isFullTime(value.substring(separator + 1))
    return formatErrors(context, valid, "date-time", value, paths)
}

internal fun validationTime(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    return formatErrors(context, isFullTime(value), "time", value, paths)
}

private val hostnameLabelRegex = Regex("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$")

/** RFC 1123 host name: dot-separated labels of 1 to 63 letters, digits and inner hyphens, 253 characters at most. */
internal fun validateHostname(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    val name = value.removeSuffix(".")
    val valid = name.isNotEmpty() && name.length <= 253 && name.split(".").all { hostnameLabelRegex.matches(it) }
    return formatErrors(context, valid, "hostname", value, paths)
}

/** Dotted quad of four decimal numbers 0 to 255, without leading zeros. */
private fun isIPv4(value: String): Boolean {
    val parts = value.split(".")
    if (parts.size != 4) return false
    return parts.all { part ->
        part.isNotEmpty() && part.length <= 3 && part.all { it in '0'..'9' } &&
            (part.length == 1 || part[0] != '0') && part.toInt() <= 255
    }
}

internal fun validationIPv4(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    return formatErrors(context, isIPv4(value), "ipv4", value, paths)
}

/**
 * RFC 4291 text form: eight groups of 1 to 4 hex digits, one "::" standing for one or more zero
 * groups, and an optional dotted quad in place of the last two groups. Zone ids are not accepted.
 */
private fun isIPv6(value: String): Boolean {
    if (value.isEmpty() || value.count { it == ':' } < 2) return false
    val halves = value.split("::")
    if (halves.size > 2) return false

    fun groupsOf(text: String, allowIPv4: Boolean): Int? {
        if (text.isEmpty()) return 0
        val groups = text.split(":")
        var count = 0
        for ((index, group) in groups.withIndex()) {
            if (index == groups.lastIndex && allowIPv4 && group.contains('.')) {
                if (!isIPv4(group)) return null
                count += 2
            } else {
                if (group.isEmpty() || group.length > 4 || !group.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
                count++
            }
        }
        return count
    }

    return if (halves.size == 2) {
        val head = groupsOf(halves[0], false) ?: return false
        val tail = groupsOf(halves[1], true) ?: return false
        head + tail <= 7
    } else {
        groupsOf(value, true) == 8
    }
}

internal fun validationIPv6(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    return formatErrors(context, isIPv6(value), "ipv6", value, paths)
}

/** RFC 6901: empty, or "/"-prefixed tokens in which "~" is only followed by "0" or "1". */
private fun isJsonPointer(value: String): Boolean {
    if (value.isEmpty()) return true
    if (!value.startsWith("/")) return false
    value.forEachIndexed { index, c ->
        if (c == '~' && (index == value.lastIndex || value[index + 1] !in "01")) return false
    }
    return true
}

internal fun validateJsonPointer(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    return formatErrors(context, isJsonPointer(value), "json-pointer", value, paths)
}

private val relativePrefixRegex = Regex("^(0|[1-9][0-9]*)(.*)$", RegexOption.DOT_MATCHES_ALL)

/** A non-negative integer followed by "#" or by a JSON pointer (possibly empty), e.g. "1/a" or "0#". */
internal fun validateRelativeJsonPointer(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    val rest = relativePrefixRegex.matchEntire(value)?.groupValues?.get(2)
    val valid = rest != null && (rest == "#" || isJsonPointer(rest))
    return formatErrors(context, valid, "relative-json-pointer", value, paths)
}

internal fun validateRegex(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    val valid = try {
        Regex(value)
        true
    } catch (e: PatternSyntaxException) {
        false
    }
    return formatErrors(context, valid, "regex", value, paths)
}

/** An absolute URI (one with a scheme), as RFC 3986 defines it. */
internal fun validateURI(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    val valid = try {
        URI(value).scheme != null
    } catch (e: URISyntaxException) {
        false
    }
    return formatErrors(context, valid, "uri", value, paths)
}

private val uriTemplateVarspecRegex = Regex("^([A-Za-z0-9_]|%[0-9A-Fa-f]{2})(\\.?([A-Za-z0-9_]|%[0-9A-Fa-f]{2}))*(:[1-9][0-9]{0,3}|\\*)?$")

/**
 * RFC 6570: literal text (no spaces, quotes, angle brackets, backslash, caret, backtick or pipe,
 * and "%" only as a percent escape) and "{...}" expressions holding an optional operator and a
 * comma-separated list of variables, each with an optional ":length" or "*" modifier.
 */
internal fun validateURITemplate(context: Context, value: String, paths: ValidationPaths): Array<ValidationError> {
    fun isValid(): Boolean {
        var i = 0
        while (i < value.length) {
            val c = value[i]
            when {
                c == '{' -> {
                    val end = value.indexOf('}', i)
                    if (end < 0) return false
                    var expression = value.substring(i + 1, end)
                    if (expression.isNotEmpty() && expression[0] in "+#./;?&=,!@|") expression = expression.substring(1)
                    if (expression.isEmpty() || expression.split(",").any { !uriTemplateVarspecRegex.matches(it) }) return false
                    i = end + 1
                    continue
                }
                c == '%' -> {
                    if (i + 2 > value.lastIndex) return false
                    if (!value.substring(i + 1, i + 3).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return false
                    i += 3
                    continue
                }
                c <= ' ' || c in "\"'<>\\^`|}" || c.code == 0x7f -> return false
            }
            i++
        }
        return true
    }
    return formatErrors(context, isValid(), "uri-template", value, paths)
}
