package com.velvetor.jess.json;

import com.velvetor.jess.jsonPointer.JSONPointerInterface;

import java.util.Map;

/**
 * One JSON value. Exactly one of the typed getters gives a non-null result, except for numbers:
 * every number gives getDouble() and getFloat(), and an integral number also gives getInt().
 * Written with Java getters so that Kotlin reads them both as properties (obj, string, `null`)
 * and as getObj(), getString().
 */
public interface JSONInterface {

    String getString();

    Boolean getBoolean();

    /** Integral numbers only (1 and 1.0 alike), as a Long. */
    Long getInt();

    Double getDouble();

    Float getFloat();

    /** A copy of the elements; changing it does not change this value. */
    JSONInterface[] getArray();

    /** The live, mutable map of members, in document order. */
    Map<String, JSONInterface> getObj();

    /** Non-null only for the JSON null value. */
    JNull getNull();

    /**
     * JSON text of this value, except that a string value gives its bare text (no quotes), so it
     * can serve as a label or key.
     */
    String stringify();

    /**
     * RFC 6901 lookup: object members by key, array elements by index; the empty pointer gives this
     * value. Null when the pointer is invalid or names nothing. Empty reference tokens are skipped,
     * so "/" is this value too (the pointer the library builds for a root scope).
     */
    JSONInterface navigate(JSONPointerInterface pointer);

    /**
     * Writes newValue (a JSONInterface or a plain value: String, Number, Boolean, Map, array, List,
     * JNull or null) at the pointer, in place. The parent must exist: a missing member of an
     * existing object is created, an array index inserts before that element (appends when out of
     * range), and anything else leaves this value unchanged. The empty pointer replaces the whole
     * value.
     */
    void set(Object newValue, String at);

    /**
     * Removes the member or element at the pointer, in place (later elements shift down). The
     * empty pointer empties an object or array. Nothing happens when the pointer names nothing.
     */
    void remove(String pointer);
}
