/*
 * Copies the license rows for the default branch from the remote database into the local one. Both
 * sides use the query name olm101_license_1_v1. deleteOldData clears the local data through a
 * separate query.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class License extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {

        updateLicense(getLicense());

    }

    private void updateLicense(JsonArray ja) throws Throwable {

        // Counters are reset before the new count is stored, so the printed number refers to this
        // run only.
        resetCounter();
        this.cnt_receive = ja.size();

        // With no rows nothing is written locally, so the existing local licenses stay as they
        // were.
        if (cnt_receive == 0) {
            System.out.println("Лицензии. Получено строк: 0;");
            return;
        }

        OLM101.SQL.executeLocal("olm101_license_1_v1",
                Json.createObjectBuilder().add("r1", ja));

        System.out.println("Лицензии. Получено строк: " + cnt_receive + ";");
    }

    private JsonArray getLicense() throws Throwable {

        return SafeJO.valueOf(
                OLM101.SQL.executeRDB(
                        "olm101_license_1_v1",
                        Json.createObjectBuilder().add("branch_id", OLM101.config.getDefaultBranchId()))).
                getJsonArray("r1");
    }

    /**
     * Runs only olm101_license_2_v1, with log lines around it. Whether it runs before doWork
     * depends on the inherited caller.
     */
    @Override
    public void deleteOldData() throws Throwable {
        writeLog("удаление старых данных ...");
        OLM101.SQL.executeLocal("olm101_license_2_v1");
        writeLog("удаление старых данных - Ок.");
    }
}
