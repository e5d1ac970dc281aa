/*
 * Runs the OLM2 plugin through executeBackendPlugin and checks both the rows stored in local
 * Postgres and the requests CloudStub recorded. The first test writes reply files for the plugin's
 * cloud functions, runs a full sync, and then runs a second sync. It reads only the log text
 * written after the first run, so it can check that the counters stop repeated downloads. The
 * second test clears the user tables and their counters, runs a user sync, and then checks the
 * stored users and the Login servlet's user list.
 */
package ru.dalsatro.oporalocal.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OLM2: синхронизация справочников через executeBackendPlugin (sync_type all и user). */
class Olm2IT {

    /**
     * Set once in start() and shared by both tests; it belongs to user 101, who logs in through
     * TestApp.login.
     */
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        // TestApp.start does its work only once per JVM, so this class shares the database, log
        // and CloudStub folder with the other IT classes.
        TestApp.start();
        token = TestApp.login();
    }

    @Test
    void allStoresNewRowsAndMovesCountersOnce() throws Exception {
        // Each file is named after a cloud function. CloudStub answers with its content but drops
        // array rows whose upd_count is not above the upd_count in the request.
        Files.writeString(TestApp.STUB_DATA.resolve("olm2_drug_2_v1.json"),
                "{\"r1\":[{\"id\":3,\"name\":\"Аспирин\",\"upd_count\":75},{\"id\":4,\"name\":\"Но-шпа\",\"upd_count\":76}]}");
        Files.writeString(TestApp.STUB_DATA.resolve("olm2_nls_1_v1.json"), "{\"r1\":[{\"id\":9,\"upd_count\":5}]}");
        Files.writeString(TestApp.STUB_DATA.resolve("olm2_marketing_1_v1.json"), "{\"r1\":[{\"id\":3,\"name\":\"Скидка дня\",\"upd_count\":900}]}");
        // A successful plugin run answers an empty JSON object.
        assertEquals("{}", TestApp.plugin(token, "{\"name\":\"OLM2\",\"sync_type\":\"all\"}").body());
        assertEquals("Но-шпа", TestApp.query("select data->>'name' from drug where id = 4"));
        // The stored counter is the highest upd_count received: rows with 75 and 76 leave 76.
        assertEquals("76", TestApp.query("select upd_count from spr_upd_count where spr_name = 'drug'"));
        assertEquals("5", TestApp.query("select upd_count from spr_upd_count where spr_name = 'nls'"));
        // клиенты и типы маркетинга сохраняются своими локальными функциями
        assertEquals("ООО «Аптека»", TestApp.query("select data->>'name' from customer where id = 1"));
        assertEquals("Скидка дня", TestApp.query("select data->>'name' from marketing_type where id = 3"));

        // Remembers how long today's log is, so the substring below holds only the lines written
        // by the second run.
        int logLength = TestApp.log().length();
        // No sync_type is given, yet the checks below expect drug and nls to be processed again.
        TestApp.plugin(token, "{\"name\":\"OLM2\"}");
        String secondRun = TestApp.log().substring(logLength);
        assertTrue(secondRun.contains("Обновление справочников drug: Нет новых данных."), secondRun);
        assertTrue(secondRun.contains("Обновление справочников nls: Нет новых данных."), secondRun);
        // The plugin now sends counter 76, so CloudStub filters out both drug rows (75 and 76 are
        // not above 76) and nothing new is stored.
        assertFalse(secondRun.contains("Кол-во новых строк"), secondRun);
        assertEquals(76, TestApp.lastCall("olm2_drug_2_v1").getJsonObject("param").getInt("upd_count"));
    }

    @Test
    void userStoresUsersOfTheDefaultBranch() throws Exception {
        // Clears users, group links and every counter named customeruser..., so the sync must
        // fetch user 101 from zero and insert it again.
        TestApp.execute("delete from customer_user; delete from user_in_group; delete from user_in_branch;"
                + " delete from spr_upd_count where spr_name like 'customeruser%'");
        TestApp.plugin(token, "{\"name\":\"OLM2\",\"sync_type\":\"user\"}");
        // Branch 1 is the default that TestApp.login sets before logging in.
        assertEquals(1, TestApp.lastCall("olm2_customer_user_1_v1").getJsonObject("param").getInt("branch_id"));
        // пароль хранится как MD5 от того, что прислало облако
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", TestApp.query("select pass from customer_user where id = 101"));
        assertEquals("2", TestApp.query("select count(*) from user_in_group where customeruserid = 101"));
        // user_list is sent with no token and must already list the synced user 101.
        assertTrue(TestApp.post("Login", "{\"command\":\"user_list\"}", null).body().contains("\"userId\":101"));
    }
}
