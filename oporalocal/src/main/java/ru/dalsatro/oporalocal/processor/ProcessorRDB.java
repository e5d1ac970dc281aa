/*
 * Calls a function through the ProxyDB app's Processor servlet on a cloud database node, using
 * customer credentials, then checks the reply status and returns its result object. The node comes
 * from the query, or from funcType when the query names none. funcType also sets the call mode and
 * whether anything is returned.
 */
package ru.dalsatro.oporalocal.processor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletResponse;

import ru.dalsatro.dq.DQ;
import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.util.SafeJO;
import ru.dalsatro.oporalocal.util.Util;

/**
 * обработчик запросов к облачной базе данных
 *
 */
public class ProcessorRDB {

    public static void execute(HttpServletResponse response, JsonObject query) throws Throwable {
        JsonObject result = executeFunc(query);
        Util.sendData(response, result);
    }

    public static JsonObject executeFunc(JsonObject query) throws Throwable {
        SafeJO sjo = SafeJO.valueOf(query);

        // An empty node lets funcType choose: ro, the default, picks nodeRO, and any other value
        // picks nodeRW, so funcType wo goes to nodeRW.
        String node = sjo.getString("node");
        if (node.isEmpty()) {
            node = sjo.getString("funcType", "ro").equalsIgnoreCase("ro") ? Config.nodeRO : Config.nodeRW;
        }

        DQ dq = new DQ()
                .setNode(node)
                .setApp(ISQL.APP.ProxyDB.name())
                .setServlet("Processor")
                .setFunc(sjo.getString("func"))
                .setParam(Json.createObjectBuilder(sjo.getJsonObject("funcParam")));

        // "wo" is sent as write-only, any other funcType than "ro" as read-write.
        if (sjo.getString("funcType", "ro").equalsIgnoreCase("wo")) {
            dq.setFuncTypeWriteOnly();
        } else if (!sjo.getString("funcType", "ro").equalsIgnoreCase("ro")) {
            dq.setFuncTypeReadWrite();
        }

        dq.addAuthCustomer(Auth.customerGuid, Auth.customerPassword);

        if (Config.isDebug()) {
            dq.setHost("localhost")
                    .setSchema("http")
                    .setPort("8080");
        }
        JsonObject response = dq.sendQuery();

        checkStatus(response);

        // Write-only calls return an empty object instead of reading result from the reply.
        if (sjo.getString("funcType", "ro").equalsIgnoreCase("wo")) {
            return JsonObject.EMPTY_JSON_OBJECT;
        } else {
            return response.getJsonObject("result");
        }
    }

    private static void checkStatus(JsonObject response) throws Throwable {
        // A status of 1 marks an error, and its errorText becomes the exception message. Any other
        // status passes.
        if (response.getInt("status") == 1) {
            throw new Exception(response.getString("errorText"));
        }
    }
}
