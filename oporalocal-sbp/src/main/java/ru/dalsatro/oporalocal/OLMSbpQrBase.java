/*
 * Base class for bank SBP QR drivers. doWork stores the SQL and log handles and a Config built
 * from the body's "config" member, points the static options map at the current bank's map, and
 * dispatches on param.command to an overridable handler. Handlers write into the output builder
 * through makeSuccessResult or makeErrorResult, and doWork returns output.build(). In this class
 * every handler except init and getRefundId answers unsupported_command, and any Throwable becomes
 * a "runtime" error. init fills options with the bank's settings, which QueryDescription.addOption
 * later reads; before init the map is empty.
 */
package ru.dalsatro.oporalocal;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.dalsatro.oporalocal.olmconfig.Config;
import ru.dalsatro.oporalocal.util.SafeJO;

public abstract class OLMSbpQrBase extends OLMBase {
    protected ISQL SQL;
    protected ILog Log;
    protected Config config;
    /**
     * Handlers add either success plus result or success, error and msg here.
     * JsonObjectBuilder.add replaces an existing key, so an error added after a success sets
     * success to false while result stays.
     */
    protected JsonObjectBuilder output = Json.createObjectBuilder();
    protected String command = "";
    /**
     * The options of the driver whose doWork runs now, read by QueryDescription.addOption. Each
     * bank keeps its own map in BANK_OPTIONS, so an init of one driver leaves the others' options.
     */
    public static Map<String, SbpOption> options = new HashMap<>();
    /**
     * Holds one options map per bank. doWork creates a bank's map lazily and shutdown removes it.
     */
    private static final Map<SbpConst.Bank, Map<String, SbpOption>> BANK_OPTIONS = new HashMap<>();
    public SafeJO param;

    /**
     * Вернёт текущий банк по классу
     *
     * @return текущий банк по классу
     */
    protected SbpConst.Bank getBank() {
        // Subclasses override this. With the default, init succeeds only when driverName is
        // "unknown", and getPrefix prints "unknown".
        return SbpConst.Bank.unknown;
    }

    protected String getPrefix() {
        // For the sber bank this gives "Драйвер СБП sber: ", which prefixes the load and finish
        // messages.
        return "Драйвер СБП " + getBank().toString() + ": ";
    }

    public static String getCurrentTimestamp() {
        final Calendar c = Calendar.getInstance();
        // Formats the current local time with DATE_PATTERN, for example 2023-10-21T14:05:00, with
        // no zone or milliseconds.
        return DATE_PATTERN.format(c.getTime());
    }

    public static final DateFormat DATE_PATTERN = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public void doAfterLoad() throws Throwable {
        System.out.println(getPrefix() + "Загрузка модуля");
    }

    @Override
    public void doBeforeFinish() throws Throwable {
        System.out.println(getPrefix() + "Завершение работы...");
        // Clears this bank's options only.
        shutdown();
    }

    @Override
    public JsonObject doWork(ISQL isql, ILog iLog, JsonObject body) throws Throwable {
        try {
            // This runs first so that SQL, Log and config are set before any handler uses them.
            final SafeJO so = setVar(isql, iLog, body);
            // On a bank's first call computeIfAbsent stores an empty map. Until init runs,
            // isEmptyOption then returns true for every name, and addOption writes nothing.
            options = BANK_OPTIONS.computeIfAbsent(getBank(), bank -> new HashMap<>());
            param = so.getSafeJsonObject("param");
            // Every comparison below ignores case, so "CREATE_QR" also selects createQr.
            command = param.getString("command");
            if (command.equalsIgnoreCase(SbpConst.CMD_INIT)) {
                init();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_CREATE_QR)) {
                createQr();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_QR_STATUS)) {
                getQrStatus();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_GET_REFUND_ID)) {
                getRefundId();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_REFUND)) {
                refund();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_REFUND_STATUS)) {
                getRefundStatus();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_ORDER_REGISTRY)) {
                getOrderRegistry();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_REGISTER_VAR_QR)) {
                registerVarQr();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_CANCEL_QR)) {
                cancelQr();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_CREATE_VAR_QR_ORDER)) {
                createVarQrOrder();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_LINK_VAR_QR)) {
                linkVarQr();
            } else if (command.equalsIgnoreCase(SbpConst.CMD_TEST_PAY)) {
                testPay();
            } else {
                //Failed: {"success":false, "error":"unknown_command", "msg":"Неизвестная команда"}
                makeErrorResult("unknown_command", "Неизвестная команда " + command);
            }
        } catch (Throwable thr) {
            //Failed: {"success":false, "error":"runtime", "msg": thr.getMessage()}
            makeErrorResult("runtime", String.valueOf(thr.getMessage()));
        }
        // This runs both on success and after the catch, so the caller always receives a JSON
        // object rather than an exception.
        return output.build();
    }

    protected void init() throws Throwable {
        //Если имя, указанное в параметре не совпадает с именем, полученным через toString,
        //то следует показать ошибку и завершить работу
        if (!getBank().toString().equalsIgnoreCase(param.getString("driverName"))) {
            resultBadOption();
            return;
        }
        //Очистка коллекции на случай повторной инициализации
        options.clear();
        // Each element is an option object with optionName. If two elements share a name, put
        // keeps the later one.
        JsonArray ja = param.getJsonArray("options");
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            options.put(jo.getString("optionName"), new SbpOption(jo.getInstance()));
        }
        //Если все параметры в порядке, то вернуть успешный результат
        makeSuccessResult();
    }

    protected abstract boolean IsValidOptions();

    /**
     * Returns true when the name is missing or SbpOption.isEmpty says so. It reads the static map,
     * so the answer depends on which bank's doWork ran last.
     */
    public static boolean isEmptyOption(String optionName) {
        if (!options.containsKey(optionName)) return true;
        SbpOption option = options.get(optionName);
        return option.isEmpty();
    }

    protected void shutdown() {
        // The next doWork for this bank starts with a new empty map, so init has to run again.
        BANK_OPTIONS.remove(getBank());
    }

    protected void makeSuccessResult(JsonObject jo) {
        output.add("success", true);
        output.add("result", jo);
    }

    protected void makeSuccessResult() {
        makeSuccessResult(JsonObject.EMPTY_JSON_OBJECT);
    }

    protected void makeCreateQr(String qrId, SbpConst.QrStatus qrStatus, String date, String payload) {
        //Успешный результат cmd_create_qr
        //{"qrId":"1", "qrStatus":"CREATED", "description":"", "date":"2023-10-21", "payload":"название"}
        JsonObjectBuilder jb = Json.createObjectBuilder();
        jb.add("qrId", qrId);
        jb.add("qrStatus", qrStatus.value);
        jb.add("description", qrStatus.description);
        jb.add("date", date);
        jb.add("payload", payload);
        makeSuccessResult(jb.build());
    }

    protected void makeQrStatus(SbpConst.QrStatus qrStatus, String date) {
        //Успешный результат qr_status
        //{"qrStatus":"CREATED", "description":"", "date":"2023-10-21"}
        JsonObjectBuilder jb = Json.createObjectBuilder();
        jb.add("qrStatus", qrStatus.value);
        jb.add("description", qrStatus.description);
        jb.add("date", date);
        makeSuccessResult(jb.build());
    }

    protected void makeCancelQr(String code, String message) {
        //{"code": "0", "message" : "Успешно"}
        JsonObjectBuilder jb = Json.createObjectBuilder();
        jb.add("code", code);
        jb.add("message", message);
        makeSuccessResult(jb.build());
    }

    protected void makeRefund(double amount, SbpConst.QrStatus status, String date, String declineReason) {
        JsonObjectBuilder jb = Json.createObjectBuilder();
        jb.add("amount", amount);
        jb.add("status", status.value);
        jb.add("date", date);
        // For DECLINED with declineReason "limit", description becomes "QR-код отклонен(limit)". A
        // null or empty reason adds nothing.
        jb.add("description", status.description + (declineReason != null && !declineReason.isEmpty() ? "(" + declineReason + ")" : ""));
        makeSuccessResult(jb.build());
    }

    protected void makeRefund(double amount, SbpConst.QrStatus status, String date) {
        makeRefund(amount, status, date, "");
    }

    /**
     * Проверяет, что в ответе есть свойство responseCode и оно равно 200
     *
     * @return true только в случае, если ошибки нет
     */
    protected boolean IsHttpResponseOk(SafeJO response) {
        // A missing responseCode defaults to 0 and gives false. WebRequest.send adds responseCode
        // to every response it returns.
        return response.getInt("responseCode", 0) == HttpURLConnection.HTTP_OK;
    }

    protected void makeErrorResult(String errCode, String errMsg) {
        output.add("success", false);
        output.add("error", errCode);
        output.add("msg", errMsg);
    }

    protected void resultBadOption() {
        makeErrorResult("bad_option", "Настройки не соответствуют драйверу");
    }

    protected void resultBadParam() {
        makeErrorResult("bad_param", "Неверно заданы параметры для команды " + command);
    }

    protected void resultUnsupportedCommand() {
        makeErrorResult("unsupported_command", "Неподдерживаемая команда " + command);
    }

    protected void createQr() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void testPay() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void getQrStatus() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void getRefundId() throws Throwable {
        // A random UUID is made locally and no bank request is sent. Subclasses can override this
        // the same way as the other handlers.
        UUID uuid = UUID.randomUUID();
        JsonObjectBuilder jb = Json.createObjectBuilder();
        jb.add("refundId", uuid.toString());
        makeSuccessResult(jb.build());
    }

    protected void refund() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void getRefundStatus() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void getOrderRegistry() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void registerVarQr() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void createVarQrOrder() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void cancelQr() throws Throwable {
        resultUnsupportedCommand();
    }

    protected void linkVarQr() throws Throwable {
        resultUnsupportedCommand();
    }

    private SafeJO setVar(ISQL isql, ILog iLog, JsonObject body) throws Throwable {
        final SafeJO so = SafeJO.valueOf(body);
        SQL = isql;
        Log = iLog;
        config = new Config(so.getJsonObject("config"));
        return so;
    }
}
