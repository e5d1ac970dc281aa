package ru.dalsatro.oporalocal.olmconfig;

import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.util.SafeJO;

public class Config {

    private String nodeRO;
    private String nodeRW;
    private String customerToken;
    private boolean debug;
    private String localHostName;
    private long customerId;
    private long defaultBranchId;
    private String server;
    private long personId;
    private String personAuthToken;
    private String personShortName;
    private long cityId;

    /**
     * Every field falls back to a default when its key is missing, null or of the wrong kind:
     * strings to "", numbers to 0, debug to false.
     */
    public Config(JsonObject config) {
        SafeJO so = SafeJO.valueOf(config);
        this.nodeRO = so.getString("nodeRO");
        this.nodeRW = so.getString("nodeRW");
        this.customerToken = so.getString("customerToken");
        this.customerId = so.getLong("customerId");
        this.debug = so.getBoolean("debug");
        // Strips the ".intranet.example" suffix wherever it appears, so "pc1.intranet.example"
        // becomes "pc1".
        this.localHostName = so.getString("localHostName").replace(".intranet.example", "");
        this.defaultBranchId = so.getLong("defaultBranchId");
        this.server = so.getString("server");
        // A missing "person" object yields an empty one, so the three person fields get defaults
        // instead of throwing.
        SafeJO person = so.getSafeJsonObject("person");
        this.personId = person.getLong("personId");
        this.personAuthToken = person.getString("authToken");
        this.personShortName = person.getString("shortName");
        // Read with getInt, whose default is -1, so a missing cityId becomes -1, not 0 like the
        // other ids.
        this.cityId = so.getInt("cityId");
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

    public long getPersonId() {
        return personId;
    }

    public String getPersonAuthToken() {
        return personAuthToken;
    }

    public String getPersonShortName() {
        return personShortName;
    }

    public long getCityId() {
        return cityId;
    }
}
