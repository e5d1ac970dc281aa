/*
 * Pushes local cash deposit and payout records to the server and stores the server's ids for them
 * locally. doWork reads pending rows with a local query, and readCashInOut renames each row's
 * fields into the server's names. getSrvData then sends the batch with the default branch id
 * through executeCDB. readSrvData maps the returned id pairs back to local key names, and
 * updateCashInOut writes them with a second local query. Nothing is sent or written when the local
 * query returns no rows.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class CashInOut extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_cash_in_out_1_v1"));

        // The whole server round trip is skipped when the local query returns an empty r1 array.
        if (localData.getJsonArraySize("r1") > 0) {
            JsonArray srvData = getSrvData(readCashInOut(localData.getJsonArray("r1")));
            updateCashInOut(readSrvData(srvData));
        }
    }

    private void updateCashInOut(JsonArray ja) throws Throwable {
        // Counters are reset before cnt_receive is set, so the count covers only this batch of
        // returned rows.
        resetCounter();

        cnt_receive = ja.size();
        OLM101.SQL.executeLocal("olm101_cash_in_out_2_v1", Json.createObjectBuilder().add("r1", ja));
        System.out.println("Внесения/Выплаты. Получено строк: " + cnt_receive);
    }

    private JsonArray readSrvData(JsonArray ja) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            // Each server row carries both the server and the local title and data ids as strings.
            // They are parsed to longs and renamed to the snake_case keys the local update query
            // receives.
            array.add(
                    Json.createObjectBuilder()
                            .add("srv_title_id", jo.getStringAsLong("Srv_TitleID"))
                            .add("cash_title_id", jo.getStringAsLong("Local_TitleID"))
                            .add("srv_data_id", jo.getStringAsLong("Srv_DataID"))
                            .add("cash_data_id", jo.getStringAsLong("Local_DataID"))
                            .build());
        }

        return array.build();
    }

    private JsonArray getSrvData(JsonArray ja) throws Throwable {
        SafeJO srvData = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_15_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("r1", ja)));

        // The reply must carry an r1 array; its rows are passed on unchanged to readSrvData.
        return srvData.getJsonArray("r1");
    }

    private JsonArray readCashInOut(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            // create_date is sent as text formatted by dateFormatWithMs, so the value keeps its
            // milliseconds.
            Timestamp tsCreateDate = jo.getTimestamp("create_date");

            JsonObjectBuilder jBuild = Json.createObjectBuilder();
            // The keys are the server's field names, so cash_title_id goes out as
            // Local_CashTitleID and cash_data_id as Local_CashDataID. cash_sum is turned into a
            // string by getDoubleStr.
            jBuild.add("Local_CashTitleID", jo.getLong("cash_title_id"))
                    .add("DeviceID", jo.getLong("device_id"))
                    .add("UserID", jo.getLong("user_id"))
                    .add("TypeOperation", jo.getString("type_operation"))
                    .add("CreateDate", dateFormatWithMs.format(tsCreateDate))
                    .add("SessionNumber", jo.getLong("session_number"))
                    .add("Local_CashDataID", jo.getLong("cash_data_id"))
                    .add("OtherSprID", jo.getLong("other_spr_id"))
                    .add("CashSum", getDoubleStr(jo.getDouble("cash_sum")))
                    .add("Comment", jo.getString("comment"))
                    .add("CashSumUser", jo.getString("cash_sum_user"));

            array.add(jBuild.build());
        }

        return array.build();
    }
}
