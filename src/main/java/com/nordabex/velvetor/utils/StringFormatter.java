package com.nordabex.velvetor.utils;

import java.nio.charset.StandardCharsets;

/**
 * String helpers for raw byte output.
 */
public class StringFormatter {

    /**
     * Returns a string holding one char per UTF-8 byte of the value, so that
     * DataOutputStream.writeBytes (which keeps only the low eight bits of each char) writes the
     * value as UTF-8. A null value gives an empty string.
     */
    public static String convertStringToUTF8(String value) {
        if (value == null) {
            return "";
        }
        return new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
