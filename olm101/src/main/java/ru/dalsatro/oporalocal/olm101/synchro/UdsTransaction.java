/*
 * Sends local UDS transaction rows to the central database as NAKLTITLERID/OperationId pairs, then
 * runs a second local query. Both steps are skipped when there are no rows.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class UdsTransaction extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_uds_1_v1"));
        // With an empty r1, nothing is sent and the second local query does not run.
        if (localData.getJsonArraySize("r1") > 0 ) {
            saveUdsTransactionOnSrv(localData.getJsonArray("r1"));
            // Reached only if the server call returned without throwing. An exception there
            // propagates and skips this query.
            OLM101.SQL.executeLocal("olm101_uds_2_v1");
        }
    }

    private void saveUdsTransactionOnSrv(final JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            JsonObjectBuilder jBuild = Json.createObjectBuilder();
            jBuild.add("NAKLTITLERID", jo.getLong("nakl_title_r_id"))
                  .add("OperationId", jo.getLong("operation_id"));
            array.add(jBuild.build());
        }
        // The server's response is not read; only a thrown exception signals failure.
        OLM101.SQL.executeCDB("olm101_39_v1", ISQL.FuncType.READ_WRITE,
                                            Json.createObjectBuilder()
                                                .add("r1", array.build()));
    }


}
