package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

/**
 * Sends locally recorded fix-time events to the RDB and deletes them locally only after the send
 * succeeds.
 */
public class FixTime extends SynchroBase {

    // Вызываем основную процедуру синхронизации
    @Override
    protected void doWork() throws Throwable {

        // Получаем данные из локальной БД
        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_fix_time_1_v1"));
        // Если есть что отсылать
        if (localData.getJsonArraySize("r1") > 0) {
            // ... и если удалось преобразовать в понятный для 101-ой формат
            if (updateFixTime(readFixTime(localData.getJsonArray("r1")))) {
                // ...и принятие прошло успешно, то удаляем переданные данные у себя
                deleteFixTime();
            }
        }
    }

    private boolean updateFixTime(JsonArray localData) {

        // Any error while sending is counted, logged and turned into false, so the local rows are
        // kept for the next run.
        try {

            OLM101.SQL.executeRDB("olm101_fix_time_1_v1", ISQL.FuncType.WRITE_ONLY, Json.createObjectBuilder()
                    .add("fix_time", localData));

            return true;

        } catch (Throwable e) {
            errorCount++;
            OLM101.writeError(e);
        }

        return false;
    }

    private JsonArray readFixTime(JsonArray ja) {

        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            Timestamp tsTime = jo.getTimestamp("fix_time");
            JsonObjectBuilder jBuild = Json.createObjectBuilder();
            jBuild.add("branch_id", jo.getLong("branch_id"))
                    .add("docunent_title_r_id", jo.getLong("nakl_title_r_id"))
                    .add("customer_user_id", jo.getLong("user_id"))
                    .add("device_id", jo.getString("device_id"))
                    .add("type", String.valueOf(jo.getInt("fix_type", 0)))
                    .add("date", formatDateTimeUTC(tsTime));
            array.add(jBuild.build());

        }
        return array.build();
    }

    private void deleteFixTime() throws Throwable {
        // Clears local fix-time rows; it is called only after a successful send.
        OLM101.SQL.executeLocal("olm101_fix_time_2_v1");
    }
}
