/*
 * Returns a fresh random UUID string as a stanza id; UUID strings always have 36 characters, so
 * the loop body runs once.
 */
package com.nordabex.velvetor.chat.utils;

import java.util.UUID;

public class VelvetorStanzaIdUtils {

    public static String newStanzaId() {
        String generatedString = "";
        do {
            generatedString = UUID.randomUUID().toString();
        } while (generatedString.length() == 0);

        return generatedString;
    }
}
