/*
 * Runs the reference-data synchronization. doWork puts the SQL handle, the log handle and a Config
 * built from the body's "config" object into static fields, and then runs a fixed sequence of
 * synchro classes chosen by "sync_type". The synchro classes read OLM2.config and OLM2.SQL
 * directly, so these fields must be assigned before any synchro object runs. writeLog sends
 * messages through the stored ILog with a shared prefix.
 */
package ru.dalsatro.oporalocal.olm2;

import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.ILog;
import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.OLMBase;
import ru.dalsatro.oporalocal.olm2.synchro.Branch;
import ru.dalsatro.oporalocal.olm2.synchro.Customer;
import ru.dalsatro.oporalocal.olm2.synchro.CustomerUser;
import ru.dalsatro.oporalocal.olm2.synchro.CustomerUserInBranch;
import ru.dalsatro.oporalocal.olm2.synchro.CustomerUserInGroup;
import ru.dalsatro.oporalocal.olm2.synchro.DbUpdate;
import ru.dalsatro.oporalocal.olm2.synchro.Division;
import ru.dalsatro.oporalocal.olm2.synchro.Drug;
import ru.dalsatro.oporalocal.olm2.synchro.Fabr;
import ru.dalsatro.oporalocal.olm2.synchro.Form;
import ru.dalsatro.oporalocal.olm2.synchro.MarketingType;
import ru.dalsatro.oporalocal.olm2.synchro.Mnn;
import ru.dalsatro.oporalocal.olm2.synchro.NLS;
import ru.dalsatro.oporalocal.olm2.synchro.PluginList;
import ru.dalsatro.oporalocal.olm2.synchro.RLS;
import ru.dalsatro.oporalocal.olm2.synchro.ReestrPrice;
import ru.dalsatro.oporalocal.olm2.synchro.ReestrPriceHistory;
import ru.dalsatro.oporalocal.olm2.synchro.Registry;
import ru.dalsatro.oporalocal.olm2.synchro.SprEdIzm;
import ru.dalsatro.oporalocal.olmconfig.Config;
import ru.dalsatro.oporalocal.util.SafeJO;

public class OLM2 extends OLMBase {

    /**
     * These three fields are shared with the synchro classes through static access, and each
     * doWork call replaces them.
     */
    public static ISQL SQL;
    public static ILog Log;
    public static Config config;

    /**
     * Fixed text that writeLog puts in front of every message.
     */
    public static String prefix = "Обновление справочников ";

    @Override
    public JsonObject doWork(ISQL sql, ILog log, JsonObject body) {
        SQL = sql;
        Log = log;

        SafeJO sjo = SafeJO.valueOf(body);
        config = new Config(sjo.getJsonObject("config"));

        // If "sync_type" is missing, the value is "all". The comparison ignores case, and a value
        // other than "all" or "user" runs no synchronization at all.
        String syncType = sjo.getString("sync_type", "all");
        if(syncType.equalsIgnoreCase("all")) {
            synchroAll();
        }
        else if(syncType.equalsIgnoreCase("user")) {
            synchroUser();
        }

        // The method always returns an empty object, whichever branch ran.
        return JsonObject.EMPTY_JSON_OBJECT;
    }

    private void synchroUser() {
        new CustomerUser().synchro();
        new CustomerUserInGroup().synchro();
        new CustomerUserInBranch().synchro();
    }

    private void synchroAll() {
        // DbUpdate runs first, ahead of every table sync.
        new DbUpdate().synchro();
        new Branch().synchro();
        new Division().synchro();
        // The user syncs send the default branch id as a parameter, so they run here only when
        // that id is positive. A value of 0 or below skips them.
        if(config.getDefaultBranchId() > 0)
            synchroUser();
        new Customer().synchro();
        new PluginList().synchro();
        new Registry().synchro();
        new Drug().synchro();
        new Form().synchro();
        new Fabr().synchro();
        new Mnn().synchro();
        new SprEdIzm().synchro();
        new RLS().synchro();
        new NLS().synchro();
        new ReestrPrice().synchro();
        new ReestrPriceHistory().synchro();
        new MarketingType().synchro();
    }

    /**
     * Depends on doWork having set Log. Before that, Log is null.
     */
    public static void writeLog(String msg) {
        Log.writeLog(prefix + msg);
    }
}
