/*
 * Uploads locally queued card bonus rows to the server. doWork reads pending rows from
 * "olm101_pulsar_1_v1". savePulsarCardOnSrv renames every field to the server's key names and
 * sends all rows in one executeCDB "olm101_42_v1" call. Only after that call returns does the
 * local "olm101_pulsar_2_v1" run. If the upload throws, the status query is skipped. deleteOldData
 * is a separate step that runs "olm101_pulsar_3_v1" and writes a log line before and after it.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class PulsarCard extends SynchroBase {

    @Override
    public void deleteOldData() throws Throwable {

        writeLog("удаление старых данных ...");

        OLM101.SQL.executeLocal(
            "olm101_pulsar_3_v1"
        );

        writeLog("удаление старых данных - Ок.");
    }

    @Override
    protected void doWork() throws Throwable {

        SafeJO localData = SafeJO.valueOf(
                OLM101.SQL.executeLocal(
                        "olm101_pulsar_1_v1"
                )
        );

        /**
         * Бонусы отправлены на сервер.
         * Изменяем статус.
         */
        if(localData.getJsonArraySize("r1") > 0){

            savePulsarCardOnSrv(
                    localData.getJsonArray("r1")
            );

            // Takes no parameters, so it is not told which rows were sent; it must follow the
            // upload and not come before it.
            OLM101.SQL.executeLocal(
                    "olm101_pulsar_2_v1"
            );
        }
    }

    private void savePulsarCardOnSrv(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for(int i = 0; i < ja.size(); i++){

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            // Local snake_case columns map to the server's keys; for example, "tov_name" is sent
            // as "name". Only "state" and "pos" have a default of 0 when absent.
            jBuild.add("NaklTitleRId", jo.getLong("nakl_title_r_id"))
                    .add("NaklDataRId", jo.getLong("nakl_data_r_id"))
                    .add("CheckListGuid", jo.getString("check_list_guid"))
                    .add("CardNumber", jo.getString("card_number"))
                    .add("CheckCreateTime", jo.getString("check_create_time"))
                    .add("state", jo.getInt("state", 0))
                    .add("pos", jo.getInt("pos", 0))
                    .add("amount", jo.getDouble("amount"))
                    .add("regId", jo.getLong("reg_id"))
                    .add("quantity", jo.getDouble("quantity"))
                    .add("name", jo.getString("tov_name"))
                    .add("discount", jo.getDouble("discount"))
                    .add("price", jo.getDouble("price"))
                    .add("payAmount", jo.getDouble("pay_amount"));

            array.add(jBuild.build());
        }

        // The server response is not read; only an exception would stop the local status update.
        OLM101.SQL.executeCDB(
                "olm101_42_v1",
                ISQL.FuncType.READ_WRITE,
                Json.createObjectBuilder().add("r1", array.build())
        );
    }
}
