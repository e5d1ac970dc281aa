/*
 * Sends locally stored certificate rows to the server and then clears them locally. doWork reads
 * the rows with a local query. saveOnSrv converts each row to the server's fields and posts the
 * batch with the customer and branch ids through executeCDB. Only a positive reply leads to
 * deleteSavedRow. The send counter is printed whenever there were rows to send, whether or not
 * they were deleted.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;
import java.util.EnumSet;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Certificate extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_certificate_1_v1"));
        cnt_send = localData.getJsonArraySize("r1");

        if (cnt_send > 0) {
            // The rows are deleted only when the server accepted them; a thrown error stops the
            // run before the delete.
            if (saveOnSrv(localData.getJsonArray("r1"))) {
                deleteSavedRow();
            }

            printCounter("", EnumSet.of(Counter.SEND));
        }
    }

    private void deleteSavedRow() throws Throwable {
        // The delete query takes no parameters, so the query itself decides which rows it removes,
        // not the list of rows just sent.
        OLM101.SQL.executeLocal("olm101_certificate_2_v1");
    }

    private boolean saveOnSrv(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            JsonObjectBuilder jBuild = Json.createObjectBuilder();
            // date_update is sent as text in dateTimeFormat, and is_send as the string "1" or "0".
            // A missing doc_type becomes 0.
            Timestamp tsDateUpdate = jo.getTimestamp("date_update");
            jBuild.add("nakl_title_r_id", jo.getLong("nakl_title_r_id"))
                    .add("doc_type", jo.getInt("doc_type", 0))
                    .add("barcode", jo.getString("barcode"))
                    .add("is_send", jo.getBoolean("is_send") ? "1" : "0")
                    .add("guid", jo.getString("guid"))
                    .add("date_update", dateTimeFormat.format(tsDateUpdate));

            array.add(jBuild.build());
        }

        SafeJO result = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_33_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("customer_id", OLM101.config.getCustomerId())
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("r1", array.build())));

        // Success is read from isOK in the first reply row only. An empty reply counts as failure,
        // so the local rows are kept.
        if (result.getJsonArraySize("r1") > 0)
            return result.getJsonArray("r1").getJsonObject(0).getInt("isOK") == 1;

        return false;
    }
}
