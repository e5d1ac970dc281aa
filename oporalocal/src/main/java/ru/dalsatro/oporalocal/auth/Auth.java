/*
 * Keeps the customer and user session data in static fields shared by the whole process.
 * authCustomer sends the guid and password that Config.read put here to the Login servlet through
 * DQ. It then stores the returned id, name, parent id and token here, and copies the node
 * addresses, city and tax fields into Config. getUserByToken turns a request's authToken header
 * into a user JSON object read from the cache, so Cache.init must have run first.
 */
package ru.dalsatro.oporalocal.auth;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.io.StringReader;

import ru.dalsatro.dq.DQ;
import ru.dalsatro.oporalocal.cache.Cache;
import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.log.Log;
import ru.dalsatro.oporalocal.util.SafeJO;
import ru.dalsatro.oporalocal.util.Util;

public class Auth {

    public static String customerGuid;
    public static String customerPassword;
    public static long customerId;
    public static String customerName;
    public static long customerParentId;
    public static String customerToken;

    public static String userName;
    public static String userPassword;
    public static long userId;

    public static void authCustomer() throws Throwable {
        Log.writeLog("Авторизация...");
        JsonObjectBuilder request = Json.createObjectBuilder()
                .add("task", "authCustomer")
                .add("guid", customerGuid)
                .add("password", customerPassword);
        DQ dq = new DQ()
                .setHost(Util.getServerRandom())
                .setApp("Opora")
                .setServlet("Login")
                .setRequest(request);
        // A token from an earlier call is sent back, so only the first authorization goes out
        // without one.
        if (customerToken != null) {
            dq.setAuthToken(customerToken);
        }
        if (Config.isDebug()) {
            dq.setHost("localhost").setPort("8080").setSchema("http");
        }
        SafeJO customer = SafeJO.valueOf(dq.sendQuery());
        customerId = customer.getLong("customerId");
        Config.nodeRO = customer.getString("nodeRO");
        Config.nodeRW = customer.getString("nodeRW");
        // Each successful call replaces the stored token with the one the server returned.
        customerToken = customer.getString("authToken");
        customerName = customer.getString("customer");
        customerParentId = customer.getLong("parent_id");
        Config.cityId = customer.getLong("city_id");
        Config.inn = customer.getString("inn");
        Config.customerU = customer.getString("customerU");
        Config.kpp = customer.getString("kpp");
        Log.writeLog("Авторизация - Готово. customerId = " + customerId + "; " + "nodeRO = " + Config.nodeRO + "; nodeRW = " + Config.nodeRW + ".");
    }

    /**
     * Returns null for a missing or empty header and for a token not found in the cache.
     */
    public static JsonObject getUserByToken(HttpServletRequest request) throws Throwable {
        String token = request.getHeader("authToken");
        if (token == null || token.isEmpty()) {
            return null;
        }
        // Reading with getAndTouch resets the expiry to one day on each call, so a token stays
        // valid as long as it is used at least once a day.
        String value = Cache.getAndTouch(token, Cache.DAY);
        if (value == null) {
            return null;
        }
        return Json.createReader(new StringReader(value)).readObject();
    }
}
