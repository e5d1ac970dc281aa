/*
 * Copies marketing types and then per-branch backlight assignments from the remote database into
 * the local one, batch by batch. Each kind keeps an upd_count watermark. Every fetch asks for rows
 * past the watermark, each saved batch raises it to the highest upd_count seen, and the new value
 * is stored locally with the rows. A kind's loop ends only when a fetch returns no rows.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.util.SafeJO;

public class MarketingBacklight extends SynchroBase {

    /**
     * Watermarks for the two kinds. They are reloaded from getUpdCount at the start of each update
     * method and shared by its fetch and save helpers.
     */
    long updMarketingType = 0L;
    long updMarketingBacklight = 0L;

    /**
     * Runs olm101_marketing_3_v1 locally and nothing else.
     */
    @Override
    public void deleteOldData() throws Throwable {

        OLM101.SQL.executeLocal("olm101_marketing_3_v1");

    }

    @Override
    protected void doWork() throws Throwable {

        updateMarketingType();
        updateMarketingBacklight();
    }

    private void updateMarketingType() throws Throwable {
        updMarketingType = getUpdCount("MarketingType");

        // Starts at 1 so that at least one fetch is made.
        long rowPartCount = 1;
        while (rowPartCount > 0) {
            // The loop moves forward only because updatePartDataType raises updMarketingType, so
            // each query starts past the previous batch.
            JsonArray ja = getPartDataType();

            rowPartCount = ja.size();

            if (rowPartCount > 0) {
                updatePartDataType(ja);
            }

        }
    }

    private void updatePartDataType(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            long updCount = jo.getLong("upd_count");

            // Example: with a watermark of 100 and a batch with upd_counts 101, 105 and 103, the
            // watermark becomes 105 and the next fetch asks for rows past 105.
            if (updCount > updMarketingType) {
                updMarketingType = updCount;
            }

            array.add(
                    Json.createObjectBuilder()
                            .add("marketing_type_id", jo.getLong("marketing_type_id"))
                            .add("marketing_type", jo.getString("marketing_type"))
                            .add("ico_name", jo.getString("ico_name"))
                            .add("hint_prefix", jo.getString("hint_prefix"))
                            .add("disable", jo.getBoolean("disable"))
                            .build()
            );
        }

        // The raised watermark is saved in the same local call as the rows, so the rows and the
        // stored progress stay in step.
        OLM101.SQL.executeLocal("olm101_marketing_1_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count", updMarketingType));
    }

    private JsonArray getPartDataType() throws Throwable {
        return SafeJO.valueOf(
                        OLM101.SQL.executeRDB("olm101_marketing_1_v1",
                                Json.createObjectBuilder().add("upd_count", updMarketingType)))
                .getJsonArray("r1");
    }

    private void updateMarketingBacklight() throws Throwable {
        updMarketingBacklight = getUpdCount("MarketingBacklight");

        long rowPartCount = 1;
        // Running total used only in the log line. The log is also written after the final empty
        // batch, showing 0 in the current batch.
        long rowAllCount = 0;
        while (rowPartCount > 0) {
            JsonArray ja = getPartDataBacklight();

            rowPartCount = ja.size();
            rowAllCount += rowPartCount;

            if (rowPartCount > 0) {
                updatePartDataBacklight(ja);
            }

            writeLog(String.format("Идентификатор пакета %d; В текущем пакете %d; Всего %d;",
                    updMarketingBacklight, rowPartCount, rowAllCount));
        }

    }

    private JsonArray getPartDataBacklight() throws Throwable {
        // Unlike the types query, this one is also limited to the division's branch.
        return SafeJO.valueOf(
                        OLM101.SQL.executeRDB("olm101_marketing_2_v1",
                                Json.createObjectBuilder()
                                        .add("upd_count", updMarketingBacklight)
                                        .add("branch_id", Param.getDivision())
                        ))
                .getJsonArray("r1");
    }

    private void updatePartDataBacklight(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            long updCount = jo.getLong("upd_count");

            // Same watermark rule as for types: the maximum upd_count in the batch becomes the
            // next fetch's starting point.
            if (updCount > updMarketingBacklight) {
                updMarketingBacklight = updCount;
            }

            array.add(
                    Json.createObjectBuilder()
                            .add("branch_id", jo.getLong("branch_id"))
                            .add("reg_id", jo.getLong("reg_id"))
                            .add("marketing_type_id", jo.getLong("marketing_type_id"))
                            .add("disable", jo.getBoolean("disable"))
                            .build()
            );
        }

        // Stores the batch and the advanced backlight watermark together.
        OLM101.SQL.executeLocal("olm101_marketing_2_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count", updMarketingBacklight)
        );
    }
}
