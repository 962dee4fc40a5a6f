package com.nordabex.velvetor.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan

import java.util.regex.Pattern

/**
 * Count how many times the string provided as parameter appears in this string
 *
 * @param subString - the string to be searched on this string
 */
fun String.countOccurrencesOf(subString: String): Int {
    require(subString.isNotEmpty()) { "subString must not be empty" }

    // subString is compiled as a regular expression and matches do not overlap, so
    // "aaaa".countOccurrencesOf("aa") is 2.
    val pattern = Pattern.compile(subString)
    val matcher = pattern.matcher(this)
    var count = 0
    while (matcher.find()) {
        count += 1
    }
    return count
}

/**
 * String extension function that turns the string on which the function is called
 * into a [SpannableString] containing [ClickableSpan] for all the tags present
 * of the type <a>string that will have this clickable span</a>
 *
 * @param clickableSpans - list of [ClickableSpan] that will be attached
 * to [SpannableString] based on the order of the param `clickableSpans`.
 * The first element of the list will be attached to the first tag found
 * in the original string and so on.
 * Note: The size of `clickableSpans` should match the number
 * of `<a>string that will have this clickable span</a>` tags
 */
fun String.asSpannableWithLinks(vararg clickableSpans: ClickableSpan): SpannableString {
    require(this.isNotEmpty()) { "string to parse should not be empty" }
    val openingTag = "<a>"
    val closingTag = "</a>"

    // Equal counts give each span exactly one opening and one closing tag.
    require(countOccurrencesOf(openingTag) == clickableSpans.size) {
        "the number of ClickableSpans and $openingTag tags is not equal"
    }
    require(countOccurrencesOf(closingTag) == clickableSpans.size) {
        "the number of ClickableSpans and $closingTag tags is not equal"
    }

    val originalString = this
    val startTagsPositions = arrayListOf<Int>()
    val endTagsPositions = arrayListOf<Int>()
    var strippedString = originalString


    // Positions are taken after the earlier tags are removed, so they index the final
    // strippedString. For "a <a>b</a> c" the start is 2 and the end is 3, giving "a b c" with the
    // span on "b".
    clickableSpans.forEach { _ ->
        startTagsPositions.add(strippedString.indexOf(openingTag))
        strippedString = strippedString.replaceFirst(openingTag, "")
        endTagsPositions.add(strippedString.indexOf(closingTag))
        strippedString = strippedString.replaceFirst(closingTag, "")
    }

    SpannableString(strippedString).apply {
        clickableSpans.forEachIndexed { index, clickableSpan ->
            setSpan(
                clickableSpan,
                startTagsPositions[index],
                endTagsPositions[index],
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return this
    }
}
