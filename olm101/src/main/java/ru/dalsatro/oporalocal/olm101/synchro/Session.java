/*
 * Fetches this branch's locally recorded shift sessions, sends them to the central database to
 * obtain server session numbers, and writes those numbers back to the local database. doWork runs
 * the local query, readSession reshapes each row into the outgoing format, getSrvData sends the
 * batch and maps the reply, and updateNumberSession stores it. Nothing is sent when the local
 * query returns no rows. Nothing is written back when the server returns none.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Session extends SynchroBase {

    //Проверяем, есть ли ЛОКАЛЬНАЯ сессия, если да,
    //то запрашиваем номер сессии на сервере и записываем его в БД
    @Override
    protected void doWork() throws Throwable {
        // The division filter is sent only when it is non-empty and differs, case-insensitively,
        // from the default branch id written as text. For example, with branch 15 a division of
        // "15" or "" is sent as "", while "A2" is sent as "A2".
        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal(
           "olm101_session_1_v1",
          Json.createObjectBuilder()
            .add("branch_id", OLM101.config.getDefaultBranchId())
            .add("division", !Param.getDivision().equalsIgnoreCase(""
                + OLM101.config.getDefaultBranchId()) && !Param.getDivision()
                .isEmpty() ? Param.getDivision() : "")));

        //Получаем информацию о локальных сменах
        if (localData.getJsonArraySize("r1") > 0) {

            //Получаем информацию о серверных сменах
            JsonArray srvData = getSrvData(readSession(
                    localData.getJsonArray("r1")));

            //Пишем данные о номерах смен в локальную БД
            updateNumberSession(srvData);
        }
    }

    /**
     * Skips the local write when the server matched no sessions, so an empty reply leaves local
     * rows untouched.
     */
    private void updateNumberSession(JsonArray ja) throws Throwable {
        if(ja.size()>0){
            OLM101.SQL.executeLocal("olm101_session_2_v1",
                Json.createObjectBuilder().add("r1",ja));
        }
    }

    //Запрашиваем номера сессий на сервере
    private JsonArray getSrvData(JsonArray localData) throws Throwable {
        // The whole local batch goes to the central database in one READ_WRITE call, tagged with
        // the default branch id. The matched sessions come back under "r1".
        SafeJO srvData = SafeJO.valueOf(OLM101.SQL.executeCDB(
           "olm101_14_v1", ISQL.FuncType.READ_WRITE,
            Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("r1",localData)));

        JsonArray ja = srvData.getJsonArray("r1");
        JsonArrayBuilder array = Json.createArrayBuilder();
        // Maps the server's column names onto the local field names the write query expects. The
        // session numbers arrive as strings and are converted to long.
        for(int i=0; i<ja.size(); i++){
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            array.add(Json.createObjectBuilder()
                .add("number_session",jo.getStringAsLong("SessionNumber"))
                .add("local_num",jo.getStringAsLong("LocalSessionNumber"))
                .add("device_id",jo.getString("DeviceID"))
                .build());
        }
        return array.build();
    }

    private JsonArray readSession(JsonArray ja){
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i=0; i<ja.size(); i++){
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            // Both timestamps are read before formatting. A timestamp equal to epoch zero is sent
            // as an empty string instead of a formatted date.
            Timestamp tsOpen = jo.getTimestamp("open_time");
            Timestamp tsClose = jo.getTimestamp("close_time");
            JsonObjectBuilder jBuild = Json.createObjectBuilder();
            // Missing local_num, number_session and kkm_number default to 0. The times use the
            // shared dd.MM.yyyy HH:mm:ss format.
            jBuild.add("local_num",jo.getInt("local_num",0))
                .add("number_session",jo.getInt("number_session",0))
                .add("open_time",tsOpen.getTime() == 0 ? "" : dateTimeFormat.format(tsOpen))
                .add("close_time",tsClose.getTime() == 0 ? "" : dateTimeFormat.format(tsClose))
                .add("kkm_number",jo.getInt("kkm_number",0))
                .add("device_id",jo.getString("device_id"))
                .add("branch_id",jo.getLong("branch_id"));
            array.add(jBuild.build());
        }
        return array.build();
    }
}
