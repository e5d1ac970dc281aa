/*
 * Runs one synchronization pass: it loads the SQL access, log and config into static holders, then
 * runs the full balance sync when synchroType is "full" and otherwise the short path, which does
 * nothing.
 */
package ru.dalsatro.oporalocal.olm3;

import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.ILog;
import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.OLMBase;
import ru.dalsatro.oporalocal.olm3.config.Config;
import ru.dalsatro.oporalocal.olm3.log.Log;
import ru.dalsatro.oporalocal.olm3.sql.SQL;
import ru.dalsatro.oporalocal.olm3.synchro.BalanceFull;

public class OLM3 extends OLMBase {

    private static final Object LOCK = new Object();

    @Override
    public JsonObject doWork(ISQL sql, ILog log, JsonObject json) throws Throwable {
        // One shared lock, because each run overwrites the same static holders.
        synchronized (LOCK) {
            SQL.init(sql);
            Log.init(log);

            Config.init(json.getJsonObject("config"));

            if (json.getString("synchroType").equals("full"))
                executeFull();
            else
                executeShort();

            return JsonObject.EMPTY_JSON_OBJECT;
        }
    }

    private void executeFull() {
        new BalanceFull().execute();
    }

    private void executeShort() {

    }
}
