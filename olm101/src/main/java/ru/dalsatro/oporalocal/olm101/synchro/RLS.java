/*
 * Syncs a per-product flag set by change counter. setUpdRLS loads the stored counter into updRLS.
 * getData sends that counter with the customer id to executeRDB "olm101_rls_1_v1". updateData
 * converts the rows and writes them, together with the highest "upd_count" seen, to the local
 * query of the same name. setUpdRLS must run before getData, which reads the field.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class RLS extends SynchroBase {

    /**
     * Change watermark. It starts at the stored value and is raised to the largest row "upd_count"
     * during updateData.
     */
    private long updRLS;

    @Override
    public void deleteOldData() throws Throwable {
        OLM101.SQL.executeLocal("olm101_rls_2_v1");
    }

    @Override
    protected void doWork() throws Throwable {

        setUpdRLS();

        JsonArray ja = getData();

        // With no rows, nothing is written and the stored counter is not updated.
        if(ja.size() > 0)
            updateData(ja);
    }

    private void setUpdRLS() throws Throwable {
        updRLS = getUpdCount("updRLS");
    }

    private void updateData(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for(int i = 0; i < ja.size(); i++){

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            long updCount = jo.getLong("upd_count");
            if(updCount > updRLS) updRLS = updCount;

            array.add(Json.createObjectBuilder()
                            .add("reg_id", jo.getLong("reg_id"))
                            .add("disable", jo.getBoolean("disable"))
                            .add("is_blank", jo.getInt("blank_id", 0) > 0)
                        .build());
        }

        // Rows and the new counter go in one call.
        OLM101.SQL.executeLocal(
                "olm101_rls_1_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count", updRLS))
        ;
    }

    private JsonArray getData() throws Throwable {

        return SafeJO.valueOf(
                OLM101.SQL.executeRDB(
                        "olm101_rls_1_v1",
                        Json.createObjectBuilder()
                                .add("upd_count", updRLS)
                                .add("customer_id", OLM101.config.getCustomerId())
                )
        ).getJsonArray("r1");
    }
}
