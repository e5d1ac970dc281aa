/*
 * Static wrapper over the run's ILog that prefixes every message with a fixed sync label; init
 * must be called first.
 */
package ru.dalsatro.oporalocal.olm3.log;

import ru.dalsatro.oporalocal.ILog;

public class Log {

    private static ILog log;

    public static void init(ILog log) {
        Log.log = log;
    }

    public static void writeLog(String msg) {
        log.writeLog("Синхронизация (касса): " + msg);
    }

    public static void writeError(Throwable throwable) {
        log.writeError(throwable);
    }
}
