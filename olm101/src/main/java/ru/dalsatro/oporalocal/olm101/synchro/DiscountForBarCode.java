/*
 * Pulls discount-for-barcode rows from the central database in one request, starting after the
 * stored update counter, and writes them to the local database in a single local procedure call.
 * doWork fetches the rows, updateDiscountForBarCode checks for an empty result and sets the
 * receive counter, and readDiscountForBarCode converts each server row into the local field
 * layout. deleteOldData clears the table through a separate local procedure.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class DiscountForBarCode extends SynchroBase {

    @Override
    public void deleteOldData() throws Throwable {

        writeLog("удаление старых данных ...");
        OLM101.SQL.executeLocal("olm101_discount_for_barcode_2_v1");
        writeLog("удаление старых данных - Ок.");

    }

    @Override
    protected void doWork() throws Throwable {

        // The counter under the key "DiscountForBarCode" limits the response to rows changed after
        // it, and only one request is made per run, with no batching loop.
        long updCount = getUpdCount("DiscountForBarCode");

        SafeJO jo = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_18_v1", Json.createObjectBuilder()
                .add("branch_id",   OLM101.config.getDefaultBranchId())
                .add("upd_count",   updCount)
                ));

        updateDiscountForBarCode(jo.getJsonArray("r1"));

    }

    private void updateDiscountForBarCode(JsonArray ja) throws Throwable{

        // An empty result returns before resetCounter runs, so counters from earlier work stay as
        // they were and the local procedure is not called.
        if (ja.size() == 0){
            System.out.println("DiscountForBarCode Получено строк: 0");
            return;
        }

        resetCounter();
        cnt_receive = ja.size();

        OLM101.SQL.executeLocal("olm101_discount_for_barcode_1_v1", Json.createObjectBuilder()
                .add("r1", readDiscountForBarCode(ja)));

        System.out.println("updateMatrixIco Получено строк: " + cnt_receive);
    }

    private JsonArray readDiscountForBarCode(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {

            // The server sends values as strings, and the getStringAs* readers turn them into
            // numbers and booleans. The camelCase keys become the snake_case names the local
            // procedure expects.
            SafeJO sjo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(Json.createObjectBuilder()
                    .add("discount_for_barcode_id", sjo.getStringAsLong("discountForBarCodeId"))
                    .add("barcode", sjo.getString("barcode"))
                    .add("discount", sjo.getStringAsDouble("discount"))
                    .add("discount_amount", sjo.getStringAsDouble("discountAmount"))
                    .add("max_sum_skid", sjo.getStringAsDouble("maxSumSkid"))
                    .add("limit", sjo.getStringAsInt("limit"))
                    .add("date_from", sjo.getString("dateFrom"))
                    .add("date_to", sjo.getString("dateTo"))
                    .add("discount_id", sjo.getStringAsLong("discountId"))
                    .add("disable", sjo.getStringAsBoolean("disable"))
                    .add("upd_count", sjo.getStringAsLong("updCount")).build());
        }
        return array.build();
    }
}
