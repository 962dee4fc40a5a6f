/*
 * Holds a JSON Pointer, with an optional leading '#', as normalized text plus the unescaped
 * reference tokens derived from it during construction, and builds child pointers by appending
 * keys or indices. A companion helper turns schema paths into data paths by dropping "properties"
 * and "items" keyword segments.
 */
package com.velvetor.jess.jsonPointer

import android.net.Uri

class AbsoluteJSONPointer constructor(stringValue: String = "") : JSONPointerInterface {
    override val stringValue: String?
    val raw: Array<String>?

    init {
        var mutableString: String = stringValue
        if (mutableString.startsWith("#")) {
            mutableString = mutableString.substringAfter('#')
        }

        // Empty text means the whole document (""); text not starting with "/" is not a pointer
        // and yields null.
        this.stringValue = when {
            mutableString.isEmpty() -> ""
            mutableString.startsWith("/") -> mutableString
            else -> null
        }

        // Must come after the stringValue assignment because getRawValue reads it; e.g. "#/a~1b/c"
        // gives tokens ["a/b", "c"].
        this.raw = getRawValue()

    }

    /**
     * The key is concatenated as is, without ~0/~1 escaping.
     */
    fun appending(key: String): AbsoluteJSONPointer {
        return AbsoluteJSONPointer(this.stringValue + "/" + key)
    }

    fun appending(key: Int): AbsoluteJSONPointer {
        return AbsoluteJSONPointer(this.stringValue + "/" + key)
    }

    private fun getRawValue(): Array<String>? {
        // ~1 is decoded before ~0, so the token "~01" becomes "~1" rather than "/".
        return when (this.stringValue) {
            null -> null
            "" -> arrayOf()
            else -> this.stringValue.removePrefix("/")
                    .split("/")
                    .map { it.replace("~1", "/").replace("~0", "~") }
                    .toTypedArray()

        }
    }

    companion object {
        fun stripJsonSchemaKeywords(pointer: String): String {
            val uri = Uri.parse(pointer)
            val host = uri.host

            var mutablepointer = pointer
            // When the input has a non-empty host, only its fragment is processed.
            if (host != null && !host.isEmpty()) {
                mutablepointer = uri.fragment ?: ""
            }

            // A "properties" or "items" segment right after the "properties" keyword is a real key; mark it so it survives the stripping below
            val bits = mutablepointer.split("/").toMutableList()
            bits.indices.forEach { i ->
                if (i > 0) {
                    // The check sees earlier replacements because bits is changed in place, so
                    // "/properties/items/properties/name" marks only "items" and ends as
                    // "/items/name".
                    if ((bits[i] == "properties" || bits[i] == "items") && bits[i - 1] == "properties") {
                        bits[i] = if (bits[i] == "properties") "{{p}}" else "{{i}}"
                    }
                }
            }

            var mutablePointer = "/" + bits.joinToString("/")
            // Input that already starts with "/" leaves an empty first segment, which would
            // otherwise double the slash.
            if (mutablePointer.startsWith("//")) {
                mutablePointer = mutablePointer.removePrefix("/")
            }

            mutablePointer = mutablePointer.replace(Regex("/properties(?=/|$)"), "")
            mutablePointer = mutablePointer.replace(Regex("/items(?=/|$)"), "")
            mutablePointer = mutablePointer.replace("/{{p}}", "/properties")
            mutablePointer = mutablePointer.replace("/{{i}}", "/items")

            return mutablePointer
        }
    }
}
