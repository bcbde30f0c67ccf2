/*
 * Checks how Utils turns console text into parameter values and how its toJson flags shape output.
 * convert parses strictly and throws on text that does not fit the target type. convertOrDefault
 * differs from it only for empty or null text.
 */
package gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {
    enum Color { RED }

    @Test
    void convertTakesOnlyTextThatFits() {
        // Primitive and wrapper targets parse the same way: "5" gives int 5 and Long 5L.
        assertEquals(5, Utils.convert("5", int.class));
        assertEquals(5L, Utils.convert("5", Long.class));
        assertEquals(true, Utils.convert("TRUE", boolean.class));
        assertEquals('c', Utils.convert("c", char.class));
        assertEquals(Color.RED, Utils.convert("RED", Color.class));
        // JSON arrays parse their numbers as Double, hence [1,2] becomes List.of(1.0, 2.0) rather
        // than integers.
        assertEquals(List.of(1.0, 2.0), Utils.convert("[1,2]", List.class));
        assertThrows(NumberFormatException.class, () -> Utils.convert("5x", int.class));
        // Case is ignored for booleans ("TRUE" passes), but text other than true or false is
        // rejected rather than read as false.
        assertThrows(IllegalArgumentException.class, () -> Utils.convert("yes", boolean.class));
        assertThrows(IllegalArgumentException.class, () -> Utils.convert("cd", char.class));
        assertThrows(IllegalArgumentException.class, () -> Utils.convert("BLUE", Color.class));
        assertThrows(RuntimeException.class, () -> Utils.convert("[1,", List.class));
    }

    @Test
    void emptyTextGivesTheTypesDefault() {
        // Empty or null text yields the primitive default (0, false) or null for a wrapper. Any
        // other text, such as "x", still goes through the strict parse and throws.
        assertEquals(0, Utils.convertOrDefault("", int.class));
        assertEquals(false, Utils.convertOrDefault(null, boolean.class));
        assertNull(Utils.convertOrDefault("", Integer.class));
        assertEquals(3, Utils.convertOrDefault("3", int.class));
        assertThrows(NumberFormatException.class, () -> Utils.convertOrDefault("x", int.class));
    }

    @Test
    void toJsonFlags() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("a", null);
        m.put("b", 1);
        // With false as the second argument, entries holding null are dropped. toJson(m, true,
        // false) keeps them, and a true third argument pretty-prints with two-space indentation.
        assertEquals("{\"b\":1}", Utils.toJson(m, false));
        assertEquals("{\"a\":null,\"b\":1}", Utils.toJson(m, true, false));
        assertEquals("{\n  \"b\": 1\n}", Utils.toJson(m, false, true));
    }
}
