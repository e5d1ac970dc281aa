/*
 * Runs a background synchronisation cycle on daemon threads: each run authenticates the customer,
 * executes the processor plugin named OLM2 and then resets that plugin in the loader. Whether the
 * run succeeds or fails (failures are only logged), the thread then waits on the shared lock for
 * up to 40 minutes and starts a fresh thread for the next cycle unless stop() has been called.
 * stop() sets a volatile flag and notifies the lock to end the wait early. checkForNewUser is
 * separate: it asks the local database whether the current customer guid is new and, if so,
 * prepares the database for that user.
 */
package ru.dalsatro.oporalocal.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletResponse;

import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.loader.LoaderPlugin;
import ru.dalsatro.oporalocal.log.Log;
import ru.dalsatro.oporalocal.processor.ProcessorPlugin;
import ru.dalsatro.oporalocal.sql.SQL;
import ru.dalsatro.oporalocal.util.Util;

public class Synchro implements Runnable {

    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;

    /**
     * Volatile so that a stop() made on another thread is seen by the second check in run, which
     * happens outside the lock.
     */
    private static volatile boolean stop;

    /**
     * Public monitor for the pause between cycles, because stop() must hold it to notify the
     * waiting thread.
     */
    public static final Object lock = new Object();

    @Override
    public void run() {
        try {
            doWork();
        } catch (Throwable t) {
            Log.writeError(t);
        } finally {
            // pause before the next run; stop() wakes the thread early, and a stop() made during
            // doWork skips the pause
            synchronized (lock) {
                if (!stop) {
                    Util.wait(lock, 40 * MINUTE);
                }
            }
            // Rechecked after the pause: if stop() woke the thread, no successor is started, and
            // if the wait timed out, the next cycle runs on a new thread.
            if (!stop) {
                start();
            }
        }
    }

    public static void start() {
        Thread t = new Thread(new Synchro());
        t.setDaemon(true);
        t.start();
    }

    private void doWork() throws Throwable {
        Auth.authCustomer();
        JsonObject user = JsonObject.EMPTY_JSON_OBJECT;
        HttpServletResponse response = null;
        JsonObject plugin = Json.createObjectBuilder().add("name", "OLM2").build();
        ProcessorPlugin.execute(response, user, plugin);
        // Reached only if execute returns normally; an exception skips the reset and goes to run's
        // catch.
        LoaderPlugin.resetPlugin("OLM2");
    }

    public static void stop() {
        stop = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Never throws: every failure, including a malformed database reply, is logged so that startup
     * continues.
     */
    public static void checkForNewUser() {
        try {
            Log.writeLog("Проверка guid...");
            if (detectNewUser()) {
                Log.writeLog("Проверка guid; " + "Обнаружен новый пользователь.");
                Log.writeLog("Проверка guid; " + "Подготовка локальной БД для нового пользователя...");
                prepareForNewUser();
                Log.writeLog("Проверка guid; " + "Подготовка локальной БД для нового пользователя - " + "Готово.");
            }
            Log.writeLog("Проверка guid - Готово.");
        } catch (Throwable t) {
            Log.writeError(t);
        }
    }

    public static void prepareForNewUser() throws Throwable {
        JsonObject query = Json.createObjectBuilder()
                .add("func", "ol_2_v1")
                .add("funcParam", Json.createObjectBuilder().add("guid", Auth.customerGuid))
                .build();
        // The returned result is ignored; only an exception signals failure.
        SQL.instance.executeLocal(query);
    }

    private static boolean detectNewUser() throws Throwable {
        JsonObject query = Json.createObjectBuilder()
                .add("func", "ol_1_v1")
                .add("funcParam", Json.createObjectBuilder().add("guid", Auth.customerGuid))
                .build();
        JsonObject result = SQL.instance.executeLocal(query);
        // getBoolean throws if newUser is missing or not a boolean, and checkForNewUser logs that
        // error.
        return result.getBoolean("newUser");
    }
}
