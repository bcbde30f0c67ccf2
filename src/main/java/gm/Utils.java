/*
 * Helpers for text commands: convert turns argument strings into typed values, convertOrDefault
 * adds defaults for blank input, and toJson and getExceptionStackTrace render results and errors
 * as text.
 */
package gm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;

public class Utils {
    /**
     * Shared instance for convert's JSON fallback; toJson builds a fresh Gson per call so the null
     * and pretty-printing options can differ.
     */
    private static final Gson GSON = new Gson();

    /**
     * Converts text to a primitive, its box, a String or an enum; any other type is read as JSON.
     * Text that does not fit the type throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convert(String value, Class<?> type) {
        if (type == String.class)
            return value;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(value);
        if (type == long.class || type == Long.class)
            return Long.valueOf(value);
        if (type == short.class || type == Short.class)
            return Short.valueOf(value);
        if (type == byte.class || type == Byte.class)
            return Byte.valueOf(value);
        if (type == float.class || type == Float.class)
            return Float.valueOf(value);
        if (type == double.class || type == Double.class)
            return Double.valueOf(value);
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf maps any text but true to false, so other words are rejected here;
            // case is ignored, e.g. TRUE gives true.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
                throw new IllegalArgumentException("not a boolean: " + value);
            return Boolean.valueOf(value);
        }
        if (type == char.class || type == Character.class) {
            if (value.length() != 1)
                throw new IllegalArgumentException("not a char: " + value);
            return value.charAt(0);
        }
        if (type.isEnum())
            return Enum.valueOf((Class) type, value);
        // Any other type, arrays included, is parsed as JSON, e.g. [1,2] for an int[].
        return GSON.fromJson(value, type);
    }

    /**
     * As convert, but null or empty text gives the type's default: zero or false for a primitive,
     * null for any other type.
     */
    public static Object convertOrDefault(String value, Class<?> type) {
        if (value == null || value.isEmpty())
            return Array.get(Array.newInstance(type, 1), 0);
        return convert(value, type);
    }

    public static String getExceptionStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String toJson(Object obj, boolean serializeNulls) {
        return toJson(obj, serializeNulls, false);
    }

    public static String toJson(Object obj, boolean serializeNulls, boolean prettyPrinting) {
        GsonBuilder builder = new GsonBuilder();
        if (serializeNulls)
            builder.serializeNulls();
        if (prettyPrinting)
            builder.setPrettyPrinting();
        return builder.create().toJson(obj);
    }
}
