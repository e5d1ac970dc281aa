/*
 * Loads the doctor list for the configured customer from the remote database and merges it into
 * the local database. doWork passes the list from getDoctorList straight to updateDoctor.
 * updateDoctor builds the local rows, raises updDoctor to the highest upd_count received and sends
 * both in one local call. The response to that call supplies the insert, update and delete counts
 * that printCounter reports.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Doctor extends SynchroBase {

    private long updDoctor = 0;

     // Вызываем основную процедуру синхронизации
     @Override
     protected void doWork() throws Throwable {

         updateDoctor(getDoctorList());
     }

    // список врачей
    private JsonArray getDoctorList() throws Throwable {

        updDoctor = getUpdCount("doctor_list");
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_doctor_1_v1", Json.createObjectBuilder()
                .add("upd_count", updDoctor)
                .add("customer_id", OLM101.config.getCustomerId())))
                .getJsonArray("r1");
    }


    // обноваление врачей
    private void updateDoctor(JsonArray ja) throws Throwable {

        if (ja.size() == 0){
            System.out.println("Список врачей. Получено строк: 0;");
            return;
        }

        resetCounter();
        cnt_receive = ja.size();

        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < cnt_receive; i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            // The id arrives as a double and is passed on twice: once as the double
            // rbd_doctor_list_id and once truncated to a long. So 42.0 becomes 42, and 42.9 would
            // also become 42.
            double doctorListId = jo.getDouble("doctor_list_id");
            long updCount = jo.getLong("upd_count");
            if (updCount > updDoctor) {
                updDoctor = updCount;
            }
            array.add(Json.createObjectBuilder()
                    .add("rbd_doctor_list_id", doctorListId)
                    .add("fio", jo.getString("fio"))
                    .add("doctor_list_id", (Double.valueOf(doctorListId)).longValue())
                    .add("bar_code", jo.getString("bar_code"))
                    .add("disable", jo.getBoolean("disable"))
                    .build());
        }
        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_doctor_1_v1", Json.createObjectBuilder()
                .add("r1", array)
                .add("upd_count", updDoctor)));

        // The three counters are taken from the local procedure's response rather than counted
        // here.
        cnt_delete = response.getInt("cnt_delete");
        cnt_insert = response.getInt("cnt_insert");
        cnt_update = response.getInt("cnt_update");

        printCounter();

    }

    @Override
     public void deleteOldData() throws Throwable {

        writeLog("удаление старых данных ...");

        OLM101.SQL.executeLocal("olm101_doctor_2_v1");

        writeLog("удаление старых данных - Ок.");
    }
 }
