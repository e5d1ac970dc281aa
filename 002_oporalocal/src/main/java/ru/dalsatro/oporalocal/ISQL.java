package ru.dalsatro.oporalocal;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 * Runs queries against a local database, a central one (CDB) or a remote node (RDB); every call
 * returns its result as a JSON object.
 */
public interface ISQL {

    JsonObject executeLocal(JsonObject parameters) throws Throwable;

    JsonObject executeLocal(String query) throws Throwable;

    JsonObject executeLocal(String query, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeLocal(String query, JsonObject parameters) throws Throwable;

    JsonObject executeCDB(JsonObject parameters) throws Throwable;

    JsonObject executeCDB(String query, FuncType funcType) throws Throwable;

    JsonObject executeCDB(String query) throws Throwable;

    JsonObject executeCDB(String query, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeCDB(String query, FuncType funcType, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeCDB(String query, FuncType funcType, JsonObject parameters) throws Throwable;

    JsonObject executeRDB(JsonObject parameters) throws Throwable;

    JsonObject executeRDB(String node, FuncType funcType, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeRDB(String query, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeRDB(String node, String query, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeRDB(String node, String query, FuncType funcType, JsonObjectBuilder parameters) throws Throwable;

    /**
     * The short code from toString, not the constant name, is what a caller gets when it formats a
     * FuncType as text.
     */
    public enum FuncType {
        /**
         * Read-only access, written as "ro".
         */
        READ_ONLY("ro"),
        READ_WRITE("rw"),
        WRITE_ONLY("wo");

        final String value;

        FuncType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }

    /**
     * Application identifiers; nothing in these files reads them.
     */
    public enum APP {
        Opora,
        ProxyDB
    }

}
