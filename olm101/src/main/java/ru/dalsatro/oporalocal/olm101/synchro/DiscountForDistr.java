/*
 * Copies distributor discount links from the central database into the local one in batches.
 * doWork keeps calling getPartData until a batch comes back empty. updatePartData converts each
 * non-empty batch and writes it together with the highest updCount seen. The field
 * updDiscountForDistr carries the counter between the request, the row loop and the log line.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class DiscountForDistr extends SynchroBase {
    long updDiscountForDistr = 0;

    @Override
    public void deleteOldData() throws Throwable {
        OLM101.SQL.executeLocal("olm101_discount_6_v1");
    }

    @Override
    protected void doWork() throws Throwable {
        // DiscountForDistr
        long rowPartCount = 1;
        long rowAllCount = 0;
        // The loop stops only on an empty batch, and rowPartCount starts at 1 so that the first
        // request is always made.
        while (rowPartCount > 0) {
            JsonArray ja = getPartData();
            rowPartCount = ja.size();
            rowAllCount += rowPartCount;
            if (rowPartCount > 0) {
                updatePartData(ja);
            }
            writeLog(String.format(": Идентификатор пакета %d; В текущем пакете %d; Всего %d;", updDiscountForDistr, rowPartCount, rowAllCount));
        }
    }

    private void updatePartData(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            long partUpdCount = jo.getStringAsLong("updCount");
            // Keeps the largest updCount in the batch and sends it as upd_count with the rows. For
            // example, a counter of 100 and rows with 120, 150 and 130 leave 150.
            if (partUpdCount > updDiscountForDistr) {
                updDiscountForDistr = partUpdCount;
            }
            array.add(Json.createObjectBuilder()
                    .add("condition_data_id",  jo.getStringAsLong("DiscountConditionDataID"))
                    .add("distr_id", jo.getStringAsLong("DistrID"))
                    .add("disable",  jo.getStringAsBoolean("Disable"))
                    .build());
        }
        OLM101.SQL.executeLocal("olm101_discount_7_v1",    Json.createObjectBuilder()
                .add("r1", array)
                .add("upd_count", updDiscountForDistr));
    }

    private JsonArray getPartData() throws Throwable {

        // The counter is re-read from storage on every pass rather than carried over from the
        // previous batch. A new request therefore starts past the last batch only if that stored
        // value has moved.
        updDiscountForDistr = getUpdCount("discountfordistr");

        return SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_25_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("upd_count", updDiscountForDistr)))
                .getJsonArray("r1");
    }
}
