/*
 * Syncs gift product flags by change counter. getData loads the stored counter into the inherited
 * updCount through getUpdCount("PresentProducts"). It then requests rows newer than that counter
 * from executeCDB "olm101_29_v1". updateData reduces each row to reg_id and disable and raises
 * updCount to the highest row value. It sends the batch and the new counter in one local call,
 * whose response supplies the delete, insert and update counts. deleteOldData is a separate entry
 * point that runs "olm101_present_2_v1".
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class PresentProducts extends SynchroBase {

    @Override
    public void deleteOldData() throws Throwable {
        OLM101.SQL.executeLocal("olm101_present_2_v1");
    }

    @Override
    protected void doWork() throws Throwable {

        JsonArray ja = getData();

        // With no rows, nothing is written locally and the counter is not sent, so the stored
        // value stays as it was.
        if(ja.size() > 0)
            updateData(ja);
        else
            System.out.println("Подарки. Получено строк: 0;");
    }

    private void updateData(JsonArray ja) throws Throwable {

        resetCounter();
        cnt_receive = ja.size();
        JsonArrayBuilder array = Json.createArrayBuilder();

        for(int i = 0; i < cnt_receive; i++){

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            long _updCount = jo.getStringAsLong("updCount");

            // Keeps the maximum counter seen. With a stored value of 100 and rows at 120 and 110,
            // the value sent is 120.
            if(_updCount > updCount) updCount = _updCount;

            array.add(
                    Json.createObjectBuilder()
                        .add("reg_id", jo.getStringAsLong("RegID"))
                        .add("disable", jo.getStringAsBoolean("Disable"))

                        .build()
            );

        }

        SafeJO response = SafeJO.valueOf(
                OLM101.SQL.executeLocal(
                        "olm101_present_1_v1",
                        Json.createObjectBuilder()
                            .add("r1", array).add("upd_count", updCount)
                )
        );

        // These counts come from the local query's response, not from counting here.
        cnt_delete = response.getInt("cnt_delete");
        cnt_insert = response.getInt("cnt_insert");
        cnt_update = response.getInt("cnt_update");

        printCounter();
    }

    private JsonArray getData() throws Throwable {

        updCount = getUpdCount("PresentProducts");

        return SafeJO.valueOf(
                OLM101.SQL.executeCDB(
                        "olm101_29_v1",
                        ISQL.FuncType.READ_WRITE,
                        Json.createObjectBuilder()
                    .add("customer_id", OLM101.config.getCustomerId())
                    .add("upd_count", updCount)
        )).getJsonArray("r1");
    }
}
