package com.velvetor.jess.json;

/**
 * Marker for the JSON null value; all instances are equal.
 */
public final class JNull {

    @Override
    public boolean equals(Object other) {
        return other instanceof JNull;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "null";
    }
}
