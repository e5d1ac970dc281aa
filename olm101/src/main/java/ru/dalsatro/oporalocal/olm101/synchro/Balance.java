/*
 * Pulls one balance result from the CDB through execBalanceProc and spreads its result sets into
 * local storage, with r1 holding a status flag and r2 to r8 each passed, after renaming fields to
 * local names, to its own local SQL function. doWork fixes the order: status check, the per-set
 * updates, the alive mark, then the two follow-up local steps. In QUICK sync the stored update
 * count is sent as updBalance, r6 to r8 are skipped and the per-unit step does nothing; other
 * modes send 0. SynchroThread.isBalanceOk is shared state that doWork sets true and clears when
 * the status row is not "1". Several update methods reset and fill the counters inherited from
 * SynchroBase before printing them.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.EnumSet;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.SynchroThread;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Balance extends SynchroBase {

    /**
     * Key passed to getUpdCount to look up the stored update count used in QUICK sync.
     */
    public final String SPR_NAME = "balance";

    /**
     * Runs the local olm101_balance_8_v1 between two log lines; if the call throws, the completion
     * line is not written and the exception propagates to the caller.
     */
    @Override
    public void deleteOldData() throws Throwable {

        writeLog("удаление старых данных ...");
        OLM101.SQL.executeLocal("olm101_balance_8_v1");
        writeLog("удаление старых данных - Ок.");
    }

    @Override
    protected void doWork() throws Throwable {

        // Set to true at the start of every pass so a failure flag from an earlier pass does not
        // carry over; only the status check below can clear it.
        SynchroThread.isBalanceOk = true;

        // Must be assigned before execBalanceProc, which sends updCount as updBalance: QUICK sends
        // the stored count for "balance", any other sync type sends 0.
        updCount = (Param.getSyncType() == Param.SyncType.QUICK) ? getUpdCount(SPR_NAME) : 0L;

        SafeJO responseBalance = SafeJO.valueOf(execBalanceProc());

        JsonArray r1 = responseBalance.getJsonArray("r1");

        // Only the first row of r1 is checked: isResult "1" keeps the flag, any other string such
        // as "0" clears it and logs, but the pass still goes on to apply r2 and the rest.
        if (!SafeJO.valueOf(r1.getJsonObject(0)).getString("isResult").equals("1")) {
            SynchroThread.isBalanceOk = false;
            OLM101.writeLog("getBalanceOk = false");
        }

        // r2 to r5 are applied in every sync type; each update method returns at once on an empty
        // array, leaving counters untouched.
        updateCurrentBalance(responseBalance.getJsonArray("r2"));
        updateBrak(responseBalance.getJsonArray("r3"));


        updateDataMatrix(responseBalance.getJsonArray("r4"));
        updateMarkingCategory(responseBalance.getJsonArray("r5"));
        // r6 to r8 are read only outside QUICK sync, so a QUICK response need not carry them.
        if (Param.getSyncType() != Param.SyncType.QUICK) {
            updateSiz(responseBalance.getJsonArray("r6"));
            updateTru(responseBalance.getJsonArray("r7"));
            updateGtinOneToMany(responseBalance.getJsonArray("r8"));
        }
        // Reached only if every update above succeeded; the branch is reported to the CDB after
        // local data is written.
        setIsAlive();

        // Runs even when every result set was empty, since it takes no input from the response.
        updateAptSprTovar();

        updateMotivPerUnit();
    }


    /**
     * Does nothing in QUICK sync; otherwise prints OK or BAD from is_ok without acting on a BAD
     * result.
     */
    private void updateMotivPerUnit() throws Throwable {
        if (Param.getSyncType() != Param.SyncType.QUICK) {
            SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_10_v1"));
            System.out.println("updateMotivPerUnit: " + (response.getBoolean("is_ok") ? "OK" : "BAD"));
        }
    }

    /**
     * Counters are reset before reading cnt_insert and cnt_update from the local result, and only
     * those two are printed.
     */
    private void updateAptSprTovar() throws Throwable {
        resetCounter();
        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_9_v1"));
        cnt_insert = response.getInt("cnt_insert");
        cnt_update = response.getInt("cnt_update");
        printCounter("Обновление справочника товаров: ", EnumSet.of(Counter.UPDATE, Counter.INSERT));
    }


    /**
     * WRITE_ONLY call whose result is not read; it sends only the default branch id.
     */
    private void setIsAlive() throws Throwable {
        OLM101.SQL.executeCDB("olm101_2_v1", ISQL.FuncType.WRITE_ONLY, Json.createObjectBuilder()
                .add("branchId", OLM101.config.getDefaultBranchId())
        );
    }

    /**
     * Sends NaklDataID and GTIN pairs to olm101_balance_7_v1; GTIN stays a string here, unlike
     * updateDataMatrix which parses it as a long. cnt_receive doubles as the loop bound and the
     * count printed.
     */
    private void updateGtinOneToMany(JsonArray ja) throws Throwable {
        if (ja.size() == 0) return;

        resetCounter();
        JsonArrayBuilder array = Json.createArrayBuilder();
        cnt_receive = ja.size();

        for (int i = 0; i < cnt_receive; i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            array.add(Json.createObjectBuilder()
                    .add("nakl_data_id", jo.getStringAsLong("NaklDataID"))
                    .add("gtin", jo.getString("GTIN"))
                    .build());
        }

        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_7_v1", Json.createObjectBuilder()
                .add("data", array)
        ));
        cnt_delete = response.getInt("cnt_delete");
        cnt_insert = response.getInt("cnt_insert");
        System.out.println("updateGtinOneToMany " + "Получено строк: " + cnt_receive + "; " + "Добавлено " + cnt_insert + "; Удалено " + cnt_delete + ";");

    }

    /**
     * Forwards regId and code pairs as reg_id and trucode; counters are reset but not refilled,
     * only row_count from the response is printed.
     */
    private void updateTru(JsonArray ja) throws Throwable {
        if (ja.size() == 0) return;

        resetCounter();
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(Json.createObjectBuilder()
                    .add("reg_id", jo.getStringAsLong("regId"))
                    .add("trucode", jo.getString("code"))
                    .build());
        }

        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_6_v1", Json.createObjectBuilder()
                .add("data", array)
        ));

        System.out.println("updateTru row_count: " + response.getLong("row_count"));
    }

    /**
     * Same shape as updateTru, with code sent as barcode_siz to olm101_balance_5_v1.
     */
    private void updateSiz(JsonArray ja) throws Throwable {
        if (ja.size() == 0) return;

        resetCounter();
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(Json.createObjectBuilder()
                    .add("reg_id", jo.getStringAsLong("regId"))
                    .add("barcode_siz", jo.getString("code"))
                    .build());
        }

        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_5_v1", Json.createObjectBuilder()
                .add("data", array)
        ));

        System.out.println("updateSiz row_count: " + response.getLong("row_count"));
    }


    /**
     * Sends naklDataId, tgID parsed as int and GTIN parsed as long, plus the quick_sync flag so
     * the local function can tell a QUICK pass from a full one.
     */
    private void updateMarkingCategory(JsonArray ja) throws Throwable {
        if (ja.size() == 0) return;

        resetCounter();
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(Json.createObjectBuilder()
                    .add("nakl_data_id", jo.getStringAsLong("naklDataId"))
                    .add("marking_category_id", jo.getStringAsInt("tgID"))
                    .add("gtin_by_gistt", jo.getStringAsLong("GTIN"))
                    .build());
        }

        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_4_v1", Json.createObjectBuilder()
                .add("data", array)
                .add("quick_sync", Param.getSyncType() == Param.SyncType.QUICK)
        ));

        System.out.println("updateMarkingCategory row_count: " + response.getLong("row_count"));


    }


    /**
     * Forwards full marking rows with the quick_sync flag; the local function returns delete,
     * insert and update counts, which are printed against the number received.
     */
    private void updateDataMatrix(JsonArray ja) throws Throwable {
        if (ja.size() == 0) return;

        resetCounter();
        JsonArrayBuilder array = Json.createArrayBuilder();
        cnt_receive = ja.size();

        for (int i = 0; i < cnt_receive; i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            array.add(Json.createObjectBuilder()
                    .add("nakl_data_id", jo.getStringAsLong("NaklDataID"))
                    .add("gtin", jo.getStringAsLong("GTIN"))
                    .add("sn", jo.getString("SN"))
                    .add("u_qnt_ost", jo.getStringAsDouble("uQntOst"))
                    .add("ratio", jo.getStringAsInt("Ratio"))
                    .add("spr_ed_izm_id", jo.getStringAsLong("SprEdIzmID"))
                    .add("sscc_id", jo.getStringAsLong("SSCCID"))
                    .build());
        }


        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_3_v1", Json.createObjectBuilder()
                .add("data", array)
                .add("quick_sync", Param.getSyncType() == Param.SyncType.QUICK)
        ));


        cnt_delete = response.getInt("cnt_delete");
        cnt_insert = response.getInt("cnt_insert");
        cnt_update = response.getInt("cnt_update");
        System.out.println("updateDataMatrix " + "Получено строк: " + cnt_receive + "; " + "Добавлено " + cnt_insert + "; Изменено " + cnt_update + "; Удалено " + cnt_delete + ";");
    }


    /**
     * Unlike the other update methods this does not reset counters; it prints only row_count from
     * the local result.
     */
    private void updateBrak(JsonArray ja) throws Throwable {
        if (ja.size() == 0) return;

        // Read once per call: true only when the KFS parameter expire_srok_g equals "1", ignoring
        // case.
        final boolean expireSrokG = getKFSParam("expire_srok_g").equalsIgnoreCase("1");
        final JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            final int INCREASE_EXPIRE_SROK_G = 5;
            // action_id is actionId plus 5 when expireSrokG is set, e.g. actionId 3 is sent as 8
            // with the flag and as 3 without; -1L is passed to getStringAsLong as its fallback
            // value.
            array.add(Json.createObjectBuilder()
                    .add("nakl_data_id", jo.getStringAsLong("naklDataId"))
                    .add("action_id", jo.getStringAsLong("actionId", -1L)
                            +
                            (expireSrokG ? INCREASE_EXPIRE_SROK_G : 0)
                    )
                    .build());
        }

        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_2_v1", Json.createObjectBuilder()
                .add("data", array)
        ));

        System.out.println("updateBrak row_count: " + response.getLong("row_count"));
    }


    /**
     * Renames each server row to local column names and sends all rows with the quick_sync flag in
     * one call to olm101_balance_1_v1.
     */
    private void updateCurrentBalance(JsonArray ja) throws Throwable {
        if (ja.size() == 0) return;

        resetCounter();

        JsonArrayBuilder array = Json.createArrayBuilder();
        cnt_receive = ja.size();
        for (int i = 0; i < cnt_receive; i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            int nds = jo.getStringAsInt("nds");

            // Normalizes nds: 18 becomes 20, 10 and 20 are kept, any other value such as 0 or 12
            // becomes 0.
            switch (nds) {
                case 18:
                    nds = 20;
                    break;
                case 10:
                case 20:
                    break;
                default:
                    nds = 0;
            }


            // is_commission_trade is true when CommissionTrade is above zero, e.g. "2" gives true
            // and "0" gives false.
            array.add(Json.createObjectBuilder()
                    .add("reg_id", jo.getStringAsLong("regId"))
                    .add("nakl_data_id", jo.getStringAsLong("naklDataId"))
                    .add("srok_g", jo.getString("srokG"))
                    .add("price_opt_w_nds", jo.getStringAsDouble("priceOptWNDS"))
                    .add("barcode1", jo.getString("barCode1"))
                    .add("u_qnt_ost", jo.getStringAsDouble("uQntOst"))
                    .add("u_price_rozn_w_nds", jo.getStringAsDouble("priceRoznWNDS"))
                    .add("nds", nds)
                    .add("seria", jo.getString("seria"))
                    .add("date_prix", jo.getString("createDate"))
                    .add("parent_nakl_data_id", jo.getStringAsLong("firstNaklDataId"))
                    .add("save_place_id", jo.getStringAsLong("savePlaceId"))
                    .add("price_fabr_no_nds", jo.getStringAsDouble("priceFabrNoNDS"))
                    .add("distr_id", jo.getStringAsLong("distrId"))
                    .add("is_internet", jo.getStringAsBoolean("isAptekaRu"))
                    .add("barcode2", jo.getString("barCode2"))
                    .add("number_int_order", jo.getString("numberIntOrder"))
                    .add("barcode_int_order", jo.getString("barcodeIntOrder"))
                    .add("branch_id", jo.getStringAsLong("branchID"))
                    .add("is_commission_trade", jo.getStringAsLong("CommissionTrade") > 0L)
                    .add("is_mark", jo.getStringAsBoolean("mark"))
                    .add("customer_storage_order_id", jo.getStringAsLong("CustomerStorageOrderId"))
                    .add("customer_storage", jo.getStringAsLong("CustomerStorage"))
                    .add("gtin_by_link", jo.getStringAsLong("GTINbyLink"))
                    .add("upd_count", jo.getStringAsLong("upd_count"))
                    .build());
        }


        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_balance_1_v1", Json.createObjectBuilder()
                .add("data", array)
                .add("quick_sync", Param.getSyncType() == Param.SyncType.QUICK)
        ));

        // The per-row quantity log is written before the counts are read, so the response must
        // carry update_u_qnt_ost_log alongside the three counts.
        printUpdateUQntOstLog(response.getJsonArray("update_u_qnt_ost_log"));

        cnt_delete = response.getInt("cnt_delete");
        cnt_insert = response.getInt("cnt_insert");
        cnt_update = response.getInt("cnt_update");


        // printCounter with no argument reports the counters set just above.
        printCounter();
    }

    /**
     * Writes one log line per entry the local merge returned; an empty array writes nothing.
     */
    private void printUpdateUQntOstLog(JsonArray ja) {
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));


            String logLine = "MERGE INTO CURRENTBALANCE: " +
                    "nakl_data_id = " + jo.getLong("nakl_data_id") + "; " +
                    "u_quantity = " + jo.getDouble("u_quantity") + "; " +
                    "u_quantity_before_sync = " + jo.getDouble("u_quantity_before_sync") + "; " +
                    "u_qnt_ost = " + jo.getDouble("u_qnt_ost") + "; " +
                    "srv_nakl_title_r_id = " + jo.getLong("srv_nakl_title_r_id") + "; " +

                    "delta_q = " + jo.getDouble("delta_q") + "; " +
                    "u_qnt_ost_after_merge = " + jo.getDouble("u_qnt_ost_after_merge") + "; ";


            writeLog(logLine);
        }
    }

    /**
     * Builds the request from config, the division list, SynchroThread.syncCounter and updCount,
     * so updCount must already be set; doWork reads r1 to r8 from the returned object.
     */
    private JsonObject execBalanceProc() throws Throwable {
        return
                OLM101.SQL.executeCDB("olm101_1_v1", Json.createObjectBuilder()
                        .add("branchId", OLM101.config.getDefaultBranchId())
                        .add("DivisionList", Param.getDivision())
                        .add("customerId", OLM101.config.getCustomerId())
                        .add("cityId", OLM101.config.getCityId())
                        .add("syncCount", SynchroThread.syncCounter)
                        .add("updBalance", updCount)
                        .add("ComputerName", OLM101.config.getLocalHostName())
                );
    }
}
