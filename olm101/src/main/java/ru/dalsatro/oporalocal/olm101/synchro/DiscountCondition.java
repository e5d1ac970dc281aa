/*
 * Pulls changed discount condition titles and condition data for the branch from the server and
 * stores them locally. getData reads two stored update counters and sends them in one executeCDB
 * call. The reply holds titles in r1 and data rows in r2. Each non-empty array is written by its
 * own local query, together with the highest updCount found in it. Titles are written before data,
 * and deleteOldData runs a separate clearing query.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class DiscountCondition extends SynchroBase {
    /**
     * The title and data counters are kept apart. Each is set from getUpdCount in getData and
     * raised only by rows of its own array.
     */
    long updDiscountConditionTitle = 0L;
    long updDiscountConditionData = 0L;

    @Override
    public void deleteOldData() throws Throwable {
        OLM101.SQL.executeLocal("olm101_discount_3_v1");
    }

    @Override
    protected void doWork() throws Throwable {
        SafeJO jo = getData();

        // r1 and r2 are handled independently, so data rows are still written when the title list
        // is empty. Each counter is saved only with its own rows.
        JsonArray r1 = jo.getJsonArray("r1");
        if (r1.size() > 0) updateTitle(r1);

        JsonArray r2 = jo.getJsonArray("r2");
        if (r2.size() > 0) updateData(r2);
    }

    private void updateTitle(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            // Title rows carry updCount as a string and are parsed with getStringAsLong, while
            // data rows are read with getLong.
            long _updDiscountConditionTitle = jo.getStringAsLong("updCount");
            // Example: a stored title counter of 40 and rows with updCount 41 and 43 send
            // upd_count 43 with the titles.
            if (_updDiscountConditionTitle > updDiscountConditionTitle) updDiscountConditionTitle = _updDiscountConditionTitle;

            array.add(Json.createObjectBuilder()
                    .add("title_id", jo.getStringAsLong("DiscountConditionTitleID"))
                    .add("discount_id", jo.getStringAsLong("CustomerDiscountID"))
                    .add("disable", jo.getStringAsBoolean("Disable"))
                    .add("discount", jo.getStringAsDouble("discount"))
                    .add("discount_j", jo.getStringAsDouble("discountJ"))
                    .build());
        }

        OLM101.SQL.executeLocal("olm101_discount_4_v1", Json.createObjectBuilder()
                .add("r1", array).add("upd_count", updDiscountConditionTitle));
    }

    private void updateData(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            long _updDiscountConditionData = jo.getLong("updCount");
            if (_updDiscountConditionData > updDiscountConditionData) updDiscountConditionData = _updDiscountConditionData;

            // Operand1 and Operand2 are stored as text without parsing, while the other values are
            // parsed from strings.
            array.add(Json.createObjectBuilder()
                    .add("title_id", jo.getStringAsLong("DiscountConditionTitleID"))
                    .add("data_id", jo.getStringAsLong("DiscountConditionDataID"))
                    .add("disable", jo.getStringAsBoolean("Disable"))
                    .add("condition_type_id", jo.getStringAsLong("ConditionTypeID"))
                    .add("operand1", jo.getString("Operand1"))
                    .add("operand2", jo.getString("Operand2"))
                    .build());
        }

        OLM101.SQL.executeLocal("olm101_discount_5_v1", Json.createObjectBuilder()
                .add("r1", array).add("upd_count", updDiscountConditionData));
    }

    /**
     * The counters are refreshed from storage first, so the request carries the values last saved
     * locally.
     */
    private SafeJO getData() throws Throwable {
        updDiscountConditionTitle = getUpdCount("DiscountConditionTitle");
        updDiscountConditionData = getUpdCount("DiscountConditionData");

        SafeJO jo = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_24_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("updTitle", updDiscountConditionTitle)
                .add("updData", updDiscountConditionData)));

        SafeJO.saveToFile("c:\\olm101_24_v1.json", jo.getInstance());

        return jo;
    }
}
