/*
 * Base for reference-table synchronizers. synchro calls the subclass's doWork repeatedly until a
 * pass returns zero, then logs the total row count. The table name sprName is both the key for the
 * local update counter and the log prefix. getUpdCount stores that counter in updCount for the
 * subclass to send. Local calls go through executeLocal and remote reads through executeRDB.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.olm2.OLM2;
import ru.dalsatro.oporalocal.util.SafeJO;

public abstract class SynchroBase {

    protected long updCount;
    protected String sprName;

    public SynchroBase(String sprName){
        this.sprName = sprName;
    }

    /**
     * Any Throwable, even from the first pass, ends the loop and is only logged as an error, so
     * rows already stored are not reported in the count message.
     */
    public void synchro() {
        try {
            writeLog("Получение данных...");
            long rowCountAll = 0;
            int rowCount = doWork();
            rowCountAll += rowCount;
            // Повторяем, пока сервер возвращает новые строки
            while (rowCount > 0) {
                rowCount = doWork();
                rowCountAll += rowCount;
            }
            if(rowCountAll == 0) writeLog("Нет новых данных.");
            else writeLog("Кол-во новых строк: " + rowCountAll + ".");
        } catch (Throwable t) {
            OLM2.Log.writeError(t);
        }
    }

    protected abstract int doWork() throws Throwable;

    protected void getUpdCount() throws Throwable{
        SafeJO response = SafeJO.valueOf(OLM2.SQL.executeLocal("get_spr_upd_count_1_v1", Json
                                    .createObjectBuilder()
                                    .add("spr_name", sprName)));

        updCount = response.getLong("upd_count");
    }

    protected void setData(String func, JsonObject data) throws Throwable{
        OLM2.SQL.executeLocal(func, data);
    }

    protected void writeLog(String msg){
        OLM2.writeLog(sprName + ": " + msg);
    }

    protected JsonObject getData(String func, JsonObjectBuilder param) throws Throwable{
        return OLM2.SQL.executeRDB(func, param);
    }
}
