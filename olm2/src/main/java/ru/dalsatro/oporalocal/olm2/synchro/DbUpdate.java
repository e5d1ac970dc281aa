/*
 * Fetches rows for the customer and default branch with olm2_db_update_1_v1 and stores a non-empty
 * "r1" response through olm2_db_update_2_v1. It then always runs olm2_db_update_3_v1 through
 * executeLocal before returning the fetched row count.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.olm2.OLM2;
import ru.dalsatro.oporalocal.util.SafeJO;

public class DbUpdate extends SynchroBase {

    public DbUpdate() {
        super("db_update_opora_web");
    }

    @Override
    protected int doWork() throws Throwable {
        getUpdCount();
        JsonObject data = getData("olm2_db_update_1_v1", getParam());
        var sjo = SafeJO.valueOf(data);
        int dataSize = sjo.getJsonArraySize("r1");
        if (dataSize > 0) {
            setData("olm2_db_update_2_v1", data);
        }
        // Runs even when zero rows arrived, with an empty parameter object. If it throws, the row
        // count is not returned.
        OLM2.SQL.executeLocal("olm2_db_update_3_v1", Json.createObjectBuilder().build());
        return dataSize;
    }

    /**
     * Sends updCount, the customer id and the default branch id. The branch id is included even
     * when it is 0 or below.
     */
    private JsonObjectBuilder getParam() {
        return Json.createObjectBuilder()
                .add("upd_count", updCount)
                .add("customer_id", OLM2.config.getCustomerId())
                .add("branch_id", OLM2.config.getDefaultBranchId());
    }
}
