// Stands in for the hosted data service's Java client (column type model), which no registry serves;
// written from this project's callers.
package com.quavavio.client.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A column type: a primitive (int, long, float, double, string), array&lt;T&gt; or map&lt;K,V&gt;.
 * toString gives the type name the service uses; parseColumnType reads it back.
 */
public final class TDColumnType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TDColumnType INT = new TDColumnType("int", null, null);
    public static final TDColumnType LONG = new TDColumnType("long", null, null);
    public static final TDColumnType FLOAT = new TDColumnType("float", null, null);
    public static final TDColumnType DOUBLE = new TDColumnType("double", null, null);
    public static final TDColumnType STRING = new TDColumnType("string", null, null);

    private final String kind; // a primitive name, "array" or "map"
    private final TDColumnType first; // array element or map key
    private final TDColumnType second; // map value

    private TDColumnType(String kind, TDColumnType first, TDColumnType second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public static TDColumnType newArrayType(TDColumnType elementType) {
        return new TDColumnType("array", Objects.requireNonNull(elementType), null);
    }

    public static TDColumnType newMapType(TDColumnType keyType, TDColumnType valueType) {
        return new TDColumnType("map", Objects.requireNonNull(keyType), Objects.requireNonNull(valueType));
    }

    public boolean isArrayType() {
        return "array".equals(kind);
    }

    public TDColumnType getArrayElementType() {
        return isArrayType() ? first : null;
    }

    public boolean isMapType() {
        return "map".equals(kind);
    }

    public TDColumnType getMapKeyType() {
        return isMapType() ? first : null;
    }

    public TDColumnType getMapValueType() {
        return isMapType() ? second : null;
    }

    /** Reads a type name such as "long", "array&lt;string&gt;" or "map&lt;string,array&lt;long&gt;&gt;". */
    public static TDColumnType parseColumnType(String name) {
        String s = name.trim();
        String lower = s.toLowerCase(java.util.Locale.ROOT);
        switch (lower) {
            case "int":
                return INT;
            case "long":
                return LONG;
            case "float":
                return FLOAT;
            case "double":
                return DOUBLE;
            case "string":
                return STRING;
            default:
        }
        if (lower.startsWith("array<") && lower.endsWith(">")) {
            return newArrayType(parseColumnType(s.substring(6, s.length() - 1)));
        }
        if (lower.startsWith("map<") && lower.endsWith(">")) {
            List<String> parts = splitTopLevel(s.substring(4, s.length() - 1));
            if (parts.size() == 2) {
                return newMapType(parseColumnType(parts.get(0)), parseColumnType(parts.get(1)));
            }
        }
        throw new IllegalArgumentException("Unknown column type: " + name);
    }

    // Splits at commas that are not nested inside <...>
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    @Override
    public String toString() {
        if (isArrayType()) {
            return "array<" + first + ">";
        }
        if (isMapType()) {
            return "map<" + first + "," + second + ">";
        }
        return kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TDColumnType)) {
            return false;
        }
        TDColumnType that = (TDColumnType) o;
        return kind.equals(that.kind) && Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, first, second);
    }
}
