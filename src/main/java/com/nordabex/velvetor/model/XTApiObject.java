/*
 * Reports whether a value is present, treating any non-null object as present.
 */
package com.nordabex.velvetor.model;

public class XTApiObject {

    public boolean isDictionaryContainKey(Object value) {
        if (value != null) {
            return true;
        }
        return false;
    }
}
