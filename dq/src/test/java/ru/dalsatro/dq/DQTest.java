/*
 * Runs DQ against an in-process HTTP server that reads each request, unzipping the body when
 * Content-Encoding is gzip, and parses it as JSON. It stores the request's encoding header and
 * parsed object in static fields, then answers with the same bytes gzip-compressed. Each test
 * builds a fresh DQ pointed at that server and sends a query. It then checks both what the server
 * saw and what DQ returned after unzipping the reply. The static fields hold only the latest
 * request, so each assertion must follow its own sendQuery.
 */
package ru.dalsatro.dq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DQ против HTTP сервера теста: сжатие тела больше 2 КБ, сжатый ответ, блок auth. */
class DQTest {

    private static HttpServer server;
    /**
     * These fields are volatile because the handler writes them on the server's thread while the
     * test reads them on its own.
     */
    private static volatile String encoding;
    private static volatile JsonObject received;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; dq() reads the chosen port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // отвечает сжатым gzip эхо полученного тела
        server.createContext("/ProxyDB/Processor", ex -> {
            encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            InputStream in = "gzip".equals(encoding) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
            byte[] body = in.readAllBytes();
            received = Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 means a chunked response of unknown size, which is needed because the
            // compressed size is not known before writing.
            ex.sendResponseHeaders(200, 0);
            // Closing the GZIPOutputStream writes the gzip trailer and ends the exchange body;
            // without it the client would see a truncated stream.
            try (OutputStream out = new GZIPOutputStream(ex.getResponseBody())) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static DQ dq() {
        return new DQ().setHost("localhost").setSchema("http").setPort(String.valueOf(server.getAddress().getPort()));
    }

    @Test
    void onlyBodiesOver2KbAreSentGzipped() throws Throwable {
        JsonObject small = dq().setFunc("f").addParam("text", "x").sendQuery();
        assertNull(encoding);
        assertEquals("x", small.getJsonObject("param").getString("text"));

        // 2000 copies of a two-byte UTF-8 letter make 4000 bytes, which is over the limit. The
        // single "x" before it stays under the limit, so it goes uncompressed and encoding is
        // null.
        String text = "ж".repeat(2000);
        JsonObject large = dq().setFunc("f").addParam("text", text).sendQuery();
        assertEquals("gzip", encoding);
        assertEquals(text, large.getJsonObject("param").getString("text"));
    }

    @Test
    void personAuthReplacesCustomerAuthAndBooleansGoAsText() throws Throwable {
        // The customer auth is added after the user and password are set, yet the auth block still
        // carries person "1" and the user. The boolean param arrives as the text "1".
        DQ dq = dq().setFunc("f").setUser("101").setPassword("1234").addParam("flag", true);
        dq.addAuthCustomer("guid", "secret");
        dq.sendQuery();
        assertEquals("1", received.getJsonObject("auth").getString("person"));
        assertEquals("101", received.getJsonObject("auth").getString("user"));
        assertEquals("1", received.getJsonObject("param").getString("flag"));
    }
}
