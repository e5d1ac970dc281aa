/*
 * Checks connectivity to one of two targets named by "host", compared case-insensitively.
 * "OporaLocal" runs Cache.test and answers OK or 410 with its message. "ProxyDB" posts the request
 * JSON to a ProxyDB test endpoint on localhost and relays that service's JSON reply. Any other
 * non-empty host gets no reply from this method.
 */
package ru.dalsatro.oporalocal.servlet;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import ru.dalsatro.oporalocal.cache.Cache;
import ru.dalsatro.oporalocal.util.Util;

@WebServlet(name = "MemcachedTestConnection", value = "/MemcachedTestConnection")
public class MemcachedTestConnection extends BaseServlet {

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response, JsonObject json) throws Throwable {

        String host = json.getString("host", "");
        if (host.isEmpty()) {
            Util.sendError(response, 400, "host = null");
            return;
        }

        if (host.equalsIgnoreCase("OporaLocal")) {

            // An empty string means the test passed; any other text is the error sent to the
            // client.
            String msgError = Cache.test();

            if (msgError.isEmpty()) {
                Util.sendData(response, Json.createObjectBuilder().add("status", "OK").build());
            } else {
                Util.sendError(response, 410, msgError);
            }
        } else if (host.equalsIgnoreCase("ProxyDB")) {
            Util.sendData(response, doSendProxyDB(json));
        }
    }

    /**
     * Sends the given JSON to localhost:8080/ProxyDB/TestConnection and parses the JSON reply.
     * setDoOutput(true) makes HttpURLConnection send a POST, and gzip replies are accepted. The
     * connection is disconnected on every path.
     */
    public static JsonObject doSendProxyDB(JsonObject json) throws Throwable {
        String charset = "utf-8";

        URL url = new URL("http", "localhost", 8080, "/ProxyDB/TestConnection");

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);
            // The connect timeout is 10 seconds and the read timeout is 60 seconds, so a hung
            // ProxyDB fails the call within about 70 seconds.
            con.setConnectTimeout(10_000);
            con.setReadTimeout(60_000);

            try (OutputStream out = con.getOutputStream()) {
                out.write(json.toString().getBytes(charset));
                out.flush();
            } catch (Throwable t) {
                // A write failure is rethrown with the URL as its message so the caller can see
                // which endpoint failed.
                throw new Throwable(url.toString(), t);
            }

            // Only a 200 reply is parsed; any other status throws with the server's status
            // message.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentEncoding = con.getContentEncoding();
                // The body is decompressed only when the server reports gzip, because asking for
                // gzip does not force it.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    try (GZIPInputStream in = new GZIPInputStream(con.getInputStream())) {
                        return Json.createReader(new InputStreamReader(in, charset)).readObject();
                    }
                } else {
                    try (InputStream in = con.getInputStream()) {
                        return Json.createReader(new InputStreamReader(in, charset)).readObject();
                    }
                }
            } else {
                throw new Exception(url + "; " + con.getResponseMessage());
            }
        } finally {
            con.disconnect();
        }
    }
}
