/*
 * Abstract base for synchronization tasks. synchro runs a subclass's doWork between start and
 * finish log lines and catches every Throwable, so a failing task only logs the error and bumps
 * the shared static error count. It also provides row counters and their log output, shared date
 * formats, and readers of stored update counters. Other helpers read and write KFS parameters in
 * the local database and convert timestamps between time zones.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.SynchroThread;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.util.SafeJO;

public abstract class SynchroBase {

    /**
     * Static, so it accumulates failures across every task instance. In this code it is only
     * incremented, inside synchro.
     */
    public static int errorCount = 0;   //кол-во ошибок

    /**
     * Counters set by subclasses and reported by printCounter. resetCounter clears four of them
     * but leaves updCount and cnt_send unchanged.
     */
    protected long updCount;
    protected int cnt_receive;
    protected int cnt_delete;
    protected int cnt_insert;
    protected int cnt_update;
    protected int cnt_send;

    /**
     * Selects which counters printCounter includes in its log line.
     */
    public enum Counter{
        RECEIVE, DELETE, INSERT, UPDATE, UPD_COUNT, SEND
    }

    /**
     * The UTC pattern writes a literal Z and the formatter keeps the default time zone, so
     * formatDateTimeUTC shifts the value before formatting it.
     */
    public static final SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public static final SimpleDateFormat dateFormatWithoutTime = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat dateFormatWithMs = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");

    /**
     * A stop request skips the task unless the sync type is QUICK. Quick runs proceed even while
     * stopping.
     */
    public void synchro() {

        if(SynchroThread.isStop()
                && Param.getSyncType() != Param.SyncType.QUICK) {
            return;
        }
        // Catching Throwable keeps a failing task from propagating into its caller. The failure is
        // counted and handed to OLM101.writeError.
        try {
            writeLog( "Начало работы ...");
            doWork();
            writeLog( "Завершено: OK.");
        }
        catch(Throwable t) {
            errorCount++;
            OLM101.writeError(t);
        }
    }

    /**
     * Default is a no-op; TLS overrides it with a local purge query.
     */
    public void deleteOldData() throws Throwable{
        //Метод может быть переопределен в дочерних классах для удаления каких-либо
        //устаревших данных
    }

    protected void resetCounter(){
        cnt_receive = 0;
        cnt_delete = 0;
        cnt_insert = 0;
        cnt_update = 0;
    }

    /**
     * Prints the four standard counters with no prefix.
     */
    protected void printCounter(){
        printCounter("", EnumSet.of(Counter.RECEIVE, Counter.DELETE, Counter.UPDATE, Counter.INSERT));
    }

    /**
     * Output order follows this if-chain, not the set's order. For example, prefix "X " with
     * RECEIVE and INSERT, counts 5 and 2, logs "X Получено строк: 5; Добавлено: 2; ".
     */
    protected void printCounter(String prefix, EnumSet<Counter> eset){
        StringBuilder sb = new StringBuilder(prefix);
        if(eset.contains(Counter.RECEIVE))
            sb.append("Получено строк: ").append(cnt_receive).append("; ");
        if(eset.contains(Counter.INSERT))
            sb.append("Добавлено: ").append(cnt_insert).append("; ");
        if(eset.contains(Counter.UPDATE))
            sb.append("Изменено: ").append(cnt_update).append("; ");
        if(eset.contains(Counter.DELETE))
            sb.append("Удалено: ").append(cnt_delete).append("; ");
        if(eset.contains(Counter.UPD_COUNT))
            sb.append("Текущий счетчик: ").append(updCount).append("; ");
        if(eset.contains(Counter.SEND))
            sb.append("Кол-во исходящих строк: ").append(cnt_send).append("; ");
        writeLog(sb.toString());
    }

    protected abstract void doWork() throws Throwable;

    /**
     * Reads the last stored update counter for the named directory from the local database.
     * Subclasses pass it to remote queries so that only newer rows come back.
     */
    protected long getUpdCount(String spr_name) throws Throwable {
        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal(
                "get_spr_upd_count_1_v1",
                Json.createObjectBuilder().add("spr_name", spr_name)));
        return response.getLong("upd_count");
    }

    /**
     * Prefixes each message with the simple class name, for example "TLS: Начало работы ...".
     */
    public void writeLog(String msg) {
        String className = getClass().getSimpleName();
        OLM101.writeLog(className + ": " + msg);
    }

    /**
     * Uses branch id 0 when no branch is given.
     */
    protected String getKFSParam(String paramName) throws  Throwable{
        return getKFSParam(paramName, 0);
    }

    protected String getKFSParam(String paramName, long branchId) throws Throwable {
        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal(
                "olm101_3_v1",
                Json.createObjectBuilder()
                        .add("param_name", paramName)
                        .add("branch_id", branchId)));
        return response.getString("param_value");
    }

    /**
     * The branch-specific form goes to olm101_kfsparam_2_v1. The forms without a branch go through
     * saveKFSParam, which uses olm101_kfsparam_1_v1.
     */
    protected void setKFSParam(String param, String value, long branchId) throws Throwable{
        JsonObject jParam = Json.createObjectBuilder()
                .add("data", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("param", param)
                                .add("value", value)
                                .add("branch_id", branchId)))
                .build();
        OLM101.SQL.executeLocal("olm101_kfsparam_2_v1", jParam);
    }

    protected void setKFSParam(String param, String value) throws Throwable{
        JsonObject jParam = Json.createObjectBuilder()
                .add("data", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("param", param)
                                .add("value", value)))
                .build();
        saveKFSParam(jParam);
    }

    /**
     * All entries go in one batch call. Their order in the array follows HashMap iteration and is
     * not defined.
     */
    protected void setKFSParam(HashMap<String,String> params) throws Throwable{
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (Map.Entry<String,String> entry:params.entrySet()){
            array.add(Json.createObjectBuilder()
                    .add("param",entry.getKey())
                    .add("value",entry.getValue())
                    .build());
        }
        JsonObject jParam = Json.createObjectBuilder()
                .add("data",array)
                .build();
        saveKFSParam(jParam);
    }

    private void saveKFSParam(JsonObject jParam) throws Throwable{
        OLM101.SQL.executeLocal("olm101_kfsparam_1_v1", jParam);
    }

    /**
     * Always two decimals with '.' as the separator whatever the locale, using DecimalFormat's
     * default half-even rounding. For example, 3.14159 gives "3.14" and 2 gives "2.00".
     */
    protected static String getDoubleStr(double value){
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        decimalFormatSymbols.setDecimalSeparator('.');
        DecimalFormat formatter = new DecimalFormat("#0.00",decimalFormatSymbols);
        return formatter.format(value);
    }

    //перевод времени Timestamp из localTime в UTC+0
    protected static String formatDateTimeUTC(Timestamp tsTime){
        TimeZone tzLocal =  TimeZone.getDefault();
        Timestamp tsTimeUTC = new Timestamp(0);
        int offsetLocal = Double.valueOf((tzLocal.getOffset(System.currentTimeMillis())) / (60000.00)).intValue();
        tsTimeUTC.setTime(tsTime.getTime()-TimeUnit.MINUTES.toMillis(offsetLocal));
        return dateFormatUTC.format(tsTimeUTC);
    }

    /**
     * For example, a UTC+5 machine gives 300 - 180 = 120, and a machine on Moscow time gives 0.
     */
    protected static int getMoscowOffsetInMinute(){
        TimeZone tzLocal =  TimeZone.getDefault();
        TimeZone tzMoscow = TimeZone.getTimeZone("Europe/Moscow");
        double offsetLocal = (tzLocal.getOffset(System.currentTimeMillis()))/(60000.00);
        double offsetMoscow = (tzMoscow.getOffset(System.currentTimeMillis()))/(60000.00);
        //возвращаем разницу: локальное смещение минус московское
        return Double.valueOf(offsetLocal).intValue() - Double.valueOf(offsetMoscow).intValue();
    }

    /**
     * The response is also saved to a fixed file path before returning. The result is read from
     * the field named "CustomerIDFor" followed by dataType.
     */
    protected long getCustomerIDForXLS(String dataType) throws Throwable{
        SafeJO jo = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_22_v1",
                Json.createObjectBuilder().add("customer_id", OLM101.config.getCustomerId())
                        .add("data_type",dataType)));
        SafeJO.saveToFile("c:\\olm101_22_v1.json", jo.getInstance());
        return jo.getStringAsLong("CustomerIDFor"+dataType);
    }
}
