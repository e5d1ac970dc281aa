/*
 * Pins the fallback rules of SafeJO on one fixed object holding numbers, text, a null and
 * timestamp strings. A wrong type, a null or a missing key yields a default instead of an
 * exception. Text-to-number and text-to-boolean conversions are narrow. Timestamps parse only with
 * an offset and without fractional seconds.
 */
package ru.dalsatro.oporalocal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Правила SafeJO, на которые опираются ответы локальной БД и облака. */
class SafeJOTest {

    private final SafeJO so = SafeJO.valueOf(Json.createObjectBuilder()
            .add("number", 5).add("text", "abc").addNull("null").add("fraction", 3.9).add("textNumber", "42")
            .add("one", "1").add("textTrue", "true").add("utc", "2026-12-01T14:30:00Z")
            .add("noOffset", "2026-12-01T14:30:00").add("withFraction", "2026-12-01T14:30:00.123Z").build());

    @Test
    void wrongTypesGiveDefaults() {
        assertEquals("", so.getString("number"));
        assertEquals(0, so.getLong("text"));
        // A missing key gives -1 from getInt, while getLong on text or null gives 0.
        assertEquals(-1, so.getInt("missing"));
        assertEquals(0, so.getLong("null"));
        // 3.9 read as a long is cut to 3, not rounded.
        assertEquals(3, so.getLong("fraction"));
        assertEquals(0, so.getJsonArraySize("text"));
        // getStringAsLong parses numeric text, but on a real JSON number it gives 0.
        assertEquals(42, so.getStringAsLong("textNumber"));
        assertEquals(0, so.getStringAsLong("number"));
    }

    @Test
    void onlyTheStringOneIsTrueAsText() {
        assertTrue(so.getStringAsBoolean("one"));
        assertFalse(so.getStringAsBoolean("textTrue"));
        // getBoolean does not read the text "1" as true.
        assertFalse(so.getBoolean("one"));
    }

    @Test
    void timestampsNeedAnOffsetAndNoFraction() {
        assertEquals(Timestamp.valueOf("2026-12-01 14:30:00"), so.getTimestamp("utc"));
        // A timestamp that cannot be parsed comes back as new Timestamp(0), the epoch, not as
        // null.
        assertEquals(new Timestamp(0), so.getTimestamp("noOffset"));
        assertEquals(new Timestamp(0), so.getTimestamp("withFraction"));
    }
}
