/*
 * Loads config.json from Util.ROOT_DIR into the static config object, which JDBC.init and
 * Cache.init read afterwards. The file is logged with its "auth" section left out, then the debug
 * flag is set and the credentials are copied into Auth. Auth.authCustomer fills nodeRO, nodeRW,
 * cityId, inn, customerU and kpp later, and defaultBranchId comes from a function call to the
 * local database. The public entry points log any exception instead of throwing it.
 */
package ru.dalsatro.oporalocal.config;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;

import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.log.Log;
import ru.dalsatro.oporalocal.sql.SQL;
import ru.dalsatro.oporalocal.util.Util;

public class Config {
    public static JsonObject config;
    private static boolean debug;
    public static String nodeRO;
    public static String nodeRW;

    public static long defaultBranchId = 0;
    public static long cityId;
    public static String inn;
    public static String customerU;
    public static String kpp;

    public static void read() {
        try {
            _read();
        } catch (Throwable t) {
            Log.writeError(t);
        }
    }

    /**
     * On a read or parse error, read only logs, which leaves config null for the callers that run
     * next.
     */
    private static void _read() throws Throwable {
        System.out.println(Util.ROOT_DIR);
        File configFile = new File(Util.ROOT_DIR + "/config.json");
        try (FileInputStream in = new FileInputStream(configFile)) {
            config = Json.createReader(in).readObject();
        }
        Log.writeLog("*** config.json ***");
        // credentials are left out of the log
        Log.writeLog(Json.createObjectBuilder(config).remove("auth").build().toString());
        Log.writeLog("*** config.json ***");
        // The flag defaults to false when the key is absent.
        debug = config.getBoolean("debug", false);
        if (debug) {
            Log.writeLog("!!! ОТЛАДОЧНЫЙ РЕЖИМ !!!");
        }

        // With jakarta.json, a missing "auth" object or key throws here, so the credentials stay
        // unset and read only logs the error.
        Auth.customerGuid = config.getJsonObject("auth").getString("guid");
        Auth.customerPassword = config.getJsonObject("auth").getString("password");
    }

    public static boolean isDebug() {
        return debug;
    }

    private static void _readFromDB(boolean withLog) throws Throwable {
        if (withLog) {
            Log.writeLog("Получение подразделения по умолчанию...");
        }
        JsonObject query = Json.createObjectBuilder()
                .add("func", "ol_4_v1")
                .add("funcParam", JsonObject.EMPTY_JSON_OBJECT)
                .build();
        // The query names the database function in "func" and passes an empty parameter object.
        JsonObject result = SQL.instance.executeLocal(query);
        // A null result leaves defaultBranchId at its previous value, which is 0 before any
        // successful read.
        if (result != null) {
            // The branch id arrives as a string and is parsed, e.g. "12" becomes 12.
            defaultBranchId = Integer.parseInt(result.getString("branchId"));
            if (withLog) {
                Log.writeLog("Получение подразделения по умолчанию - Готово. Код: " + defaultBranchId + "; Название: " + result.getString("branch") + ".");
            }
        } else if (withLog) {
            Log.writeLog("Получение подразделения по умолчанию - Готово. Подразделение по умолчанию не определено.");
        }
    }

    public static void setDefaultBranchId(int defaultBranchId) {
        Config.defaultBranchId = defaultBranchId;
    }

    /**
     * Queries the database on every call without logging; on failure it logs the error and returns
     * the last known value.
     */
    public static long getBranchId() {
        try {
            _readFromDB(false);
        } catch (Throwable t) {
            Log.writeError(t);
        }
        return defaultBranchId;
    }

    public static void readFromDB() {
        try {
            _readFromDB(true);
        } catch (Throwable t) {
            Log.writeError(t);
        }
    }
}
