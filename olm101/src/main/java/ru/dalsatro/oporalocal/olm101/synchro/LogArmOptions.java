/*
 * Sends option changes recorded by the local workstation to the central database, then deletes
 * them locally. Rows are read once, reformatted with a date-time string and uploaded together with
 * the customer and branch ids. The local delete is attempted only after that upload call has
 * returned.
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

public class LogArmOptions extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_log_arm_1_v1"));

        // Nothing is uploaded, deleted or printed when the local query returns no rows.
        this.cnt_send = localData.getJsonArraySize("r1");
        if (cnt_send > 0) {
            saveOnSrv(localData.getJsonArray("r1"));
            // Runs only if saveOnSrv returned normally. An exception from the upload leaves the
            // local rows to be read again on the next run.
            deleteSavedRow();

            printCounter("", EnumSet.of(Counter.SEND));
        }
    }

    private void deleteSavedRow() throws Throwable {
        OLM101.SQL.executeLocal("olm101_log_arm_2_v1");
    }

    private void saveOnSrv(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            // Formatted with dateTimeFormat, so the date and the time are both kept, unlike the
            // date-only format used elsewhere.
            Timestamp tsDateUpdate = jo.getTimestamp("date_update");

            jBuild
                    .add("option_group", jo.getString("option_group"))
                    .add("option_name", jo.getString("option_name"))
                    .add("old_value", jo.getString("old_value"))
                    .add("new_value", jo.getString("new_value"))
                    .add("user_id", jo.getLong("user_id"))
                    .add("comp_name", jo.getString("comp_name"))
                    .add("date_update", dateTimeFormat.format(tsDateUpdate));

            array.add(jBuild.build());
        }

        // One READ_WRITE call sends every row, so the server receives the batch as a whole.
        OLM101.SQL.executeCDB("olm101_32_v1",
                ISQL.FuncType.READ_WRITE,
                Json.createObjectBuilder()
                        .add("customer_id", OLM101.config.getCustomerId())
                        .add("branch_id", OLM101.config.getDefaultBranchId())
                        .add("r1", array.build())
        );

    }
}
