/*
 * Holds the run's config JSON statically; init must be called before any getter.
 */
package ru.dalsatro.oporalocal.olm3.config;

import jakarta.json.JsonObject;

public class Config {

    private static JsonObject config;

    public static void init(JsonObject config) {
        Config.config = config;
    }

    public static int getDefaultBranchId() {
        // Defaults to 0 when defaultBranchId is absent.
        return config.getInt("defaultBranchId", 0);
    }

    public static JsonObject getPerson() {
        return config.getJsonObject("person");
    }
}
