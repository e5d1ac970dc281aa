package ru.dalsatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * ЗАГЛУШКА (stand-in) облака поставщика: его вход (Opora/Login), центральной БД (Opora/Processor,
 * "CDB") и ProxyDB (Processor, "RDB", WriteError, TestConnection). Облако недоступно и здесь не
 * воссоздается: заглушка только отвечает на вызовы программы данными из своей папки.
 * <ul>
 * <li>customer.json - клиент: guid и пароль, которые принимает вход, и поля его ответа;</li>
 * <li>&lt;func&gt;.json - объект, которым отвечает чтение функции func; строки массивов с upd_count
 * отдаются только выше upd_count запроса;</li>
 * <li>uploads.json - функции выгрузки: на каждую полученную строку r1 - строка ответа, ключи
 * которой берут значение из полученной строки (имя ключа) или новый id сервера ("");</li>
 * <li>received.log - каждый полученный запрос, строкой JSON {path, body}.</li>
 * </ul>
 * Функция без файла отвечает {}. Запуск: java -jar stubs.jar [папка данных] [порт].
 */
public class CloudStub {

    private final Path dataDir;
    private final AtomicLong serverId = new AtomicLong(1000);

    public CloudStub(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        Path dataDir = Path.of(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(dataDir, port);
        System.out.println("Заглушка облака: http://localhost:" + port + ", данные " + dataDir.toAbsolutePath());
    }

    public static HttpServer start(Path dataDir, int port) throws Exception {
        CloudStub stub = new CloudStub(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            JsonObject body = readBody(ex);
            receive(path, body);
            switch (path) {
                case "/Opora/Login" -> login(ex, body);
                case "/Opora/Processor" -> send(ex, 200, answer(body.getString("func", ""), param(body)));
                case "/ProxyDB/Processor" -> send(ex, 200, Json.createObjectBuilder().add("status", 0)
                        .add("result", answer(body.getString("func", ""), param(body))).build());
                case "/ProxyDB/WriteError" -> send(ex, 200, Json.createObjectBuilder().add("status", 0).build());
                case "/ProxyDB/TestConnection" -> send(ex, 200, Json.createObjectBuilder().add("status", "OK").build());
                default -> send(ex, 404, Json.createObjectBuilder().add("error", "not found: " + path).build());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, Json.createObjectBuilder().add("status", 1).add("errorText", String.valueOf(t)).build());
            } catch (Throwable ignored) {
            }
        }
    }

    private void login(HttpExchange ex, JsonObject body) throws Exception {
        JsonObject customer = read("customer");
        if (!"authCustomer".equals(body.getString("task", ""))
                || !customer.getString("guid").equals(body.getString("guid", ""))
                || !customer.getString("password").equals(body.getString("password", ""))) {
            send(ex, 401, Json.createObjectBuilder().add("error", "Неверный guid или пароль").build());
            return;
        }
        send(ex, 200, Json.createObjectBuilder(customer).remove("guid").remove("password")
                .add("authToken", UUID.randomUUID().toString()).build());
    }

    private static JsonObject param(JsonObject body) {
        JsonValue param = body.get("param");
        return param instanceof JsonObject ? (JsonObject) param : JsonValue.EMPTY_JSON_OBJECT;
    }

    /**
     * Ответ функции: строки на каждую выгруженную строку, иначе содержимое ее файла.
     */
    JsonObject answer(String func, JsonObject param) throws Exception {
        JsonObject uploads = read("uploads");
        if (uploads.containsKey(func)) {
            JsonArrayBuilder rows = Json.createArrayBuilder();
            JsonValue sent = param.get("r1");
            if (sent instanceof JsonArray) {
                for (JsonValue row : sent.asJsonArray()) {
                    JsonObjectBuilder reply = Json.createObjectBuilder();
                    for (Map.Entry<String, JsonValue> entry : uploads.getJsonObject(func).entrySet()) {
                        String from = ((JsonString) entry.getValue()).getString();
                        reply.add(entry.getKey(), from.isEmpty() ? String.valueOf(serverId.incrementAndGet())
                                : text(row.asJsonObject().get(from)));
                    }
                    rows.add(reply);
                }
            }
            return Json.createObjectBuilder().add("r1", rows).build();
        }
        JsonObject data = read(func);
        if (!param.containsKey("upd_count") || param.get("upd_count").getValueType() != JsonValue.ValueType.NUMBER) {
            return data;
        }
        long updCount = param.getJsonNumber("upd_count").longValue();
        JsonObjectBuilder result = Json.createObjectBuilder();
        for (Map.Entry<String, JsonValue> e : data.entrySet()) {
            if (e.getValue().getValueType() != JsonValue.ValueType.ARRAY) {
                result.add(e.getKey(), e.getValue());
                continue;
            }
            JsonArrayBuilder rows = Json.createArrayBuilder();
            for (JsonValue row : e.getValue().asJsonArray()) {
                boolean counted = row instanceof JsonObject && ((JsonObject) row).get("upd_count") instanceof JsonNumber;
                if (!counted || ((JsonObject) row).getJsonNumber("upd_count").longValue() > updCount) {
                    rows.add(row);
                }
            }
            result.add(e.getKey(), rows);
        }
        return result.build();
    }

    private static String text(JsonValue value) {
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return "";
        }
        return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
    }

    private JsonObject read(String name) throws Exception {
        Path file = dataDir.resolve(name + ".json");
        if (!name.matches("\\w+") || !Files.exists(file)) {
            return JsonValue.EMPTY_JSON_OBJECT;
        }
        return Json.createReader(new StringReader(Files.readString(file))).readObject();
    }

    private synchronized void receive(String path, JsonObject body) throws Exception {
        String line = Json.createObjectBuilder().add("path", path).add("body", body).build() + "\n";
        Files.writeString(dataDir.resolve("received.log"), line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static JsonObject readBody(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? JsonValue.EMPTY_JSON_OBJECT : Json.createReader(new StringReader(text)).readObject();
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws Exception {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
