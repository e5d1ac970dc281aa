/*
 * Asks the central database for the synchronization counter of this branch and computer name,
 * stores it in the static SynchroThread.syncCounter that other code reads, and prints it to the
 * console.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.SynchroThread;
import ru.dalsatro.oporalocal.util.SafeJO;

public class SyncCount extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        SafeJO sjo = SafeJO.valueOf(execSyncCountProc());
        // Falls back to 1 when the reply has no syncCount field.
        SynchroThread.syncCounter = sjo.getInt("syncCount", 1);
        System.out.println("Счетчик синхронизации: " + SynchroThread.syncCounter);
    }

    private JsonObject execSyncCountProc() throws Throwable{
        return OLM101.SQL.executeCDB(
                "olm101_13_v1", ISQL.FuncType.READ_WRITE,
                Json.createObjectBuilder()
                        .add("branch_id", OLM101.config.getDefaultBranchId())
                        .add("computer_name", OLM101.config.getLocalHostName()));
    }
}
