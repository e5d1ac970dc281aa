/*
 * Synchronizes per-branch unit-of-measure rows between the local database and the central one in
 * one pass. doWork reads local rows, readTovarEdIzm renames their fields for the server, and
 * getSrvData sends them with the stored update counter and a branch packaging flag. If the
 * server's flag differs from the stored one, local data is wiped first. setSrvTovarEdIzmId then
 * writes the returned rows locally and raises updTovarEdIzm, so a later run on the same instance
 * sends a higher counter.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.EnumSet;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.util.SafeJO;

public class TovarEdIzm extends SynchroBase {

    public final static String FASOVKA_IN_BRANCH = "FasovkaInBranch";
    public final static String FASOVKA_DELETED = "FasovkaDeleted";

    /**
     * Highest updCount seen in returned rows, sent to the server as "upd". It starts at 0 and is
     * held only in this instance.
     */
    private long updTovarEdIzm = 0;

    /**
     * Set to "0" at the start of each doWork and to "1" once getSrvData wipes local data. Every
     * row written in that run then carries update_backup = true.
     */
    private String fasovkaDeleted;

    @Override
    public void deleteOldData() throws Throwable {
        writeLog("удаление старых данных ...");
        OLM101.SQL.executeLocal("olm101_tovar_ed_izm_1_v1");
        // Records in the stored parameters that a wipe happened.
        setKFSParam(FASOVKA_DELETED, "1");
        writeLog("удаление старых данных - Ок.");
    }

    @Override
    protected void doWork() throws Throwable {
        fasovkaDeleted = "0";

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_tovar_ed_izm_2_v1"));
        // Number of local rows about to be sent, reported as the SEND counter.
        cnt_send = localData.getJsonArraySize("r1");

        printCounter("", EnumSet.of(Counter.SEND));

        // Order matters: the server call may wipe local data and flip fasovkaDeleted before the
        // returned rows are written.
        setSrvTovarEdIzmId(getSrvData(readTovarEdIzm(localData.getJsonArray("r1"))));
    }

    private JsonArray getSrvData(final JsonArray localData) throws Throwable {
        String localFasovkaInBranch = getKFSParam(FASOVKA_IN_BRANCH);
        // Any stored value other than 0 or 1 is sent as "N". Because the server value is always
        // normalized to 0 or 1, "N" always triggers the mismatch branch below and a wipe.
        if (!localFasovkaInBranch.equalsIgnoreCase("0") && !localFasovkaInBranch.equalsIgnoreCase("1")) {
            localFasovkaInBranch = "N";
        }
        // Division is sent only when it is non-empty and not the default branch id as text. For
        // example, with default branch 5, a division of "5" or "" is sent as "".
        SafeJO srvData = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_12_v1", ISQL.FuncType.READ_WRITE,
                Json.createObjectBuilder()
                .add("customer_id", OLM101.config.getCustomerId())
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("upd", updTovarEdIzm)
                .add("fasovka_in_branch", localFasovkaInBranch)
                .add("division", (!Param.getDivision().equalsIgnoreCase("" + OLM101.config.getDefaultBranchId()) && !Param.getDivision().isEmpty())
                                ? Param.getDivision()
                                : "")
                .add("r1", localData)));
        // The server's flag is taken from the first object of r1. Anything other than 0 or 1
        // counts as "0".
        String serverFasovkaInBranch = SafeJO.valueOf(srvData.getJsonArray("r1").getJsonObject(0)).getString(FASOVKA_IN_BRANCH);
        if (!serverFasovkaInBranch.equalsIgnoreCase("0") && !serverFasovkaInBranch.equalsIgnoreCase("1")) {
            serverFasovkaInBranch = "0";
        }
        // For example, stored "0" and server "1": the parameter becomes "1", local data is
        // deleted, and the returned rows are marked update_backup.
        if (!localFasovkaInBranch.equalsIgnoreCase(serverFasovkaInBranch)) {
            setKFSParam(FASOVKA_IN_BRANCH, serverFasovkaInBranch);
            deleteOldData();
            fasovkaDeleted = "1";
        }
        return srvData.getJsonArray("r2");
    }

    private void setSrvTovarEdIzmId(JsonArray ja) throws Throwable {
        // Counters are cleared so that the insert and update counts below reflect only this write.
        resetCounter();

        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            long upd = jo.getStringAsLong("updCount");
            // Keeps the maximum, so rows may arrive in any order.
            if (updTovarEdIzm < upd) {
                updTovarEdIzm = upd;
            }
            // Server values arrive as strings and are converted to numbers here. disable becomes
            // true only for "1".
            array.add(Json.createObjectBuilder()
                    .add("regId", jo.getStringAsLong("regId"))
                    .add("sprEdIzmId", jo.getStringAsLong("sprEdIzmId"))
                    .add("ratio", jo.getStringAsInt("ratio"))
                    .add("tovarEdIzmId", jo.getStringAsLong("tovarEdIzmId"))
                    .add("update_backup", fasovkaDeleted.equalsIgnoreCase("1"))
                    .add("local_id", jo.getStringAsLong("local_id"))
                    .add("disable", jo.getString("disable").equalsIgnoreCase("1"))
                    .add("BranchID", jo.getStringAsLong("BranchID"))
                    .build());
        }
        JsonObject jo = Json.createObjectBuilder().add("r1", array.build()).build();

        // The local write reports how many rows it inserted and updated.
        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_tovar_ed_izm_3_v1", jo));
        cnt_insert = response.getInt("cnt_insert");
        cnt_update = response.getInt("cnt_update");
        printCounter("", EnumSet.of(Counter.UPDATE, Counter.INSERT));
    }

    /**
     * Maps local snake_case rows to the field set the server query takes. It encodes disable as
     * "1"/"0", which setSrvTovarEdIzmId decodes back to a boolean.
     */
    private JsonArray readTovarEdIzm(final JsonArray ja) {
        final JsonArrayBuilder array = Json.createArrayBuilder();
        SafeJO jo;
        for (int i = 0; i < ja.size(); i++) {
            jo = SafeJO.valueOf(ja.getJsonObject(i));

            JsonObjectBuilder jBuild = Json.createObjectBuilder();
            jBuild.add("reg_id", jo.getLong("reg_id"))
                .add("ratio", jo.getInt("ratio"))
                .add("spr_ed_izm_id", jo.getLong("spr_ed_izm_id"))
                .add("disable", jo.getBoolean("disable") ? "1" : "0")
                .add("user_id", jo.getLong("user_id"))
                .add("local_id", jo.getLong("local_id"))
                .add("branch_id", jo.getLong("branch_id"));
            array.add(jBuild.build());
        }
        return array.build();
    }

}
