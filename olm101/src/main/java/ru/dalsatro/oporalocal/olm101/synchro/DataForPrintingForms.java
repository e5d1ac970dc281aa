/*
 * Loads the branch's printing-form rows from the server and writes them locally. doWork fetches
 * the rows through executeRDB for the default branch. insertDataForPrintingForms maps them to
 * local keys, writes them with a local query and then stores the UseAuthorizedCashier setting.
 * deleteOldData clears the local data and logs before and after.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class DataForPrintingForms extends SynchroBase {
    @Override
    protected void doWork() throws Throwable {
        insertDataForPrintingForms(getDataForPrintingForms());
    }

    private void insertDataForPrintingForms(JsonArray ja) throws Throwable {
        // With no rows, both the local table and the UseAuthorizedCashier setting are left as they
        // were.
        if (ja.size() == 0) {
            System.out.println("size 0");
            return;
        }

        // Starts as "0" and is overwritten by every row, so the stored value comes from the last
        // row.
        String useAuthorizedCashier = "0";
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            useAuthorizedCashier = jo.getBoolean("use_authorized_cashier") ? "1" : "0";

            array.add(Json.createObjectBuilder()
                    .add("prefix", jo.getString("prefix"))
                    .add("cashier", jo.getString("cashier_user_name"))
                    .add("base_cash", jo.getString("base_cash"))
                    .add("glav_buh_id", jo.getLong("glav_buh_id"))
                    .add("glav_buh", jo.getString("glav_buh_user_name"))
                    .add("base_buh", jo.getString("base"))
                    .build());
        }

        OLM101.SQL.executeLocal("olm101_data_print_form_1_v1", Json.createObjectBuilder().add("r1", array));

        // Set only after the rows are written, so a failing insert throws first and leaves the
        // setting unchanged.
        setKFSParam("UseAuthorizedCashier", useAuthorizedCashier);
    }

    private JsonArray getDataForPrintingForms() throws Throwable {
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_data_print_form_1_v1", Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId()))).getJsonArray("r1");
    }

    @Override
    public void deleteOldData() throws Throwable {
        writeLog("удаление старых данных ...");
        OLM101.SQL.executeLocal("olm101_data_print_form_2_v1");
        writeLog("удаление старых данных - Ок.");
    }
}
