/*
 * Syncs return documents with the server and then reports cash register totals. doWork first sends
 * pending titles, then pending lines, then runs a local cleanup query. Finally it posts one record
 * per entry in Variables.sumKKMList. The title and line phases work the same way: each reads
 * pending local rows, sends them with the customer id through executeCDB READ_WRITE, and gets back
 * a server id for each local id. Each phase writes those id pairs back through a local query. A
 * phase is skipped when the local query returns no "r1" rows.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.bean.SumKKM;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.olm101.config.Variables;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Returns extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        synchroReturnsTitle();
        synchroReturnsData();
        deleteOldCheck();
        checkSumKKM();
    }

    /**
     * Sends, for each entry in Variables.sumKKMList, its device, session number, last document
     * time with milliseconds and total. When the list is empty, no call is made. The server
     * response is ignored.
     */
    private void checkSumKKM() throws Throwable {

        String divisions = "";

        // DivisionList stays empty unless Param.getDivision() is non-empty and differs, ignoring
        // case, from the default branch id as text. With a default branch of 12, "12" gives "" and
        // "12,15" is sent as is.
        if(!Param.getDivision().equalsIgnoreCase("" + OLM101.config.getDefaultBranchId()) && !Param.getDivision().isEmpty()) divisions = Param.getDivision();

        for(SumKKM aSumKKM : Variables.sumKKMList){

            OLM101.SQL.executeCDB(
                    "olm101_36_v1",
                    ISQL.FuncType.READ_WRITE,
                    Json.createObjectBuilder()
                            .add("branchId", OLM101.config.getDefaultBranchId())
                            .add("deviceId", aSumKKM.getDeviceId())
                            .add("sessionNumber", aSumKKM.getNumberSession())
                            .add("lastDocDate", dateFormatWithMs.format(aSumKKM.getCreateDate()))
                            .add("sumKKM", aSumKKM.getSumKKM())
                            .add("DivisionList", divisions)
            );

        }
    }

    /**
     * Parameterless local query that runs after both upload phases in doWork.
     */
    private void deleteOldCheck() throws Throwable {

        OLM101.SQL.executeLocal("olm101_returns_5_v1");

    }

    private void synchroReturnsData() throws Throwable {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_returns_3_v1"));

        // With no pending lines, the server call and the id write-back are skipped.
        if(localData.getJsonArraySize("r1")> 0){

            JsonArray srvId = getSrvDataId(localData);

            updateReturnsData(srvId);

        }
    }

    /**
     * Converts the server's string ids to longs: SRV_NAKLDATAID becomes srv_nakl_data_id and
     * NAKLDATAID becomes nakl_data_id. All pairs go to "olm101_returns_4_v1" in one call.
     */
    private void updateReturnsData(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(Json.createObjectBuilder()
                    .add("srv_nakl_data_id", jo.getStringAsLong("SRV_NAKLDATAID"))
                    .add("nakl_data_id", jo.getStringAsLong("NAKLDATAID"))
                    .build());

        }

        OLM101.SQL.executeLocal(
                "olm101_returns_4_v1",
                Json.createObjectBuilder().add("r1", array.build())
        );
    }

    /**
     * Builds two arrays from the local result: "r1" holds the returned lines and "r2" holds
     * per-item rows with gtin, serial number and return reason. Both are sent with the customer id
     * in a single "olm101_35_v1" call, and the server's "r1" is returned as the id mapping.
     */
    private JsonArray getSrvDataId(SafeJO localData) throws Throwable {

        JsonArrayBuilder array1 = Json.createArrayBuilder();

        JsonArray jaR1 = localData.getJsonArray("r1");

        for(int i = 0; i < jaR1.size(); i++){

            SafeJO jo = SafeJO.valueOf(jaR1.getJsonObject(i));

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            jBuild.add("nakl_title_id", jo.getLong("nakl_title_id"))
                    .add("nakl_data_id", jo.getLong("nakl_data_id"))
                    .add("reg_id", jo.getLong("reg_id"))
                    .add("quantity", jo.getDouble("quantity"))
                    .add("price_rozn_w_nds", jo.getDouble("price_rozn_w_nds"))
                    .add("srv_nakl_data_r_id", jo.getLong("srv_nakl_data_r_id"))
                    .add("parent_nakl_data_id", jo.getLong("parent_nakl_data_id"))
                    .add("srv_nakl_data_id", jo.getLong("srv_nakl_data_id"));

            array1.add(jBuild.build());
        }

        JsonArrayBuilder array2 = Json.createArrayBuilder();

        JsonArray jaR2 = localData.getJsonArray("r2");

        for(int i = 0; i < jaR2.size(); i++){

            SafeJO jo = SafeJO.valueOf(jaR2.getJsonObject(i));

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            // These rows refer to lines only through nakl_data_id, the same key used in the first
            // array.
            jBuild.add("nakl_data_id", jo.getLong("nakl_data_id"))
                    .add("gtin", jo.getLong("gtin"))
                    .add("sn", jo.getString("sn"))
                    .add("quantity", jo.getDouble("quantity"))
                    .add("return_reason", jo.getLong("return_reason"));

            array2.add(jBuild.build());
        }

        SafeJO srvData = SafeJO.valueOf(
                OLM101.SQL.executeCDB(
                        "olm101_35_v1",
                        ISQL.FuncType.READ_WRITE,
                        Json.createObjectBuilder()
                                .add("customer_id", OLM101.config.getCustomerId())
                                .add("r1", array1.build())
                                .add("r2", array2.build())
                )
        );

        return srvData.getJsonArray("r1");
    }

    private void synchroReturnsTitle() throws Throwable  {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_returns_1_v1"));

        if(localData.getJsonArraySize("r1") > 0){

            JsonArray srvId = getSrvTitleId(localData.getJsonArray("r1"));

            updateReturnsTitle(srvId);
        }
    }

    /**
     * Parses "Srv_NaklTitleID" and "NaklTitleID" from strings into longs and stores the pairs
     * through "olm101_returns_2_v1" in one call.
     */
    private void updateReturnsTitle(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for(int i = 0; i < ja.size(); i++){

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(Json.createObjectBuilder()
                    .add("srv_nakl_title_id", jo.getStringAsLong("Srv_NaklTitleID"))
                    .add("nakl_title_id", jo.getStringAsLong("NaklTitleID"))
                    .build());
        }

        OLM101.SQL.executeLocal(
                "olm101_returns_2_v1",
                Json.createObjectBuilder().add("r1", array.build())
        );
    }

    /**
     * Maps each local title to the server's fields and sends them all in one "olm101_34_v1" call.
     * It returns the server's "r1" array, which updateReturnsTitle reads as id pairs.
     */
    private JsonArray getSrvTitleId(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for(int i = 0; i < ja.size(); i++) {

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            // Both timestamps are sent as text through the inherited dateTimeFormat.
            Timestamp tsCreateDate = jo.getTimestamp("create_date");
            Timestamp tsFnDocumentDate = jo.getTimestamp("fn_document_date");

            long branchId = jo.getLong("branch_id");

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            jBuild.add("nakl_title_id", jo.getLong("nakl_title_id"))
                    .add("nakl_title_r_id", jo.getLong("nakl_title_r_id"))
                    .add("user_id", jo.getLong("user_id"))
                    .add("doc_type_id", jo.getLong("doc_type_id"))
                    .add("create_date", dateTimeFormat.format(tsCreateDate))
                    .add("device_id", jo.getLong("device_id"))
                    .add("number_session", jo.getLong("number_session", 0L))
                    .add("is_post", jo.getString("is_post"))
                    .add("srv_nakl_title_id", jo.getLong("srv_nakl_title_id"))
                    .add("doctor_list_id", jo.getLong("doctor_list_id"))
                    .add("fn_factory_number", jo.getString("fn_factory_number"))
                    .add("fn_document_number", jo.getLong("fn_document_number"))
                    .add("fn_fiscal_sign", jo.getLong("fn_fiscal_sign"))
                    .add("fn_document_date", dateTimeFormat.format(tsFnDocumentDate))
                    .add("branch_id", branchId > 0 ? branchId : OLM101.config.getDefaultBranchId())
            ;

            array.add(jBuild.build());
        }

        SafeJO srvData = SafeJO.valueOf(
                OLM101.SQL.executeCDB(
                        "olm101_34_v1",
                        ISQL.FuncType.READ_WRITE,
                        Json.createObjectBuilder()
                                .add("customer_id", OLM101.config.getCustomerId())
                                .add("r1", array.build())
                )
        );

        return srvData.getJsonArray("r1");
    }
}
