/*
 * Models a JSON value in one Object field and fills it from three sources: Java values through
 * wrap, plain, toObject and toList; JSON text through the nested Parser; and other JSONInterface
 * implementations through their getters. navigate, set and remove split a JSON Pointer with tokens
 * and walk it with child and parentOf, changing the live map or list in place. equals, hashCode
 * and stringify also read through the getters, so other implementations are treated like this one.
 * getObj returns the live map, so edits made through it change this value.
 */
package com.velvetor.jess.json;

import com.velvetor.jess.jsonPointer.JSONPointerInterface;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable JSON value. Internally it holds null (JSON null), a String, a Boolean, a Long (integer
 * literals), a Double (other numbers), a List of JSONInterface (array) or a LinkedHashMap of
 * JSONInterface (object, members kept in document order).
 *
 * The constructors wrap the value they are given; JSON(String) parses text that holds a JSON
 * object or array and keeps any other text as a string value, so JSON("12") is the string "12".
 */
public class JSON implements JSONInterface {

    /**
     * Shared token returned by getNull; since all JNull instances are equal, only whether it is
     * non-null matters.
     */
    private static final JNull NULL = new JNull();

    /**
     * Null stands for JSON null; on an existing instance the field changes only through
     * replaceWith, that is, a set at the root.
     */
    private Object value;

    /** The JSON null value. */
    public JSON() {
        this.value = null;
    }

    /**
     * Text whose first non-blank character is '{' or '[' is parsed as a JSON document; when it
     * parses, this is that object or array. Any other text, and text that does not parse, is kept
     * as a string value.
     */
    public JSON(String text) {
        Object parsed = text;
        // Trimming only decides whether to parse; the parser gets the untrimmed text and skips
        // blanks itself. A null text throws NullPointerException here. For example, " [1, 2] "
        // becomes a list of two Long values, while "[1," fails to parse and stays the string
        // "[1,".
        String trimmed = text.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                parsed = new Parser(text).parseDocument();
            } catch (IllegalArgumentException e) {
                parsed = text;
            }
        }
        this.value = parsed;
    }

    /** A string value holding the characters as they are (no parsing). */
    public JSON(CharSequence text) {
        // A String argument selects the more specific JSON(String) constructor, so only values
        // whose static type is another CharSequence, such as a StringBuilder, are kept here
        // without parsing.
        this.value = text.toString();
    }

    public JSON(boolean value) {
        this.value = value;
    }

    public JSON(int value) {
        // Widened to Long so that int and long values share one form.
        this.value = (long) value;
    }

    public JSON(long value) {
        this.value = value;
    }

    public JSON(double value) {
        // Kept as a Double even when integral; JSON(2.0) still answers getInt with 2 and equals
        // JSON(2).
        this.value = value;
    }

    /**
     * An object whose members are converted like set() values: JSONInterface members are kept as
     * they are, plain maps, arrays, lists, strings, numbers, booleans and nulls are wrapped. (The
     * bound is spelled out so that Kotlin can infer JSON(emptyMap()) and accepts maps of
     * JSONInterface.)
     */
    public JSON(Map<String, ? extends Object> members) {
        // toObject builds a new LinkedHashMap in the source map's iteration order and turns keys
        // into text with String.valueOf; JSONInterface members are stored as the same instances.
        this.value = toObject(members);
    }

    /** An array whose elements are converted as for the map constructor. */
    public JSON(Object[] elements) {
        this.value = toList(Arrays.asList(elements));
    }

    // ---------------------------------------------------------------------------------------
    // typed reads

    @Override
    public String getString() {
        // Null here means the value is not a string; JSON null is told apart through getNull.
        return value instanceof String ? (String) value : null;
    }

    @Override
    public Boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : null;
    }

    @Override
    public Long getInt() {
        if (value instanceof Long) return (Long) value;
        if (value instanceof Double) {
            double d = (Double) value;
            // An integral Double inside the long range also counts. 3.0 gives 3, while 3.5, 1e20
            // (beyond Long.MAX_VALUE, about 9.2e18) and NaN (never equal to its own rint) give
            // null.
            if (!Double.isInfinite(d) && d == Math.rint(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
        }
        return null;
    }

    @Override
    public Double getDouble() {
        // Longs answer too, so an integer value gives both getInt and getDouble; same() and hash()
        // rely on this.
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    @Override
    public Float getFloat() {
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONInterface[] getArray() {
        // toArray builds a new array on each call, so replacing its slots leaves this value alone;
        // the elements themselves are the live nested instances.
        return value instanceof List ? ((List<JSONInterface>) value).toArray(new JSONInterface[0]) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, JSONInterface> getObj() {
        // The live map, not a copy: set, remove and callers all change the same members.
        return value instanceof Map ? (Map<String, JSONInterface>) value : null;
    }

    @Override
    public JNull getNull() {
        return value == null ? NULL : null;
    }

    @Override
    public String stringify() {
        // A top-level string is returned raw, without quotes, while nested strings are quoted by
        // write. A string value a gives a, and an object holding it under "k" gives {"k":"a"}.
        if (value instanceof String) return (String) value;
        StringBuilder out = new StringBuilder();
        write(this, out);
        return out.toString();
    }

    // ---------------------------------------------------------------------------------------
    // pointers

    @Override
    public JSONInterface navigate(JSONPointerInterface pointer) {
        if (pointer == null) return null;
        // Null is also returned for text that is not a pointer, such as "a/b".
        List<String> tokens = tokens(pointer.getStringValue());
        if (tokens == null) return null;
        JSONInterface current = this;
        // Each token picks a member or an element. On {"a":[10,20]}, "/a/1" ends at the element
        // holding 20 and "/a/2" stops with null; the empty pointer returns this.
        for (String token : tokens) {
            current = child(current, token);
            if (current == null) return null;
        }
        return current;
    }

    @Override
    public void set(Object newValue, String at) {
        List<String> tokens = tokens(at);
        if (tokens == null) return;
        // A JSONInterface value is stored as the same instance, so one value set in two places is
        // shared by both.
        JSONInterface wrapped = wrap(newValue);
        if (tokens.isEmpty()) {
            // The empty pointer names this value, which is changed in place.
            replaceWith(wrapped);
            return;
        }
        JSONInterface parent = parentOf(tokens);
        if (parent == null) return;
        String last = tokens.get(tokens.size() - 1);
        Map<String, JSONInterface> members = parent.getObj();
        if (members != null) {
            // put replaces an existing member in its place or appends a new one at the end.
            members.put(last, wrapped);
            return;
        }
        // Arrays are edited only when the parent is a JSON holding a List; a parent of another
        // implementation is left unchanged.
        List<JSONInterface> elements = elementsOf(parent);
        if (elements == null) return;
        // "-" names the slot after the last element.
        if ("-".equals(last)) {
            elements.add(wrapped);
            return;
        }
        Integer index = parseIndex(last, true);
        if (index == null) return;
        // The index inserts rather than replaces, and any index outside the list appends. On
        // ["a","b"], setting "x" at "/1" gives ["a","x","b"], while "/5" or "/-1" gives
        // ["a","b","x"].
        if (index >= 0 && index < elements.size()) elements.add(index, wrapped);
        else elements.add(wrapped);
    }

    /**
     * The value holding the last token's member or element, or null when the path breaks before.
     */
    private JSONInterface parentOf(List<String> tokens) {
        JSONInterface parent = this;
        // subList drops the last token, which names the slot itself; callers pass only non-empty
        // lists.
        for (String token : tokens.subList(0, tokens.size() - 1)) {
            parent = child(parent, token);
            if (parent == null) return null;
        }
        return parent;
    }

    @Override
    public void remove(String pointer) {
        List<String> tokens = tokens(pointer);
        if (tokens == null) return;
        // The empty pointer empties this object or array in place; a scalar value is left
        // unchanged.
        if (tokens.isEmpty()) {
            Map<String, JSONInterface> members = getObj();
            if (members != null) members.clear();
            List<JSONInterface> elements = elementsOf(this);
            if (elements != null) elements.clear();
            return;
        }
        JSONInterface parent = parentOf(tokens);
        if (parent == null) return;
        String last = tokens.get(tokens.size() - 1);
        Map<String, JSONInterface> members = parent.getObj();
        if (members != null) {
            // A missing key is a no-op.
            members.remove(last);
            return;
        }
        List<JSONInterface> elements = elementsOf(parent);
        // Indices are strict here, so "-", "-1" and out-of-range indices remove nothing.
        Integer index = parseIndex(last, false);
        // The int cast picks List.remove(int), which removes by position instead of looking for an
        // equal element.
        if (elements != null && index != null && index < elements.size()) elements.remove((int) index);
    }

    /**
     * An object given to an object keeps this object's map (cleared and refilled), so maps read
     * earlier through getObj() stay live; anything else replaces the value.
     */
    private void replaceWith(JSONInterface wrapped) {
        Map<String, JSONInterface> members = getObj();
        Map<String, JSONInterface> newMembers = wrapped.getObj();
        if (members != null && newMembers != null) {
            // The new members are copied before clearing because they may be this very map, as
            // when this value is set onto itself; clearing first would leave it empty.
            Map<String, JSONInterface> copy = new LinkedHashMap<>(newMembers);
            members.clear();
            members.putAll(copy);
        } else {
            // Any other pair, such as an array set onto an object or an object onto an array,
            // replaces the whole value.
            value = plain(wrapped);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<JSONInterface> elementsOf(JSONInterface json) {
        if (json instanceof JSON && ((JSON) json).value instanceof List) {
            return (List<JSONInterface>) ((JSON) json).value;
        }
        return null;
    }

    private static JSONInterface child(JSONInterface parent, String token) {
        Map<String, JSONInterface> members = parent.getObj();
        if (members != null) return members.get(token);
        JSONInterface[] elements = parent.getArray();
        if (elements != null) {
            Integer index = parseIndex(token, false);
            return index != null && index < elements.length ? elements[index] : null;
        }
        return null;
    }

    /**
     * RFC 6901 array index: "0" or digits without a leading zero. With lenient set, any integer
     * (including a negative one) is accepted, as set() appends out-of-range indices.
     */
    private static Integer parseIndex(String token, boolean lenient) {
        if (lenient) {
            try {
                // Integer.parseInt also takes forms such as "+1", "007" and "-3".
                return Integer.parseInt(token);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // At most nine digits keeps parseInt within int range (999999999 < 2147483647). "01" and
        // "1a" are refused, and "10" gives 10.
        if (token.isEmpty() || token.length() > 9) return null;
        if (token.length() > 1 && token.charAt(0) == '0') return null;
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) < '0' || token.charAt(i) > '9') return null;
        }
        return Integer.parseInt(token);
    }

    /**
     * Reference tokens of a pointer ("#" prefix allowed, "~1" then "~0" unescaped); an empty list
     * for "" and null for text that is not a pointer. Empty tokens are skipped: the pointers built
     * for the root scope are "/" (AbsoluteJSONPointer.stripJsonSchemaKeywords("")), and joined
     * paths may hold "//", so "/" names the root and "/a//b" names "/a/b".
     */
    private static List<String> tokens(String pointer) {
        if (pointer == null) return null;
        // A leading "#" is dropped as in a URI fragment; no percent-decoding is done.
        String p = pointer.startsWith("#") ? pointer.substring(1) : pointer;
        if (p.isEmpty()) return Collections.emptyList();
        // Text such as "a/b" is not a pointer.
        if (!p.startsWith("/")) return null;
        List<String> result = new ArrayList<>();
        for (String raw : p.substring(1).split("/", -1)) {
            // "~1" is replaced first, so "~01" becomes "~1" and not "/".
            if (!raw.isEmpty()) result.add(raw.replace("~1", "/").replace("~0", "~"));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // conversion of plain values

    private static JSONInterface wrap(Object v) {
        if (v instanceof JSONInterface) return (JSONInterface) v;
        JSON json = new JSON();
        // plain throws IllegalArgumentException for an unsupported type, and the exception escapes
        // set or the constructor.
        json.value = plain(v);
        return json;
    }

    /** The internal representation of a plain value. */
    private static Object plain(Object v) {
        if (v == null || v instanceof JNull) return null;
        // A JSON's internal value is taken by reference, so its list or map becomes shared by both
        // instances.
        if (v instanceof JSON) return ((JSON) v).value;
        if (v instanceof JSONInterface) return fromInterface((JSONInterface) v);
        if (v instanceof String || v instanceof Boolean) return v;
        // Other CharSequences and a Character become a String; 'x' becomes "x".
        if (v instanceof CharSequence || v instanceof Character) return v.toString();
        // Float and BigDecimal join Double; every other Number type, such as Integer, Short or
        // BigInteger, becomes Long on the next line.
        if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Map) return toObject((Map<?, ?>) v);
        // Object arrays are matched before Iterable. Primitive arrays, which are not Object[], go
        // through reflection below, so new int[]{1, 2} becomes [1,2] as Longs.
        if (v instanceof Object[]) return toList(Arrays.asList((Object[]) v));
        if (v instanceof Iterable) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Iterable<?>) v) items.add(item);
            return toList(items);
        }
        if (v.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) items.add(java.lang.reflect.Array.get(v, i));
            return toList(items);
        }
        // Any other type, for example a java.util.Date, is refused.
        throw new IllegalArgumentException("not a JSON value: " + v.getClass().getName());
    }

    /** The representation of another JSONInterface implementation, read through its getters. */
    private static Object fromInterface(JSONInterface json) {
        // The checks run in this order, so a value answering several getters takes the first form;
        // an integral number becomes a Long because getInt is asked before getDouble.
        if (json.getString() != null) return json.getString();
        if (json.getBoolean() != null) return json.getBoolean();
        if (json.getInt() != null) return json.getInt();
        if (json.getDouble() != null) return json.getDouble();
        if (json.getArray() != null) return toList(Arrays.asList((Object[]) json.getArray()));
        if (json.getObj() != null) return toObject(json.getObj());
        // A value answering none of the getters becomes JSON null.
        return null;
    }

    private static Map<String, JSONInterface> toObject(Map<?, ?> members) {
        Map<String, JSONInterface> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : members.entrySet()) {
            // String.valueOf turns a null key into "null".
            result.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
        }
        return result;
    }

    private static List<JSONInterface> toList(List<?> elements) {
        List<JSONInterface> result = new ArrayList<>();
        for (Object element : elements) result.add(wrap(element));
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // equality and text

    /** Value equality: numbers compare by value (1 equals 1.0), objects ignore member order. */
    @Override
    public boolean equals(Object other) {
        // Any JSONInterface can equal this one, compared through its getters.
        return other instanceof JSONInterface && same(this, (JSONInterface) other);
    }

    @Override
    public int hashCode() {
        return hash(this);
    }

    /** The same text as stringify(). */
    @Override
    public String toString() {
        return stringify();
    }

    private static boolean same(JSONInterface a, JSONInterface b) {
        if (a == b) return true;
        // Kinds are tested in turn from null to object; once either side is of a kind, both must
        // be of it for equality.
        if (a.getNull() != null || b.getNull() != null) return a.getNull() != null && b.getNull() != null;
        if (a.getString() != null || b.getString() != null) return a.getString() != null && a.getString().equals(b.getString());
        if (a.getBoolean() != null || b.getBoolean() != null) return a.getBoolean() != null && a.getBoolean().equals(b.getBoolean());
        if (a.getDouble() != null || b.getDouble() != null) {
            if (a.getDouble() == null || b.getDouble() == null) return false;
            // Two integral values compare as longs, so 9007199254740993 and 9007199254740992 stay
            // distinct although they are equal as doubles. Otherwise doubles compare with ==, so 1
            // equals 1.0 and NaN equals nothing.
            if (a.getInt() != null && b.getInt() != null) return a.getInt().longValue() == b.getInt().longValue();
            return a.getDouble().doubleValue() == b.getDouble().doubleValue();
        }
        JSONInterface[] aElements = a.getArray();
        JSONInterface[] bElements = b.getArray();
        if (aElements != null || bElements != null) {
            if (aElements == null || bElements == null || aElements.length != bElements.length) return false;
            for (int i = 0; i < aElements.length; i++) {
                if (!same(aElements[i], bElements[i])) return false;
            }
            return true;
        }
        Map<String, JSONInterface> aMembers = a.getObj();
        Map<String, JSONInterface> bMembers = b.getObj();
        // Reaching here, a null map means that side is of no kind, and two such values are equal.
        // Maps of different size are never the same instance, so a size mismatch gives false.
        if (aMembers == null || bMembers == null || aMembers.size() != bMembers.size()) return aMembers == bMembers;
        for (Map.Entry<String, JSONInterface> entry : aMembers.entrySet()) {
            JSONInterface other = bMembers.get(entry.getKey());
            // A member missing from b gives null here.
            if (other == null || !same(entry.getValue(), other)) return false;
        }
        return true;
    }

    private static int hash(JSONInterface json) {
        if (json.getNull() != null) return 0;
        if (json.getString() != null) return json.getString().hashCode();
        if (json.getBoolean() != null) return json.getBoolean().hashCode();
        // Numbers hash by their double value, matching same(), so 1 and 1.0 get the same hash.
        // -0.0 is mapped to 0.0 because the two are equal under == but Double.hashCode differs for
        // them.
        if (json.getDouble() != null) return Double.hashCode(json.getDouble() == 0.0 ? 0.0 : json.getDouble());
        JSONInterface[] elements = json.getArray();
        if (elements != null) {
            int h = 1;
            // Same scheme as List.hashCode, so element order changes the hash.
            for (JSONInterface element : elements) h = 31 * h + hash(element);
            return h;
        }
        Map<String, JSONInterface> members = json.getObj();
        int h = 0;
        if (members != null) {
            // A sum of per-member terms, so member order does not change the hash, just as same()
            // ignores it.
            for (Map.Entry<String, JSONInterface> entry : members.entrySet()) h += entry.getKey().hashCode() ^ hash(entry.getValue());
        }
        return h;
    }

    /** JSON text of any JSONInterface; strings are quoted at every level. */
    private static void write(JSONInterface json, StringBuilder out) {
        if (json.getString() != null) {
            quote(json.getString(), out);
        } else if (json.getBoolean() != null) {
            out.append(json.getBoolean().booleanValue());
        } else if (json instanceof JSON && ((JSON) json).value instanceof Long) {
            out.append(((JSON) json).value);
        } else if (json.getDouble() != null) {
            double d = json.getDouble();
            // JSON has no literal for NaN or infinity, so they are written as null.
            if (Double.isNaN(d) || Double.isInfinite(d)) out.append("null");
            else if (!(json instanceof JSON) && json.getInt() != null) out.append(json.getInt().longValue());
            else out.append(d);
        } else if (json.getArray() != null) {
            out.append('[');
            JSONInterface[] elements = json.getArray();
            for (int i = 0; i < elements.length; i++) {
                if (i > 0) out.append(',');
                write(elements[i], out);
            }
            out.append(']');
        } else if (json.getObj() != null) {
            out.append('{');
            Iterator<Map.Entry<String, JSONInterface>> entries = json.getObj().entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, JSONInterface> entry = entries.next();
                quote(entry.getKey(), out);
                out.append(':');
                write(entry.getValue(), out);
                // A comma follows every member but the last.
                if (entries.hasNext()) out.append(',');
            }
            out.append('}');
        } else {
            out.append("null");
        }
    }

    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    // ---------------------------------------------------------------------------------------
    // parsing (RFC 8259, strict)

    private static final class Parser {
        private final String text;
        /**
         * Cursor into text; each parse method starts on its first character and leaves pos just
         * after its last one.
         */
        private int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        Object parseDocument() {
            Object result = parseValue();
            skipBlank();
            // The whole text must be one value, so "[1] x" is refused.
            if (pos != text.length()) throw error("unexpected text after the document");
            return result;
        }

        private Object parseValue() {
            skipBlank();
            if (pos >= text.length()) throw error("unexpected end");
            char c = text.charAt(pos);
            switch (c) {
                case '{': return parseObject();
                case '[': return parseArray();
                case '"': return parseString();
                case 't': expectWord("true"); return Boolean.TRUE;
                case 'f': expectWord("false"); return Boolean.FALSE;
                // The internal null is JSON null.
                case 'n': expectWord("null"); return null;
                default:
                    // A leading '+' or '.' is refused here, since RFC 8259 allows neither.
                    if (c == '-' || (c >= '0' && c <= '9')) return parseNumber();
                    throw error("unexpected character '" + c + "'");
            }
        }

        private Map<String, JSONInterface> parseObject() {
            Map<String, JSONInterface> members = new LinkedHashMap<>();
            pos++;
            skipBlank();
            if (peek() == '}') {
                pos++;
                return members;
            }
            while (true) {
                skipBlank();
                // A trailing comma, as in {"a":1,}, fails here.
                if (peek() != '"') throw error("expected a member name");
                String key = parseString();
                skipBlank();
                if (peek() != ':') throw error("expected ':'");
                pos++;
                JSON member = new JSON();
                member.value = parseValue();
                // A duplicate name keeps the position of its first occurrence and the value of its
                // last.
                members.put(key, member);
                skipBlank();
                // At the end of text peek returns '\0', which fails the check below.
                char c = peek();
                pos++;
                if (c == '}') return members;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        private List<JSONInterface> parseArray() {
            List<JSONInterface> elements = new ArrayList<>();
            pos++;
            skipBlank();
            if (peek() == ']') {
                pos++;
                return elements;
            }
            while (true) {
                JSON element = new JSON();
                // parseValue also refuses a trailing comma, as in [1,], when it reaches the ']'.
                element.value = parseValue();
                elements.add(element);
                skipBlank();
                char c = peek();
                pos++;
                if (c == ']') return elements;
                if (c != ',') throw error("expected ',' or ']'");
            }
        }

        private String parseString() {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                // Raw control characters must be escaped inside strings.
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error("unterminated escape");
                char e = text.charAt(pos++);
                switch (e) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error("short \\u escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("bad escape '\\" + e + "'");
                }
            }
        }

        private Object parseNumber() {
            int start = pos;
            boolean integral = true;
            if (peek() == '-') pos++;
            // A leading zero stands alone: in "01" the number ends after the 0, and the following
            // 1 is then refused as text after the value.
            if (peek() == '0') {
                pos++;
            } else if (isDigit(peek())) {
                while (isDigit(peek())) pos++;
            } else {
                throw error("bad number");
            }
            if (peek() == '.') {
                integral = false;
                pos++;
                if (!isDigit(peek())) throw error("bad fraction");
                while (isDigit(peek())) pos++;
            }
            if (peek() == 'e' || peek() == 'E') {
                integral = false;
                pos++;
                if (peek() == '+' || peek() == '-') pos++;
                if (!isDigit(peek())) throw error("bad exponent");
                while (isDigit(peek())) pos++;
            }
            String number = text.substring(start, pos);
            // Integers that fit a long become Long. 12345678901234567890 overflows and becomes a
            // Double, and "1.0" or "1e2" are always Doubles.
            if (integral) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    // too large for a Long: kept as a Double
                }
            }
            return Double.parseDouble(number);
        }

        private void expectWord(String word) {
            // startsWith checks only the prefix, so "trueX" reads true and the X is refused by
            // whatever reads next.
            if (!text.startsWith(word, pos)) throw error("expected " + word);
            pos += word.length();
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private void skipBlank() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                // Only the four RFC 8259 whitespace characters are skipped.
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                pos++;
            }
        }

        /**
         * The exception is returned, not thrown, so callers write throw error(...) and the
         * compiler sees that the branch ends. JSON(String) catches it and keeps the text as a
         * string.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("invalid JSON at " + pos + ": " + message);
        }
    }
}
