/*
 * Boots the application under test once per JVM and gives the IT classes helpers to drive it.
 * start() prepares the $OporaLocal folder, recreates the public schema from every module's SQL,
 * refreshes the CloudStub data folder and starts CloudStub on 8080. It then deploys the war in
 * Jetty on a free port and blocks until the first background OLM2 sync has logged its last step.
 * Tests then call the servlets with post, login and plugin, and inspect effects through query,
 * execute, log and the received/lastCall view of CloudStub's request log. Every helper that uses
 * port needs start() to have finished first.
 */
package ru.dalsatro.oporalocal.it;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import ru.dalsatro.stubs.CloudStub;

/**
 * Программа для тестов, одна на JVM: чистая база postgres с функциями модулей, заглушка облака на
 * 8080 со своей папкой данных, папка программы $OporaLocal (config.json, шаблон, плагины) и
 * собранный war во встроенном Jetty.
 */
public final class TestApp {

    /**
     * Taken from the OporaLocal environment variable; if it is unset, Path.of gets null and class
     * initialisation fails.
     */
    public static final Path ROOT = Path.of(System.getenv("OporaLocal"));
    /**
     * Resolved from the working directory: the module paths below assume it is a module folder, so
     * that .. holds oporalocal, olm2, stubs and sample.
     */
    public static final Path PROJECT = Path.of("..").toAbsolutePath().normalize();
    public static final Path STUB_DATA = Path.of("target/it-stub-data").toAbsolutePath();
    /**
     * Built plugin jars; Files.copy in prepareFolder throws if any jar has not been built yet.
     */
    public static final String[] PLUGINS = {"olm101/target/OLM101.jar", "olm2/target/OLM2.jar",
            "olm3/target/OLM3.jar", "olm51/target/OLM51.jar"};

    /**
     * 0 means not started; it is set only after Jetty is running, so a start that fails partway is
     * repeated in full on the next call.
     */
    private static int port;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private TestApp() {
    }

    /**
     * synchronized, so IT classes that start in parallel wait for the first start instead of
     * running it twice.
     */
    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        prepareFolder();
        try (Connection con = db(); Statement stm = con.createStatement()) {
            // Dropping the schema with cascade removes every table and function from earlier runs
            // before the SQL scripts run again.
            stm.execute("drop schema public cascade; create schema public");
            // программа ходит в базу пользователем из config.json (jdbc.user), а не postgres
            stm.execute("do $$ begin if not exists (select from pg_roles where rolname = 'oporalocal_it') then"
                    + " create role oporalocal_it login superuser password 'it'; end if; end $$");
            // Modules run in this order, and each module's files run in name order, so later
            // scripts can rely on objects made by earlier ones.
            for (String module : new String[]{"oporalocal", "olm2", "olm101", "olm3"}) {
                try (Stream<Path> files = Files.list(PROJECT.resolve(module + "/src/main/sql"))) {
                    for (Path sql : files.sorted().toList()) {
                        stm.execute(Files.readString(sql));
                    }
                }
            }
        }
        Files.createDirectories(STUB_DATA);
        // Every start overwrites the reply files with the committed copies, undoing changes that
        // tests made in an earlier JVM.
        try (Stream<Path> files = Files.list(PROJECT.resolve("stubs/data"))) {
            for (Path f : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                Files.copy(f, STUB_DATA.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Deleting the old request log means received and lastCall see only requests from this
        // JVM.
        Files.deleteIfExists(STUB_DATA.resolve("received.log"));
        CloudStub.start(STUB_DATA, 8080);

        // Port 0 lets the OS pick a free port, which is read back from the connector once the
        // server has started.
        Server server = new Server(0);
        WebAppContext webapp = new WebAppContext();
        // The war path comes from the war system property; there is no default.
        webapp.setWar(System.getProperty("war"));
        webapp.setContextPath("/");
        // драйвер PostgreSQL уже зарегистрирован тестом из classpath JVM: war берет тот же класс
        webapp.getProtectedClassMatcher().add("org.postgresql.");
        server.setHandler(webapp);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // первая фоновая синхронизация справочников (OLM2) доходит до последнего шага
        waitLog("Обновление справочников MarketingType: (Нет новых данных|Кол-во новых строк)");
    }

    /**
     * Deletes the old log tree bottom-up; reverse path order visits files before their folders, so
     * each folder is already empty when it is deleted.
     */
    private static void prepareFolder() throws Exception {
        Path sample = PROJECT.resolve("sample/OporaLocal");
        if (Files.exists(ROOT.resolve("log"))) {
            try (Stream<Path> old = Files.walk(ROOT.resolve("log"))) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        Files.createDirectories(ROOT.resolve("Template"));
        Files.createDirectories(ROOT.resolve("Plugin"));
        for (String f : new String[]{"fop-config.xml", "Template/sample.xsl"}) {
            Files.copy(sample.resolve(f), ROOT.resolve(f), StandardCopyOption.REPLACE_EXISTING);
        }
        // The replacements match the exact text "user": "postgres" and "password": "postgres"; if
        // the sample spacing differs, nothing is replaced and the program connects as postgres.
        Files.writeString(ROOT.resolve("config.json"), Files.readString(sample.resolve("config.json"))
                .replace("\"user\": \"postgres\"", "\"user\": \"oporalocal_it\"").replace("\"password\": \"postgres\"", "\"password\": \"it\""));
        for (String jar : PLUGINS) {
            Path from = PROJECT.resolve(jar);
            Files.copy(from, ROOT.resolve("Plugin").resolve(from.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Connects as the postgres superuser on the fixed local port, independent of the role in
     * config.json.
     */
    public static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
    }

    /** Первая колонка первой строки запроса к локальной БД, текстом (null, если строк нет). */
    public static String query(String sql) throws Exception {
        // A SQL NULL in the first column also gives null.
        try (Connection con = db(); Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * The SQL text may hold several statements separated by semicolons, as Olm2IT uses.
     */
    public static void execute(String sql) throws Exception {
        try (Connection con = db(); Statement stm = con.createStatement()) {
            stm.execute(sql);
        }
    }

    /**
     * json() throws if the body is not a JSON object, as with plain-text error answers.
     */
    public record Answer(int status, String body) {
        public JsonObject json() {
            return Json.createReader(new StringReader(body)).readObject();
        }
    }

    /**
     * A null token sends no authToken header, which both the Login calls and the 401 checks rely
     * on.
     */
    public static Answer post(String servlet, String json, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/" + servlet))
                .POST(HttpRequest.BodyPublishers.ofString(json));
        if (token != null) {
            request.header("authToken", token);
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    /** Ветка 1 по умолчанию (с синхронизацией ее пользователей) и вход пользователя 101. */
    public static String login() throws Exception {
        // The answer is ignored; only the login call below is checked.
        post("Login", "{\"command\":\"set_default_branch\",\"branch_id\":1}", null);
        Answer answer = post("Login", "{\"command\":\"login\",\"request\":{\"func\":\"op_login_2_v1\","
                + "\"funcParam\":{\"user\":101,\"password\":\"1234\"}}}", null);
        if (answer.status() != 200) {
            // The record's toString carries both the status and the body into the failure message.
            throw new IllegalStateException(answer.toString());
        }
        return answer.json().getString("authToken");
    }

    /**
     * plugin is inserted as raw JSON text, so it must be a complete JSON object.
     */
    public static Answer plugin(String token, String plugin) throws Exception {
        return post("Processor", "{\"command\":\"executeBackendPlugin\",\"plugin\":" + plugin + "}", token);
    }

    public static String log() throws Exception {
        LocalDate d = LocalDate.now();
        // Path parts are not zero-padded: month 3, day 7 gives log/<year>/3/7.txt. A run that
        // crosses midnight starts a new file.
        Path file = ROOT.resolve("log/" + d.getYear() + "/" + d.getMonthValue() + "/" + d.getDayOfMonth() + ".txt");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Ждет (до 2 минут) строку лога по регулярному выражению и возвращает лог. */
    public static String waitLog(String regex) throws Exception {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
        for (int i = 0; i < 1200; i++) {
            String log = log();
            if (p.matcher(log).find()) {
                return log;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("нет в логе: " + regex);
    }

    /** Запросы, полученные заглушкой: строки received.log. */
    public static List<JsonObject> received() throws Exception {
        Path file = STUB_DATA.resolve("received.log");
        // Throws if CloudStub has not yet received any request, because the file does not exist
        // until then.
        return Files.readAllLines(file).stream()
                .map(l -> Json.createReader(new StringReader(l)).readObject()).toList();
    }

    /** Тело последнего запроса функции func к облаку (CDB или RDB), или null. */
    public static JsonObject lastCall(String func) throws Exception {
        // Requests with no func, such as the logins, default to "" and never match. The last match
        // is the most recent call, since CloudStub appends each request in arrival order.
        List<JsonObject> calls = received().stream()
                .filter(r -> func.equals(r.getJsonObject("body").getString("func", ""))).toList();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).getJsonObject("body");
    }
}
