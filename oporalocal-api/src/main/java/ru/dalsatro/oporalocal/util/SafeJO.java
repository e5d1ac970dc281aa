/*
 * Wraps a JsonObject so that reads never throw. Each getter first rejects missing or JSON-null
 * keys through isNoValue, then either relies on the library's defaulting overloads or catches any
 * failure, returning the caller's default in both cases. The getStringAs helpers read a string
 * value and parse it, so numbers sent as text can be read. The static helpers parse an object from
 * a string or file and write one back, and unlike the getters they propagate errors.
 */
package ru.dalsatro.oporalocal.util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class SafeJO {

    /**
     * Never null: the constructor substitutes the shared empty object, so every lookup on a null
     * input falls through to defaults.
     */
    private final JsonObject jo;

    public SafeJO(JsonObject jo) {
        if (jo != null) {
            this.jo = jo;
        }
        else {
            this.jo = JsonObject.EMPTY_JSON_OBJECT;
        }
    }

    public static SafeJO valueOf(JsonObject jo) {
        return new SafeJO(jo);
    }

    public JsonObject getInstance() {
        return jo;
    }

    @Override
    public String toString() {
        return jo.toString();
    }

    /**
     * A value that is present but not an array makes the library throw ClassCastException, which
     * is caught and turned into the empty array.
     */
    public JsonArray getJsonArray(String key) {
        if (isNoValue(key)) {
            return JsonObject.EMPTY_JSON_ARRAY;
        }
        JsonArray a;
        try {
            a = jo.getJsonArray(key);
        } catch (Throwable t) {
            a = JsonObject.EMPTY_JSON_ARRAY;
        }
        return a;
    }

    public int getJsonArraySize(String key) {
        if (isNoValue(key)) {
            return 0;
        }
        return getJsonArray(key).size();
    }

    public JsonObject getJsonObject(String key) {
        if (isNoValue(key)) {
            return JsonObject.EMPTY_JSON_OBJECT;
        }
        JsonObject o;
        try {
            o = jo.getJsonObject(key);
        } catch (Throwable t) {
            o = JsonObject.EMPTY_JSON_OBJECT;
        }
        return o;
    }

    /**
     * Allows chained navigation such as getSafeJsonObject(a).getSafeJsonObject(b).getInt(c); a
     * missing level yields an empty wrapper, so the chain ends in defaults.
     */
    public SafeJO getSafeJsonObject(String key) {
        return SafeJO.valueOf(getJsonObject(key));
    }

    public String getString(String key, String defVal) {
        if (isNoValue(key)) {
            return defVal;
        }
        // The library overload also returns defVal when the value is not a JSON string, so a
        // number stored under this key gives defVal.
        return jo.getString(key, defVal);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public int getStringAsInt(String key) {
        return getStringAsInt(key, 0);
    }

    /**
     * Non-numeric text or values outside int range make parseInt throw, so "12a" and "3000000000"
     * both give defVal; a JSON number under the key also gives defVal because getString yields the
     * empty string.
     */
    public int getStringAsInt(String key, int defVal) {
        String s = getString(key, "");
        if (s.isEmpty()) {
            return defVal;
        }
        int result;
        try {
            result = Integer.parseInt(s);
        }
        catch (Throwable t) {
            result = defVal;
        }
        return result;
    }

    public long getStringAsLong(String key) {
        return getStringAsLong(key, 0);
    }

    public long getStringAsLong(String key, long defVal) {
        String s = getString(key, "");
        if (s.isEmpty()) {
            return defVal;
        }
        long result;
        try {
            result = Long.parseLong(s);
        }
        catch (Throwable t) {
            result = defVal;
        }
        return result;
    }

    public double getStringAsDouble(String key, double defVal) {
        String s = getString(key, "");
        if (s.isEmpty()) {
            return defVal;
        }
        double result;
        try {
            result = Double.parseDouble(s);
        }
        catch (Throwable t) {
            result = defVal;
        }
        return result;
    }

    public double getStringAsDouble(String key) {
        return getStringAsDouble(key, 0.0);
    }

    public boolean getStringAsBoolean(String key) {
        return getStringAsBoolean(key, false);
    }

    public boolean getStringAsBoolean(String key, boolean defVal) {
        String s = getString(key, "");
        if (s.isEmpty()) {
            return defVal;
        }
        // Only the text 1 counts as true: "1" gives true, while "true", "0" or "yes" give false;
        // defVal applies only to a missing, null, empty or non-string value.
        return s.equalsIgnoreCase("1");
    }

    public int getInt(String key, int defVal) {
        if (isNoValue(key)) {
            return defVal;
        }
        // Returns defVal when the value is not a JSON number; a fractional number is truncated, so
        // 2.7 gives 2.
        return jo.getInt(key, defVal);
    }

    public int getInt(String key) {
        return getInt(key, -1);
    }

    public boolean getBoolean(String key, boolean defVal) {
        if (isNoValue(key)) {
            return defVal;
        }
        return jo.getBoolean(key, defVal);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * containsKey must come first: isNull throws when the key has no mapping, and the
     * short-circuit keeps it from ever seeing an absent key.
     */
    private boolean isNoValue(String key) {
        return !jo.containsKey(key) || jo.isNull(key);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long defVal) {
        if (isNoValue(key)) {
            return defVal;
        }
        long result;
        try {
            JsonNumber jn = jo.getJsonNumber(key);
            // A string value makes getJsonNumber throw and falls back to defVal; longValue drops
            // any fraction, so 2.9 gives 2.
            result = jn.longValue();
        }
        catch (Throwable t) {
            result = defVal;
        }
        return result;
    }

    public double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    public double getDouble(String key, double defVal) {
        if (isNoValue(key)) {
            return defVal;
        }
        double result;
        try {
            JsonNumber jn = jo.getJsonNumber(key);
            result = jn.doubleValue();
        }
        catch (Throwable t) {
            result = defVal;
        }
        return result;
    }

    public Timestamp getTimestamp(String key) {
        return getTimestamp(key, new Timestamp(0));
    }

    public Timestamp getTimestamp(String key, Timestamp defVal) {
        // The default pattern expects a local date and time joined by T and followed by an offset
        // such as +03:00 or Z.
        return getTimestamp(key, defVal, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    public Timestamp getTimestamp(String key, Timestamp defVal, String dateFormat) {
        Timestamp result = defVal;
        if (isNoValue(key)) {
            return result;
        }
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
            // LocalDateTime.from keeps only the parsed date and time fields and discards the
            // offset, so a +03:00 value and a Z value with the same clock reading give the same
            // Timestamp, read in the JVM's default time zone.
            result = Timestamp.valueOf(LocalDateTime.from(formatter.parse(jo.getString(key))));
        }
        catch (Throwable t) {
            result = defVal;
        }
        return result;
    }

    public Date getDate(String key) {
        return getDate(key, new Date(0));
    }

    public Date getDate(String key, Date defVal) {
        return getDate(key, defVal, "yyyy-MM-dd");
    }

    public Date getDate(String key, Date defVal, String dateFormat) {
        Date result = defVal;
        if (isNoValue(key)) {
            return result;
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            // DateFormat.parse reads from the start of the string and ignores trailing text, so a
            // full timestamp under the default pattern still yields its date at midnight.
            result = formatter.parse(jo.getString(key));
        }
        catch (Throwable t) {
            result = defVal;
        }
        return result;
    }

    public static JsonObject readFromStr(String sJson) throws Throwable {
        JsonObject jo;
        try (JsonReader jsonReader = Json.createReader(new StringReader(sJson))) {
            // readObject throws if the text is malformed or its top level is not an object; the
            // reader is closed either way.
            jo = jsonReader.readObject();
        }
        return jo;
    }

    public static JsonObject readFromFile(String fileName) throws Throwable {
        Path filePath = Path.of(fileName);
        String content = Files.readString(filePath);
        return readFromStr(content);
    }

    public static void saveToFile(String fileName, JsonObject jo) throws Throwable {
        // FileWriter truncates an existing file, and the compact toString form is written with no
        // pretty printing.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.write(jo.toString());
        }
    }

}
