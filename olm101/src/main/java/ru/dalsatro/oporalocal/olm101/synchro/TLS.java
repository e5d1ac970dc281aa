/*
 * Incrementally syncs TLS rows from the remote database into the local one. doWork loads the
 * stored "updTLS" counter, fetches the rows for this customer above that counter, and writes them
 * locally together with the highest counter seen. That counter becomes the starting point of the
 * next run. deleteOldData runs a separate local purge query.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class TLS extends SynchroBase {

    /**
     * Set by setUpdTLS before getData uses it, then raised by updateData; it must be loaded first.
     */
    private long updTLS;

    @Override
    public void deleteOldData() throws Throwable {
        OLM101.SQL.executeLocal("olm101_tls_2_v1");
    }

    @Override
    protected void doWork() throws Throwable {

        //читаем последний счетчик обновления
        setUpdTLS();

        //вызываем sql на получение необходимых данных
        JsonArray ja = getData();

        // An empty reply writes nothing, so the stored counter stays as it was.
        if(ja.size()>0){
            //записываем полученные данные в локальную БД
            updateData(ja);
        }
    }

    /**
     * Reads the counter saved by the previous run's local write.
     */
    private void setUpdTLS() throws Throwable{
        updTLS = getUpdCount("updTLS");
    }

    /**
     * Keeps the highest upd_count in the batch. For example, a stored 100 and rows with 105 and
     * 103 store 105, so the next request starts from 105.
     */
    private void updateData(JsonArray ja) throws Throwable{

        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i=0; i<ja.size(); i++){
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            long updCount = jo.getLong("upd_count");
            if(updCount > updTLS){
                updTLS = updCount;
            }
            // is_blank is true only for a positive blank_id; a missing blank_id defaults to 0 and
            // gives false.
            array.add(Json.createObjectBuilder()
                .add("reg_id", jo.getLong("reg_id"))
                .add("disable", jo.getBoolean("disable"))
                .add("is_blank", jo.getInt("blank_id", 0) > 0)
                .build());
        }
        // The rows and the new counter are stored in one call, so the counter advances together
        // with the data.
        OLM101.SQL.executeLocal("olm101_tls_1_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count",updTLS));
    }

    private JsonArray getData() throws Throwable{
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_tls_1_v1",
                Json.createObjectBuilder().add("upd_count", updTLS)
                        .add("customer_id", OLM101.config.getCustomerId())))
                .getJsonArray("r1");
    }
}
