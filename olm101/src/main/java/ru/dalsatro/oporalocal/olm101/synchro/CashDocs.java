/*
 * Syncs cash documents between local storage and the CDB in three steps run in fixed order by
 * doWork. Titles are read locally, renamed to server fields and sent to the CDB, which answers
 * with pairs of server and local title ids; those pairs are renamed back and written locally. Data
 * rows are then read locally, carrying srv_cash_doc_title_id, and sent to the CDB write-only.
 * Last, a local cleanup function runs on every pass.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class CashDocs extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {

        // Titles are sent first; the data rows read afterwards carry srv_cash_doc_title_id, the
        // kind of id the title step stores locally.
        synchroCashDocTitle();

        synchroCashDocData();

        deleteCashDocs();
    }

    private void synchroCashDocTitle() throws Throwable {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_cash_docs_1_v1"));

        if (localData.getJsonArraySize("r1") > 0) {

            // Nothing is sent or written when the local query returns no r1 rows.
            JsonArray srvId = getSrvTitleId(readCashDocTitle(localData.getJsonArray("r1")));
            updateCashDocTitle(readSrvTitleId(srvId));
        }
    }

    /**
     * Resets counters and records only cnt_receive, which is printed; the local function's result
     * is not read.
     */
    private void updateCashDocTitle(JsonArray ja) throws Throwable {

        resetCounter();
        cnt_receive = ja.size();

        OLM101.SQL.executeLocal("olm101_cash_docs_2_v1", Json.createObjectBuilder()
                .add("r1", ja)
        );

        System.out.println("Кассовые документы. Заголовки. Получено строк: " + cnt_receive);
    }

    /**
     * Turns the CDB reply fields SrvCashDocTitleID and LocalCashDocTitleID into the snake_case
     * pair the local function takes.
     */
    private JsonArray readSrvTitleId(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(Json.createObjectBuilder()
                    .add("srv_cash_doc_title_id", jo.getStringAsLong("SrvCashDocTitleID"))
                    .add("cash_doc_title_id", jo.getStringAsLong("LocalCashDocTitleID"))
                    .build());
        }

        return array.build();
    }

    //returns srv_cash_doc_title_id (SrvCashDocTitleID)
    private JsonArray getSrvTitleId(JsonArray ja) throws Throwable {

        // READ_WRITE call that carries the default branch id along with the titles; its r1 is
        // returned as is.
        SafeJO srvData = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_16_v1", ISQL.FuncType.READ_WRITE,
                Json.createObjectBuilder()
                        .add("branch_id", OLM101.config.getDefaultBranchId())
                        .add("r1", ja)
        ));

        return srvData.getJsonArray("r1");
    }

    private JsonArray readCashDocTitle(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            // create_date is read as a Timestamp and sent as text formatted by the inherited
            // dateTimeFormat.
            Timestamp tsCreateDate = jo.getTimestamp("create_date");

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            // Booleans such as disable are sent as "1" or "0" strings; session_number falls back
            // to 0 when given as the fallback to getInt.
            jBuild
                    .add("CashDocTypeID", jo.getLong("cash_doc_type_id"))
                    .add("glavbuhID", jo.getLong("glav_buh_id"))
                    .add("basebuh", jo.getString("base_buh"))
                    .add("CreateDate", dateTimeFormat.format(tsCreateDate))
                    .add("Disable", jo.getBoolean("disable") ? "1" : "0")
                    .add("DeviceID", jo.getLong("device_id"))
                    .add("SessionNumber", jo.getInt("session_number", 0))
                    .add("cashierID", jo.getLong("cashier_id"))
                    .add("ID", jo.getLong("id"))
                    .add("basecash", jo.getString("base_cash"))
                    .add("localCashDocTitleID", jo.getLong("cash_doc_title_id"))
                    .add("KKMNAME", jo.getString("kkm_name"))
                    .add("BranchId", jo.getLong("branch_id"))
            ;

            array.add(jBuild.build());
        }

        return array.build();
    }

    private void synchroCashDocData() throws Throwable {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_cash_docs_3_v1"));

        if (localData.getJsonArraySize("r1") > 0)
            updateSrvData(readCashDocData(localData.getJsonArray("r1")));
    }

    private void updateSrvData(JsonArray ja) throws Throwable {

        OLM101.SQL.executeCDB("olm101_17_v1", ISQL.FuncType.WRITE_ONLY, Json.createObjectBuilder()
                .add("r1", ja)
        );
    }

    /**
     * Maps each local data row to the server's upper-case field names, turning disable into "1" or
     * "0" as for titles.
     */
    private JsonArray readCashDocData(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            jBuild
                    .add("CASHDOCTITLEID", jo.getLong("srv_cash_doc_title_id"))
                    .add("BASE", jo.getString("base"))
                    .add("DISABLE", jo.getBoolean("disable") ? "1" : "0")
                    .add("USERID", jo.getLong("user_id"))
                    .add("Srv_ID", jo.getLong("srv_id"))
                    .add("SUMNAKFPALLEND", jo.getDouble("sum_nak_fp_all_end"))
                    .add("SUMNAKFPALLSTART", jo.getDouble("sum_nak_fp_all_start"))
                    .add("SUMNAKFPALLENDAUTOCALC", jo.getDouble("sum_nak_fp_all_end_auto_calc"))
            ;

            array.add(jBuild.build());
        }

        return array.build();
    }

    /**
     * Runs on every pass, whether or not any titles or data were sent.
     */
    private void deleteCashDocs() throws Throwable {

        OLM101.SQL.executeLocal("olm101_cash_docs_4_v1");
    }

}
