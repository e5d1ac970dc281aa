/*
 * Covers the Processor servlet end to end: the authToken check, command dispatch, local database
 * functions, cloud queries and PDF output. Every call except the unauthenticated ones carries the
 * token of user 101 from TestApp.login. The cloud tests write or reuse reply files in STUB_DATA
 * and read back through TestApp.lastCall what the servlet sent. The PDF tests decode the Base64
 * answer and search the raw bytes as text.
 */
package ru.dalsatro.oporalocal.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Сервлет /Processor: токен, команды, запросы к локальной БД, облаку (CDB и RDB) и PDF. */
class ProcessorIT {

    /**
     * Token of user 101, shared by all tests and set in start().
     */
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        token = TestApp.login();
    }

    @Test
    void tokenAndCommandChecks() throws Exception {
        // A missing authToken header and an unknown token both get 401 before any command is read.
        assertEquals(401, TestApp.post("Processor", "{\"command\":\"logWrite\",\"msg\":\"x\"}", null).status());
        assertEquals(401, TestApp.post("Processor", "{\"command\":\"logWrite\",\"msg\":\"x\"}", "unknown").status());
        // An empty body passes the token check and is answered with the text "command = null".
        assertEquals("command = null", TestApp.post("Processor", "{}", token).body());
        TestApp.Answer unknown = TestApp.post("Processor", "{\"command\":\"noSuch\"}", token);
        assertEquals(400, unknown.status());
        assertEquals("Неизвестная команда noSuch", unknown.body());
    }

    @Test
    void logWrite() throws Exception {
        TestApp.post("Processor", "{\"command\":\"logWrite\",\"msg\":\"строка из теста ProcessorIT\"}", token);
        assertTrue(TestApp.log().contains(": строка из теста ProcessorIT\n"));
    }

    @Test
    void queryLdbAddsUserId() throws Exception {
        // The request names the function it_echo, and the database side has func_it_echo; the echo
        // below shows that the servlet calls the func_-prefixed function with funcParam.
        TestApp.execute("create or replace function func_it_echo(p jsonb) returns jsonb language sql as 'select p'");
        JsonObject answer = TestApp.post("Processor", "{\"command\":\"queryLDB\",\"query\":{\"func\":\"it_echo\","
                + "\"funcParam\":{\"a\":1,\"userId\":999}}}", token).json();
        // The userId of 999 in the request is replaced by 101, the logged-in user.
        assertEquals(101, answer.getInt("userId"));
        assertEquals(1, answer.getInt("a"));
        // без funcParam функция получает только userId
        answer = TestApp.post("Processor", "{\"command\":\"queryLDB\",\"query\":{\"func\":\"it_echo\"}}", token).json();
        assertEquals("{\"userId\":101}", answer.toString());
        // пользователь базы - из config.json
        TestApp.execute("create or replace function func_it_user(p jsonb) returns jsonb language sql as"
                + " 'select jsonb_build_object(''user'', current_user)'");
        answer = TestApp.post("Processor", "{\"command\":\"queryLDB\",\"query\":{\"func\":\"it_user\"}}", token).json();
        // oporalocal_it is the role that TestApp.prepareFolder writes into config.json in place of
        // postgres.
        assertEquals("oporalocal_it", answer.getString("user"));
    }

    @Test
    void queryCdbAndRdbThroughTheCloud() throws Exception {
        // queryCDB answers with this file's content unchanged, because funcParam has no upd_count.
        Files.writeString(TestApp.STUB_DATA.resolve("it_cdb.json"), "{\"r1\":[{\"x\":\"1\"}]}");
        JsonObject cdb = TestApp.post("Processor", "{\"command\":\"queryCDB\",\"query\":{\"func\":\"it_cdb\","
                + "\"funcParam\":{\"a\":1}}}", token).json();
        assertEquals("1", cdb.getJsonArray("r1").getJsonObject(0).getString("x"));
        JsonObject sent = TestApp.lastCall("it_cdb");
        // The servlet adds the user's own credentials, user 101 and password 1234 from
        // TestApp.login, as auth.
        assertEquals("101", sent.getJsonObject("auth").getString("user"));
        assertEquals("1234", sent.getJsonObject("auth").getString("password"));
        // defaultCustomerId 1 matches the customerId that StartIT expects in the startup log.
        assertEquals(1, sent.getJsonObject("param").getInt("defaultCustomerId"));

        // The upd_count of 0 keeps every counted row of the olm2_branch_2_v1 reply file, which
        // gives the two rows checked below.
        JsonObject rdb = TestApp.post("Processor", "{\"command\":\"queryRDB\",\"query\":{\"func\":\"olm2_branch_2_v1\","
                + "\"funcType\":\"rw\",\"funcParam\":{\"upd_count\":0}}}", token).json();
        assertEquals(2, rdb.getJsonArray("r1").size());
        sent = TestApp.lastCall("olm2_branch_2_v1");
        assertEquals("rw", sent.getString("funcType"));
        // The rw funcType sends the query to node db-node-1-1, while StartIT shows db-node-1-2 as
        // the read-only node.
        assertEquals("db-node-1-1", sent.getString("node"));
    }

    @Test
    void createPdf() throws Exception {
        JsonObject pdf = TestApp.post("Processor", "{\"command\":\"createPDF\",\"param\":{\"template\":\"sample\","
                + "\"data\":\"<doc><title>Накладная 17</title><line>Ибупрофен x 1</line></doc>\"}}", token).json();
        // The MIME decoder accepts line breaks in the Base64 text, and ISO-8859-1 maps each byte
        // to one char, so binary PDF content can be searched as a string.
        String text = new String(Base64.getMimeDecoder().decode(pdf.getString("pdf")), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // кириллица печатается шрифтом DejaVu Sans, встроенным в PDF, а не "#" встроенной Helvetica
        assertTrue(text.contains("DejaVuSans"));

        // данные, объявившие кодировку windows-1251, читаются как текст: закладка PDF (UTF-16) хранит тот же текст
        Files.writeString(TestApp.ROOT.resolve("Template/it_bookmark.xsl"), "<xsl:stylesheet version=\"1.0\""
                + " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
                + "<xsl:template match=\"/doc\"><fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"A4\">"
                + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set><fo:bookmark-tree>"
                + "<fo:bookmark internal-destination=\"t\"><fo:bookmark-title><xsl:value-of select=\"title\"/></fo:bookmark-title>"
                + "</fo:bookmark></fo:bookmark-tree><fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\">"
                + "<fo:block id=\"t\">-</fo:block></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>");
        pdf = TestApp.post("Processor", "{\"command\":\"createPDF\",\"param\":{\"template\":\"it_bookmark\",\"data\":"
                + "\"<?xml version=\\\"1.0\\\" encoding=\\\"windows-1251\\\"?><doc><title>Накладная 17</title></doc>\"}}", token).json();
        text = new String(Base64.getMimeDecoder().decode(pdf.getString("pdf")), StandardCharsets.ISO_8859_1);
        // PDF bookmark titles are UTF-16BE hex strings prefixed with the FEFF byte order mark, so
        // the title must appear as <FEFF...> in uppercase hex.
        assertTrue(text.contains("<FEFF" + HexFormat.of().withUpperCase().formatHex("Накладная 17".getBytes(StandardCharsets.UTF_16BE)) + ">"));

        // "../config" would leave the Template folder, so the servlet rejects the name with 400
        // before any file is read.
        TestApp.Answer outside = TestApp.post("Processor", "{\"command\":\"createPDF\",\"param\":{\"template\":\"../config\","
                + "\"data\":\"<doc/>\"}}", token);
        assertEquals(400, outside.status());
        assertTrue(outside.body().startsWith("Недопустимое имя шаблона"), outside.body());
    }

    @Test
    void executeAndResetPlugin() throws Exception {
        assertEquals("{\"res\":1}", TestApp.plugin(token, "{\"name\":\"OLM51\",\"param\":{\"command\":\"getBranchID\"}}").body());
        // Resets OLM51 right after it ran; the reset answers 200.
        assertEquals(200, TestApp.post("Processor", "{\"command\":\"resetBackendPlugin\",\"pluginName\":\"OLM51\"}", token).status());
    }
}
