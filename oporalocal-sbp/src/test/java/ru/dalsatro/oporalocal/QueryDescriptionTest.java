/*
 * Checks how QueryDescription.addOption copies entries from the shared static OLMSbpQrBase.options
 * map into the request body. option() builds an SbpOption from a name, an optional valueType and a
 * value, and puts it in that map. body() makes a TestQuery, calls addOption(name, name) for each
 * name and returns getBodyRequest. TestQuery gives an empty authorization header and a null socket
 * factory, since no request is sent.
 */
package ru.dalsatro.oporalocal;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QueryDescriptionTest {

    static class TestQuery extends QueryDescription {
        TestQuery() {
            super("https://bank.example", "/api");
        }

        @Override
        public String getAuthorizationHeader() {
            return "";
        }

        @Override
        public SSLSocketFactory getSSLSocketFactory() {
            return null;
        }
    }

    @AfterEach
    void clearOptions() {
        // The options map is static and shared with other tests, so it is emptied after each one.
        OLMSbpQrBase.options.clear();
    }

    private static void option(String name, String valueType, JsonObjectBuilder value) {
        JsonObjectBuilder item = Json.createObjectBuilder().add("optionName", name).addAll(value);
        // valueType is left out when it is null, so one option can be tested with no declared
        // type.
        if (valueType != null) item.add("valueType", valueType);
        OLMSbpQrBase.options.put(name, new SbpOption(item.build()));
    }

    private static JsonObject body(String... names) throws Throwable {
        TestQuery query = new TestQuery();
        for (String name : names) query.addOption(name, name);
        return query.getBodyRequest();
    }

    @Test
    void addOptionSendsValueInItsDeclaredType() throws Throwable {
        option("b", "BOOL", Json.createObjectBuilder().add("value", false));
        option("f", "float", Json.createObjectBuilder().add("value", 1.5));
        option("i", "int", Json.createObjectBuilder().add("value", 7));
        option("l", "link", Json.createObjectBuilder().add("value", "https://x"));
        option("none", null, Json.createObjectBuilder().add("value", "t"));
        option("odd", "xyz", Json.createObjectBuilder().add("value", "u"));
        // The declared type picks the JSON kind. "BOOL" in capitals still gives a boolean, float a
        // decimal, int a number and link text; a missing or unknown type falls back to text.
        JsonObject expected = Json.createObjectBuilder().add("b", false).add("f", 1.5).add("i", 7L)
                .add("l", "https://x").add("none", "t").add("odd", "u").build();
        assertEquals(expected, body("b", "f", "i", "l", "none", "odd"));
    }

    @Test
    void addOptionLeavesOutEmptyAndMissingOptions() throws Throwable {
        option("text", "text", Json.createObjectBuilder().add("value", ""));
        option("int", "int", Json.createObjectBuilder().add("value", 0));
        option("float", "float", Json.createObjectBuilder().add("value", -2.5));
        // Empty text, a zero int and a negative float are all dropped, as is a name absent from
        // the map, so the body is empty.
        assertEquals(JsonObject.EMPTY_JSON_OBJECT, body("text", "int", "float", "missing"));
    }
}
