/*
 * Copies additional-sale drug pairs from the remote database into the local one in batches. doWork
 * reads the stored counter once, then repeatedly calls getPartData with the current updDopSale.
 * Each non-empty batch goes to updatePartData, which writes the rows and the new counter locally.
 * The loop ends when a batch comes back empty.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class DopSale extends SynchroBase {

    private long updDopSale;
    private long rowPartCount;
    private long rowAllCount;

    // Вызываем основную процедуру синхронизации
    @Override
    protected void doWork() throws Throwable {

        // The counter is read once before the loop. After that updDopSale advances only in memory,
        // so each request asks for rows after the highest upd_count already received.
        updDopSale = getUpdCount("DopSaleForm");
        rowPartCount = 1;
        rowAllCount = 0;
        while (rowPartCount > 0) {
            JsonArray ja = getPartData();
            rowPartCount = ja.size();
            rowAllCount += rowPartCount;
            if (rowPartCount > 0) {
                updatePartData(ja);
            }
            writeLog(String.format("Идентификатор пакета %d; В текущем пакете %d; Всего %d;", updDopSale, rowPartCount, rowAllCount));
        }
    }

    private void updatePartData(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            long updCount = jo.getLong("upd_count");

            // For example, a batch with upd_count values 5, 9 and 7 leaves updDopSale at 9, and
            // the next request sends 9.
            if (updCount > updDopSale) {
                updDopSale = updCount;
            }

             // The server field slave_cnt is stored locally under the name slave_drug_cnt.
             array.add(Json.createObjectBuilder()
                     .add("main_drug_id", jo.getLong("main_drug_id"))
                     .add("slave_drug_id", jo.getLong("slave_drug_id"))
                     .add("main_form_id", jo.getLong("main_form_id"))
                     .add("slave_form_id", jo.getLong("slave_form_id"))
                     .add("slave_drug_cnt", jo.getLong("slave_cnt"))
                     .add("disable", jo.getBoolean("disable"))
                    .build());
        }

        OLM101.SQL.executeLocal("olm101_dop_sale_1_v1", Json.createObjectBuilder()
                .add("r1", array)
                .add("upd_count", updDopSale));
    }

    private JsonArray getPartData() throws Throwable {
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_dop_sale_1_v1", Json.createObjectBuilder()
                .add("upd_count", updDopSale)
                .add("branch_id", OLM101.config.getDefaultBranchId())))
                .getJsonArray("r1");
    }
}
