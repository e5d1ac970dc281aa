/*
 * Drives the application lifecycle: on startup it reads the configuration, fills the server pool,
 * and starts the log sender, cache and JDBC before it reads database-held configuration, checks
 * for a new user and launches the sync loop. Shutdown stops the sync loop first, then JDBC, the
 * cache and the log sender.
 */
package ru.dalsatro.oporalocal.system;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import ru.dalsatro.oporalocal.cache.Cache;
import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.jdbc.JDBC;
import ru.dalsatro.oporalocal.log.Log;
import ru.dalsatro.oporalocal.synchro.Synchro;
import ru.dalsatro.oporalocal.util.Util;

@WebListener
public class ContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        Config.read();
        initServerPool();
        Log.startSender();
        Cache.init();
        JDBC.init();
        Config.readFromDB();
        Synchro.checkForNewUser();
        Synchro.start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        Synchro.stop();
        JDBC.stop();
        Cache.stop();
        Log.stopSender();
        Log.writeLog("Приложение остановлено.");
    }

    /**
     * Runs after Config.read so that isDebug reflects the loaded settings. Entries are appended,
     * so a second call would duplicate them in the pool.
     */
    private static void initServerPool() {
        if (Config.isDebug()) {
            Util.SERVER_POOL.add("localhost");
        } else {
            Util.SERVER_POOL.add("server1.vendor.example");
            Util.SERVER_POOL.add("server2.vendor.example");
        }
    }
}
