/*
 * Runs a named plugin. It builds a config object from the user, customer credentials, a random
 * server, the debug flag, branch, host name, nodes and city, and merges it into the plugin
 * request. It then loads the module by name and calls doWork with the shared SQL instance and the
 * Log writer. The plugin's JSON result is written to the response only when a response is given.
 */
package ru.dalsatro.oporalocal.processor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletResponse;

import ru.dalsatro.oporalocal.OLMBase;
import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.loader.LoaderPlugin;
import ru.dalsatro.oporalocal.log.Log;
import ru.dalsatro.oporalocal.sql.SQL;
import ru.dalsatro.oporalocal.util.Util;

/**
 * обработчик плагинов
 *
 */
public class ProcessorPlugin {

    public static void execute(HttpServletResponse response, JsonObject user, JsonObject plugin) throws Throwable {
        JsonObjectBuilder config = Json.createObjectBuilder()
                .add("user", user)
                .add("customerId", Auth.customerId)
                .add("customerToken", Auth.customerToken)
                .add("server", Util.getServerRandom())
                .add("debug", Config.isDebug())
                .add("defaultBranchId", Config.defaultBranchId)
                .add("localHostName", Util.HOST_NAME)
                .add("nodeRW", Config.nodeRW)
                .add("nodeRO", Config.nodeRO)
                .add("cityId", Config.cityId);

        // Adding config replaces any config key the caller put in the plugin object.
        plugin = Json.createObjectBuilder(plugin).add("config", config).build();
        OLMBase module = LoaderPlugin.load(plugin.getString("name"));
        JsonObject result = module.doWork(SQL.instance, Log.writer, plugin);

        if (response != null) {
            Util.sendData(response, result);
        }
    }
}
