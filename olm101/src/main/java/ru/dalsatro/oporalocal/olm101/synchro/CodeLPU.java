/*
 * Pulls changed code-LPU-for-NLS rows from the server and stores them locally. doWork runs only
 * for two configured customer ids. It reads the stored update counter and sends it with the
 * customer id to executeRDB. updateData then writes the returned rows locally, together with the
 * highest upd_count seen among them.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class CodeLPU extends SynchroBase {
    /**
     * Set from getUpdCount at the start of each run, then raised to the largest upd_count among
     * the received rows.
     */
    private long updCodeLPU;

    @Override
    protected void doWork() throws Throwable {
        // For any other customer id the method returns at once, without reading or writing
        // anything.
        if (OLM101.config.getCustomerId() != 14400 && OLM101.config.getCustomerId() != 263) return;

        updCodeLPU = getUpdCount("CODELPUFORNLS");
        JsonArray ja = getData();
        if (ja.size() > 0) updateData(ja);
    }

    private void updateData(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            // The id arrives as a double and is stored twice: truncated to a long as
            // code_lpu_for_nls_id and unchanged as rbd_code_lpu_for_nls_id. For example, 123.0
            // gives 123 and 123.0.
            double clfnId = jo.getDouble("code_lpu_for_nls_id");
            long updCount = jo.getLong("upd_count");

            // Example: a stored counter of 10 and rows with upd_count 12 and then 11 leave
            // updCodeLPU at 12.
            if (updCount > updCodeLPU) {
                updCodeLPU = updCount;
            }

            array.add(Json.createObjectBuilder().add("code_lpu_for_nls_id",
                            Double.valueOf(clfnId).longValue())
                    .add("rbd_code_lpu_for_nls_id", clfnId)
                    .add("customer_id", jo.getLong("customer_id"))
                    .add("disable", jo.getBoolean("disable"))
                    .add("uid", jo.getString("uid"))
                    .add("city", jo.getString("city"))
                    .add("comment", jo.getString("comment"))
                    .add("farm_license_valid", jo.getString("farm_license_valid"))
                    .build());
        }

        OLM101.SQL.executeLocal("olm101_code_lpu_1_v1", Json.createObjectBuilder()
                .add("r1", array)
                .add("upd_count", updCodeLPU));

    }

    private JsonArray getData() throws Throwable {
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_code_lpu_1_v1", Json.createObjectBuilder()
                .add("upd_count", updCodeLPU)
                .add("customer_id", OLM101.config.getCustomerId()))).getJsonArray("r1");
    }
}
