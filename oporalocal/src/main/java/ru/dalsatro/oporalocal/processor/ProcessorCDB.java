/*
 * Forwards a client query as a remote function call to the cloud database service through DQ, on a
 * randomly chosen server, and returns the JSON reply or writes it to the response. executeFunc
 * authenticates as the logged-in user and needs Auth.userId, Auth.userPassword and Config.nodeRO
 * to be set first. executeFuncAuthCustomer authenticates with the customer credentials instead.
 * Both build their request through createDQ.
 */
package ru.dalsatro.oporalocal.processor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletResponse;

import ru.dalsatro.dq.DQ;
import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.util.Util;

/**
 * обработчик запросов к облачной базе данных
 *
 */
public class ProcessorCDB {

    public static void execute(HttpServletResponse response, JsonObject query) throws Throwable {
        JsonObject result = executeFunc(query);
        Util.sendData(response, result);
    }

    public static JsonObject executeFunc(JsonObject query) throws Throwable {
        // A userId of zero or less means no user is logged in.
        if (Auth.userId <= 0L
                || Auth.userPassword == null
                || Config.nodeRO == null) {
            throw new Exception("Пользователь не авторизован.");
        }

        DQ dq = createDQ(query);
        dq.addAuthCustomerUser(String.valueOf(Auth.userId), Auth.userPassword, Config.nodeRO);

        return dq.sendQuery();
    }

    /**
     * Тот же запрос, что executeFunc, но от имени клиента (guid и пароль), без пользователя.
     */
    public static JsonObject executeFuncAuthCustomer(JsonObject query) throws Throwable {
        DQ dq = createDQ(query);
        dq.addAuthCustomer(Auth.customerGuid, Auth.customerPassword);

        return dq.sendQuery();
    }

    /**
     * The query must hold a string func and a funcParam object, and funcType defaults to ro.
     * defaultCustomerId is set from Auth.customerId, which replaces any value the caller sent.
     */
    private static DQ createDQ(JsonObject query) {
        JsonObjectBuilder request = Json.createObjectBuilder()
                .add("func", query.getString("func"))
                .add("funcType", query.getString("funcType", "ro"))
                .add("customerId", Auth.customerId)
                .add("sql", "mssql");

        JsonObjectBuilder funcParam = Json.createObjectBuilder(query.getJsonObject("funcParam"));
        funcParam.add("defaultCustomerId", Auth.customerId);

        DQ dq = new DQ()
                .setHost(Util.getServerRandom())
                .setApp(ISQL.APP.Opora.name())
                .setParam(funcParam)
                .setRequest(request);

        // In debug mode the random server is replaced by a local HTTP server on port 8080.
        if (Config.isDebug()) {
            dq.setHost("localhost")
                    .setSchema("http")
                    .setPort("8080");
        }
        return dq;
    }
}
