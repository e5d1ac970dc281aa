/*
 * Builds a JSON request for a remote service through chained setters, then posts it over HTTP(S)
 * and returns the JSON reply. Setters write fields straight into the shared request builder, while
 * parameters, the cache settings and the login are kept apart and merged into it only by
 * getRequest. sendQuery calls getRequest, so configure everything first. Host, port, schema, app
 * and servlet together form the target URL.
 */
package ru.dalsatro.dq;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DQ {
    public static String ENTRY_POINT = "db-node-1-1.dbhost.example";
    private String schema = "https";
    private String port = "8443";
    private String user = "";
    private String password = "";
    /**
     * Gzip is used only when the request body is also larger than 2048 bytes.
     */
    private boolean useGzip = true;


    private String app = "ProxyDB";

    public DQ DistributedQuery() {
        return this;
    }


    /**
     * Adding a name that is already present replaces its earlier value, so a later call to a
     * setter wins.
     */
    private JsonObjectBuilder request = Json.createObjectBuilder();
    private JsonObjectBuilder param = Json.createObjectBuilder();
    /**
     * Stays null unless setCache is called; only then is a "cache" entry written.
     */
    private JsonObjectBuilder cache;

    public DQ setFunc(String func) {
        request.add("func", func);
        return this;
    }

    public DQ setProcName(String procName) {
        request.add("procName", procName);
        return this;
    }

    /**
     * This replaces the whole builder, so fields set earlier through setFunc and the other setters
     * are dropped.
     */
    public DQ setRequest(JsonObjectBuilder request) {
        this.request = request;
        return this;
    }

    public DQ setFilePath(String filePath) {
        request.add("file_path", filePath);
        return this;
    }

    public DQ setFileData(String fileData) {
        request.add("file_data", fileData);
        return this;
    }

    private String servlet = "Processor";

    public DQ setServlet(String servlet) {
        this.servlet = servlet;
        return this;
    }

    public DQ setSchema(String schema) {
        this.schema = schema;
        return this;
    }

    public DQ setUser(String user) {
        this.user = user == null ? "" : user;
        return this;
    }

    public DQ setPassword(String password) {
        this.password = password == null ? "" : password;
        return this;
    }

    public DQ setPort(String port) {
        this.port = port;
        return this;
    }

    private String host;

    public DQ setHost(String host) {
        this.host = host;
        return this;
    }

    public DQ setFuncAggregate(String funcAggregate) {
        request.add("funcAgg", funcAggregate);
        return this;
    }

    /**
     * This overwrites any host given to setHost, and a later setHost overwrites this one. The node
     * name also goes into the request body.
     */
    public DQ setNode(String node) {
        host = node + ".dbhost.example";
        request.add("node", node);
        return this;
    }

    public DQ addParam(String name, String value) {
        param.add(name, value);
        return this;
    }

    public DQ addParam(String name, int value) {
        param.add(name, value);
        return this;
    }

    public DQ addParam(String name, long value) {
        param.add(name, value);
        return this;
    }

    /**
     * The value is read in the JVM's default zone and sent as a UTC instant string ending in "Z",
     * so the same value can give different text on hosts in different zones.
     */
    public DQ addParam(String name, LocalDateTime value) {
        param.add(name, value.atZone(ZoneId.systemDefault()).toInstant().toString());
        return this;
    }

    /**
     * true is sent as the string "1" and false as "0", not as a JSON boolean.
     */
    public DQ addParam(String name, boolean value) {
        param.add(name, value ? "1" : "0");
        return this;
    }

    public DQ addParam(String name, JsonObjectBuilder value) {
        param.add(name, value);
        return this;
    }

    public DQ setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
        return this;
    }


    public DQ addParam(String name, JsonArrayBuilder value) {
        param.add(name, value);
        return this;
    }

    /**
     * Each call adds "param", and "cache" if set, into the request again. A non-empty user adds
     * the person login here, which replaces any auth added earlier by addAuthCustomer or
     * addAuthCustomerUser.
     */
    public JsonObjectBuilder getRequest() {
        if (!user.isEmpty())
            addAuthPerson(user, password);
        request.add("param", param);
        if (cache != null) {
            request.add("cache", cache);
        }
        return request;
    }

    public DQ setCache(String key, int hour) {
        cache = Json.createObjectBuilder().add("key", key).add("hour", hour);
        return this;
    }


    public void addAuthPerson(String user, String password) {
        request.add("auth", Json.createObjectBuilder().add("person", "1").add("user", user).add("password", password));
    }

    public void addAuthCustomer(String user, String password) {
        request.add("auth", Json.createObjectBuilder().add("customer", "1").add("person", "0").add("user", user).add("password", password));
    }

    public void addAuthCustomerUser(String user, String password, String node) {
        request.add("auth", Json.createObjectBuilder().add("customer", "0").add("person", "1").add("user", user).add("password", password).add("node", node));
    }


    public DQ setFuncTypeReadWrite() {
        request.add("funcType", "rw");

        return this;
    }

    public DQ setFuncTypeWriteOnly() {
        request.add("funcType", "wo");
        return this;
    }


    /**
     * A JSON null yields an empty array instead of the value.
     */
    public static JsonArray getArray(JsonObject obj, String name) {
        return (obj.isNull(name)) ? Json.createReader(new StringReader("[]")).readArray() : obj.getJsonArray(name);
    }

    public static JsonArray getArray(String arr) {
        return Json.createReader(new StringReader(arr)).readArray();
    }

    /**
     * A JSON null yields an empty object instead of the value.
     */
    public static JsonObject getObject(JsonObject obj, String name) {
        return (obj.isNull(name)) ? Json.createReader(new StringReader("{}")).readObject() : obj.getJsonObject(name);
    }

    public String getConnectionUrl() {
        return schema + "://" + host + ":" + port + "/" + app + "/" + servlet;
    }

    /**
     * Zero means the timeout is not set, so the URLConnection default applies; values are in
     * milliseconds.
     */
    private int connectionTimeout = 0;

    private int readTimeout = 0;

    public JsonObject sendQuery() throws Throwable {
        URLConnection con = new URL(getConnectionUrl()).openConnection();
        con.setRequestProperty("Accept-Encoding", "gzip");
        con.setRequestProperty("Content-Type", "application/json;charset=utf-8;");
        con.setRequestProperty("Connection", "keep-alive");
        if (authToken != null) {
            con.setRequestProperty("auth_token", authToken);
        }
        if (connectionTimeout != 0) {
            con.setConnectTimeout(connectionTimeout);
        }
        if (readTimeout != 0) {
            con.setReadTimeout(readTimeout);
        }
        con.setDoOutput(true);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // The whole body is serialized first so that its size can decide whether to compress
            // it.
            baos.write(getRequest().build().toString().getBytes(StandardCharsets.UTF_8));
            // only bodies larger than 2 KB are compressed
            if (baos.size() > 2048 && useGzip) {
                con.setRequestProperty("Content-Encoding", "gzip");
                // The header has to be set before the output stream is opened. Closing the gzip
                // stream writes the gzip trailer, so the try block must end before the response is
                // read.
                try (OutputStream out = con.getOutputStream(); GZIPOutputStream gos = new GZIPOutputStream(out);) {
                    gos.write(baos.toByteArray());
                    gos.flush();
                }
            } else {
                try (OutputStream out = con.getOutputStream()) {
                    out.write(baos.toByteArray());
                    out.flush();
                }
            }
        }
        try (InputStream in = con.getInputStream()) {
            // A gzip reply is handed to the JSON reader as raw bytes, and the reader detects the
            // encoding itself. Any other reply is decoded as UTF-8.
            if ("gzip".equals(con.getContentEncoding())) {
                return Json.createReader(new GZIPInputStream(in)).readObject();
            } else {
                return Json.createReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readObject();
            }
        }
    }

    public String getServlet() {
        return servlet;
    }

    public DQ setApp(String app) {
        this.app = app;
        return this;
    }

    public String getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    private String authToken;

    public DQ setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }

    public DQ setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public DQ setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * This replaces every parameter added so far with the given builder.
     */
    public DQ setParam(JsonObjectBuilder param) {
        this.param = param;
        return this;
    }

}
