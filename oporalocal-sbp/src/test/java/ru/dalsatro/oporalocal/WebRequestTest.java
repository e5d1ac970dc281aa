package ru.dalsatro.oporalocal;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebRequest против HTTPS сервера теста на 127.0.0.1 с самоподписанным сертификатом.
 */
class WebRequestTest {
    /**
     * Must match the -storepass given to keytool, or loading the keystore and its key fails.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;
    private static SSLContext ssl;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("test.p12");
        // keytool is taken from the running JDK's java.home. The SAN entry puts the IP address in
        // the certificate, because the client connects by address, not by host name.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "test", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        // Exit code 0 shows the keystore was written before it is read.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore is used as trust material, so the client accepts this one self-signed
        // certificate.
        tmf.init(ks);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Отвечает JSON с тем, что получил: метод, заголовок авторизации и тело
        server.createContext("/echo", ex -> {
            // /echo reads the request body as JSON, so the request must carry a JSON body.
            JsonObject got = Json.createReader(ex.getRequestBody()).readObject();
            reply(ex, 200, "application/json; charset=utf-8", Json.createObjectBuilder().add("method", ex.getRequestMethod())
                    .add("auth", ex.getRequestHeaders().getFirst("Authorization")).add("got", got).build().toString());
        });
        server.createContext("/fail", ex -> reply(ex, 502, "text/plain", "upstream down"));
        server.createContext("/created", ex -> reply(ex, 201, "application/json", "{\"qrId\":\"42\"}"));
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String contentType, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        // The exact byte length is sent with the headers before the body is written.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static QueryDescription query(String urlAPI) {
        // An anonymous subclass returns a fixed bearer header and the socket factory of the shared
        // test SSLContext.
        QueryDescription query = new QueryDescription("https://127.0.0.1:" + server.getAddress().getPort(), urlAPI, true) {
            @Override
            public String getAuthorizationHeader() {
                return "Bearer token";
            }

            @Override
            public SSLSocketFactory getSSLSocketFactory() {
                return ssl.getSocketFactory();
            }
        };
        // body is a builder on the query; amount 100 comes back under "got" in the echo.
        query.body.add("amount", 100);
        return query;
    }

    @Test
    void jsonAnswerIsKeptWithResponseCode() throws Throwable {
        JsonObject answer = WebRequest.send(query("/echo"));
        // The method is POST even though the query never sets one, and send adds responseCode 200
        // to the parsed answer.
        assertEquals(Json.createObjectBuilder().add("method", "POST").add("auth", "Bearer token")
                .add("got", Json.createObjectBuilder().add("amount", 100)).add("responseCode", 200).build(), answer);
    }

    @Test
    void jsonAnswerWithAnotherSuccessCodeIsKept() throws Throwable {
        // A success code other than 200 still keeps the JSON, with responseCode 201 added.
        assertEquals(Json.createObjectBuilder().add("qrId", "42").add("responseCode", 201).build(), WebRequest.send(query("/created")));
    }

    @Test
    void nonJsonErrorBecomesMessageAndHttpCode() throws Throwable {
        JsonObject answer = WebRequest.send(query("/fail"));
        // A non-JSON error body is replaced by the HTTP reason phrase "Bad Gateway" and the code
        // "http_" plus the status. The text "upstream down" is not kept.
        assertEquals(Json.createObjectBuilder().add("message", "Bad Gateway").add("code", "http_502")
                .add("responseCode", 502).build(), answer);
    }
}
