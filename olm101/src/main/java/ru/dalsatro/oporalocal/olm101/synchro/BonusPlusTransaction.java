/*
 * Sends locally gathered bonus-plus rows (r1 of olm101_bonus_plus_1_v1) to the CDB, then runs the
 * local follow-up olm101_bonus_plus_2_v1.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class BonusPlusTransaction extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_bonus_plus_1_v1"));

        if (localData.getJsonArraySize("r1") > 0) {
            saveBonusPlusOnSrv(localData.getJsonArray("r1"));

            // Reached only when r1 is non-empty and the CDB call returned; if that call throws,
            // this local step is skipped.
            OLM101.SQL.executeLocal("olm101_bonus_plus_2_v1");
        }

    }

    private void saveBonusPlusOnSrv(JsonArray ja) throws Throwable {

        OLM101.SQL.executeCDB("olm101_41_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("r1", ja)
        );
    }
}
