/*
 * Checks two plugins through executeBackendPlugin: OLM3 with a full and a short synchroType, and
 * the OLM51 commands. Both tests share one token, which the @BeforeAll method gets after the
 * shared application has started.
 */
package ru.dalsatro.oporalocal.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OLM3 (полный остаток ветки) и OLM51 (ветка по умолчанию) через executeBackendPlugin. */
class PluginsIT {

    private static String token;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        token = TestApp.login();
    }

    @Test
    void olm3FullStoresTheBranchBalance() throws Exception {
        // Seeds an extra balance row before the full sync; the check below expects only ids 1 and
        // 2 for branch 1.
        TestApp.execute("insert into olm3_balance values (1, 99, '{}') on conflict do nothing");
        assertEquals("{}", TestApp.plugin(token, "{\"name\":\"OLM3\",\"synchroType\":\"full\"}").body());
        // The full sync asks the cloud for the default branch, 1.
        assertEquals(1, TestApp.lastCall("olm3_full_v1").getJsonObject("param").getInt("branchId"));
        assertEquals("1,2", TestApp.query("select string_agg(id::text, ',' order by id) from olm3_balance where branch_id = 1"));

        TestApp.execute("delete from olm3_balance");
        // A short sync on an empty table stores nothing.
        TestApp.plugin(token, "{\"name\":\"OLM3\",\"synchroType\":\"short\"}");
        assertEquals("0", TestApp.query("select count(*) from olm3_balance"));
    }

    @Test
    void olm51Commands() throws Exception {
        // Answers the default branch, 1, which TestApp.login set.
        assertEquals("{\"res\":1}", TestApp.plugin(token, "{\"name\":\"OLM51\",\"param\":{\"command\":\"getBranchID\"}}").body());
        // Changes the default branch in the shared database to 2; it stays changed after this
        // test.
        assertEquals("{\"res\":\"success\"}",
                TestApp.plugin(token, "{\"name\":\"OLM51\",\"param\":{\"command\":\"changeBranchID\",\"newValue\":2}}").body());
        // A param with no command gets the error text inside res, not an HTTP error.
        assertEquals("{\"res\":\"Неизвестная команда\"}", TestApp.plugin(token, "{\"name\":\"OLM51\",\"param\":{}}").body());
    }
}
