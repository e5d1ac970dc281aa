/*
 * Runs the OLM101 plugin inside the TestApp application and follows its sync loop through the log
 * and the requests the cloud stub receives. Tests run in @Order sequence and depend on one
 * another. Order 1 starts the loop without a default branch, order 2 creates it with a full pass,
 * orders 3 to 5 wait on quick passes, and order 6 restarts it. Progress is measured by counting
 * log lines, and calls() filters the stub's received bodies by func name. Both counts grow over
 * the whole class, and @AfterAll resets the plugin.
 */
package ru.dalsatro.oporalocal.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** OLM101: команды плагина и цикл синхронизации рабочего места (полный, обычный и быстрый проходы). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Olm101IT {

    /**
     * The exact log line of a full pass with no errors; count() matches it literally through
     * Pattern.quote.
     */
    private static final String FULL_PASS_OK = "Синхронизация АРМ полностью завершена; В процессе синхронизации ошибок не было.";
    private static final String QUICK_PASS = "Синхронизация АРМ Быстрая синхронизация завершена";
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        token = TestApp.login();
    }

    @AfterAll
    static void stop() throws Exception {
        TestApp.post("Processor", "{\"command\":\"resetBackendPlugin\",\"pluginName\":\"OLM101\"}", token);
    }

    private static JsonObject olm101(String param) throws Exception {
        return TestApp.plugin(token, "{\"name\":\"OLM101\",\"param\":" + param + "}").json();
    }

    /**
     * Rescans the whole log on each call, so counts include lines from earlier tests and callers
     * compare differences.
     */
    private static int count(String text) throws Exception {
        Matcher m = Pattern.compile(Pattern.quote(text)).matcher(TestApp.log());
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** Ждет, пока строка появится в логе еще times раз. */
    private static void waitMore(String text, int times) throws Exception {
        // Example: with 3 matching lines and times 2, polling stops at 5 or more, then
        // assertEquals demands exactly 5. If an extra pass slips in between polls, the check
        // fails.
        int target = count(text) + times;
        // Up to 600 polls of 100 ms each, about one minute.
        for (int i = 0; i < 600 && count(text) < target; i++) {
            Thread.sleep(100);
        }
        assertEquals(target, count(text), text);
    }

    private static List<JsonObject> calls(String func) throws Exception {
        return TestApp.received().stream().map(r -> r.getJsonObject("body"))
                .filter(b -> func.equals(b.getString("func", ""))).toList();
    }

    private static void insertSale(long title) throws Exception {
        TestApp.execute("insert into olm101_nakl_title_r(nakl_title_r_id, create_date, fn_document_date, user_id, doc_type_id,"
                + " device_id, number_session, branch_id, is_post, fn_factory_number, fn_document_number, fn_fiscal_sign)"
                + " values (" + title + ", '2026-12-01 14:30:00', '2026-12-01 14:30:05', 101, 1, 123456, 12, 1, '1',"
                + " '9999078900001234', 45, 3012345678)");
        TestApp.execute("insert into olm101_nakl_data_r(nakl_data_r_id, nakl_title_r_id, nakl_data_id, discount_id, tovar_ed_izm_id,"
                + " quantity, sum_rozn_w_nds, u_quantity, nds, time_add) values (" + title * 10 + ", " + title + ", 5001, 0, 0, 1,"
                + " 150.50, 1, 10, '2026-12-01 14:29:00'), (" + (title * 10 + 1) + ", " + title + ", 5002, 0, 0, 2, 99.90, 2, 20,"
                + " '2026-12-01 14:29:30')");
    }

    @Test
    @Order(1)
    void withoutDefaultBranchTheLoopStops() throws Exception {
        TestApp.post("Login", "{\"command\":\"set_default_branch\",\"branch_id\":0}", null);
        // create answers an empty object at once; the pass runs on its own thread and its outcome
        // shows only in the log.
        assertEquals("{}", olm101("{\"command\":\"create\"}").toString());
        TestApp.waitLog("Синхронизация АРМ Филиал по умолчанию не определен. Запуск не возможен");
        // The plugin is reset so order 2 can create the loop anew, after the default branch is set
        // back to 1.
        TestApp.post("Processor", "{\"command\":\"resetBackendPlugin\",\"pluginName\":\"OLM101\"}", token);
        TestApp.post("Login", "{\"command\":\"set_default_branch\",\"branch_id\":1}", null);
    }

    @Test
    @Order(2)
    void createRunsAFullPassThatSendsTheTillsRows() throws Exception {
        insertSale(7001);
        TestApp.execute("insert into olm101_session(device_id, local_num, kkm_number, branch_id, open_time)"
                + " values ('123456', 1, 3, 1, '2026-12-01 09:00:00')");
        TestApp.execute("insert into olm101_cash_doc_title(cash_doc_title_id, id, cash_doc_type_id, glav_buh_id, device_id,"
                + " cashier_id, branch_id, base_buh, base_cash, kkm_name, session_number, create_date)"
                + " values (601, 1, 2, 3, 123456, 101, 1, 'осн', 'осн касса', 'ККТ 1', 12, '2026-12-01 21:00:00')");

        // Counted before create, so the check after waitMore is relative to earlier passes.
        int fullPasses = count(FULL_PASS_OK);
        assertEquals("{}", olm101("{\"command\":\"create\"}").toString());
        waitMore(FULL_PASS_OK, 1);
        assertEquals(fullPasses + 1, count(FULL_PASS_OK));

        // The first olm101_7_v1 call carries the sale title in r1, with create_date sent as
        // day.month.year and time.
        JsonObject title = calls("olm101_7_v1").get(0).getJsonObject("param").getJsonArray("r1").getJsonObject(0);
        assertEquals(7001, title.getInt("nakl_title_r_id"));
        assertEquals("01.12.2026 14:30:00", title.getString("create_date"));
        assertEquals(45, title.getInt("fn_document_number"));
        // olm101_8_v1 carries both lines of the sale.
        assertEquals(2, calls("olm101_8_v1").get(0).getJsonObject("param").getJsonArray("r1").size());
        assertEquals("123456", calls("olm101_14_v1").get(0).getJsonObject("param").getJsonArray("r1")
                .getJsonObject(0).getString("device_id"));
        assertEquals(601, calls("olm101_16_v1").get(0).getJsonObject("param").getJsonArray("r1")
                .getJsonObject(0).getInt("localCashDocTitleID"));
        // отмечены отправленными номерами, которые ответило облако
        assertNotNull(TestApp.query("select number_session from olm101_session where local_num = 1"));
        assertEquals("0", TestApp.query("select count(*) from olm101_cash_doc_title where srv_cash_doc_title_id is null"));
        assertEquals("0", TestApp.query("select count(*) from olm101_nakl_data_r where srv_nakl_data_r_id is null"));

        // данные облака сохранены локально, счетчики сдвинуты
        assertEquals("2", TestApp.query("select count(*) from olm101_current_balance"));
        assertEquals("2", TestApp.query("select count(*) from olm101_discount_for_barcode"));
        assertEquals("202", TestApp.query("select upd_count from spr_upd_count where spr_name = 'doctor_list'"));
        assertEquals("901", TestApp.query("select upd_count from spr_upd_count where spr_name = 'updRLS'"));
        assertNotNull(TestApp.query("select value from olm101_kfs_param where param = 'DISCOUNTTYPE'"));

        JsonObject state = olm101("{\"command\":\"state\"}");
        // The loop keeps running after the full pass, so the state may be any of the three. A
        // second create while it runs answers "Уже выполняется".
        assertTrue(List.of("free", "busy", "busy_quick").contains(state.getString("sync_state")), state.toString());
        assertEquals("Уже выполняется", olm101("{\"command\":\"create\"}").getString("msg"));
    }

    @Test
    @Order(3)
    void quickPassFetchesTheBalanceAboveItsCounterAndSendsNothingTwice() throws Exception {
        waitMore(QUICK_PASS, 1);
        // The last olm101_1_v1 request must send the balance counter stored locally, and it must
        // be positive. olm101_7_v1 and olm101_14_v1 still have one call each, so the quick pass
        // did not resend rows from the full pass.
        JsonObject balance = calls("olm101_1_v1").get(calls("olm101_1_v1").size() - 1).getJsonObject("param");
        assertEquals(TestApp.query("select upd_count from spr_upd_count where spr_name = 'balance'"),
                String.valueOf(balance.getInt("updBalance")));
        assertTrue(balance.getInt("updBalance") > 0);
        assertEquals(1, calls("olm101_7_v1").size());
        assertEquals(1, calls("olm101_14_v1").size());
    }

    @Test
    @Order(4)
    void balanceNotOkStopsTheSalesUploadUntilItIs() throws Exception {
        Path file = TestApp.STUB_DATA.resolve("olm101_1_v1.json");
        String ok = Files.readString(file);
        // The stub answer file is edited in place so that isResult "0" makes the balance fetch
        // report failure. finally restores it even if an assertion fails.
        Files.writeString(file, ok.replaceFirst("\"isResult\": \"1\"", "\"isResult\": \"0\""));
        try {
            waitMore(QUICK_PASS, 1);
            insertSale(7002);
            // Two more quick passes after inserting 7002, with still one olm101_7_v1 call, show
            // that the sales upload waits.
            waitMore(QUICK_PASS, 2);
            assertEquals(1, calls("olm101_7_v1").size());
        } finally {
            Files.writeString(file, ok);
        }
        waitMore(QUICK_PASS, 2);
        // Once the balance is fine again, the second olm101_7_v1 call carries sale 7002.
        assertEquals(7002, calls("olm101_7_v1").get(1).getJsonObject("param").getJsonArray("r1")
                .getJsonObject(0).getInt("nakl_title_r_id"));
    }

    @Test
    @Order(5)
    void failedLinesUploadKeepsTheFasovkaDeletedFlag() throws Exception {
        String flag = "select value from olm101_kfs_param where param = 'FasovkaDeleted' and branch_id = 0";
        // The upsert sets FasovkaDeleted to '1' for branch 0 whether or not the row already
        // exists.
        TestApp.execute("insert into olm101_kfs_param(param, branch_id, value) values ('FasovkaDeleted', 0, '1')"
                + " on conflict (param, branch_id) do update set value = '1'");
        Path file = TestApp.STUB_DATA.resolve("uploads.json");
        String ok = Files.readString(file);
        Files.writeString(file, ok.replace("\"Srv_NaklDataRID\": \"\"", "\"Srv_NaklDataRID\": 0")); // облако отвечает на olm101_8_v1 ошибкой
        try {
            insertSale(7003);
            waitMore(QUICK_PASS, 2);
            // While the line upload fails, the flag stays '1'. After the file is restored it falls
            // to '0' and no line lacks a server id.
            assertEquals("1", TestApp.query(flag));
        } finally {
            Files.writeString(file, ok);
        }
        waitMore(QUICK_PASS, 2);
        assertEquals("0", TestApp.query(flag));
        assertEquals("0", TestApp.query("select count(*) from olm101_nakl_data_r where srv_nakl_data_r_id is null"));
    }

    @Test
    @Order(6)
    void startRestartsTheLoopAndTestRunsRls() throws Exception {
        int passes = count("Синхронизация АРМ начало работы.");
        assertEquals("{}", olm101("{\"command\":\"start\",\"sync_type\":\"normal\"}").toString());
        waitMore(FULL_PASS_OK, 1);
        assertEquals(passes + 1, count("Синхронизация АРМ начало работы."));
        // прежний цикл, ждавший паузу, не перезапускается рядом с новым: поток цикла один
        long loops = 2;
        // Polls up to 20 times, 100 ms apart, counting live threads that have SynchroThread.run on
        // their stack, until only one is left. The start value of 2 makes the loop run at least
        // once.
        for (int i = 0; i < 20 && loops > 1; i++, Thread.sleep(100)) {
            loops = Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                    .anyMatch(f -> f.getClassName().endsWith("olm101.SynchroThread") && f.getMethodName().equals("run"))).count();
        }
        assertEquals(1, loops);

        // Clearing olm101_rls and its updRLS counter makes the test command load the RLS data from
        // the start, so the table ends up holding exactly ids 1001 and 1002.
        TestApp.execute("delete from olm101_rls; delete from spr_upd_count where spr_name = 'updRLS'");
        assertEquals("{}", olm101("{\"command\":\"test\"}").toString());
        assertEquals("1001,1002", TestApp.query("select string_agg(reg_id::text, ',' order by reg_id) from olm101_rls"));
    }
}
