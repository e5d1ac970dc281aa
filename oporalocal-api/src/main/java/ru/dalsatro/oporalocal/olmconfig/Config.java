/*
 * Turns one JSON configuration object into a set of application settings, read through SafeJO. The
 * constructor reads every value once, and the getters only return the stored fields. Top-level
 * keys give the nodes, customer, server, branch and city settings, while the user's id, token and
 * name come from a nested "user" object.
 */
package ru.dalsatro.oporalocal.olmconfig;

import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.util.SafeJO;

/**
 * Класс настроечных параметров приложения
 */
public class Config {
    private String nodeRO;
    private String nodeRW;
    private String customerToken;
    private boolean debug;
    private String localHostName;
    private long customerId;
    private long defaultBranchId;
    private String server;
    private long userId;
    private String userAuthToken;
    private String userName;
    private long cityId;

    public Config(JsonObject config) {
        SafeJO so = SafeJO.valueOf(config);

        nodeRO = so.getString("nodeRO");

        nodeRW = so.getString("nodeRW");

        customerToken = so.getString("customerToken");

        customerId = so.getLong("customerId");

        debug = so.getBoolean("debug");

        // replace removes the fixed domain suffix wherever it occurs in the name, not only at its
        // end, so the stored value is the shortened host name.
        localHostName = so.getString("localHostName").replace(".intranet.example", "");
        defaultBranchId = so.getLong("defaultBranchId");
        server = so.getString("server");

        // The user fields are looked up inside the nested "user" object, not among the top-level
        // keys.
        SafeJO user = so.getSafeJsonObject("user");
        userId = user.getLong("userId");
        userAuthToken = user.getString("authToken");
        userName = user.getString("userName");

        // Read with getInt and then widened to the long field, so the stored value stays within
        // int range.
        cityId = so.getInt("cityId");
    }

    public String getNodeRO() {
        return nodeRO;
    }

    public String getNodeRW() {
        return nodeRW;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    public long getCustomerId() {
        return customerId;
    }

    public long getDefaultBranchId() {
        return defaultBranchId;
    }

    public String getServer() {
        return server;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public String getUserName() {
        return userName;
    }

    public long getCityId() {
        return cityId;
    }
}
