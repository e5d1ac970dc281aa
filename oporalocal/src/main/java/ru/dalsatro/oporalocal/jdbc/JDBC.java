/*
 * Holds one shared Commons Pool of PostgreSQL connections, which JDBCClientFactory creates from
 * the static host, port, user and password. init fills those four values from the config's "jdbc"
 * section, with defaults localhost, 5432, postgres and postgres, and then tunes the pool. stop
 * closes the pool.
 */
package ru.dalsatro.oporalocal.jdbc;

import java.sql.Connection;
import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPool;

import ru.dalsatro.oporalocal.config.Config;

public class JDBC {
    public static final GenericObjectPool<Connection> POOL = new GenericObjectPool<>(new JDBCClientFactory());
    public static final int QUERY_TIMEOUT = 300;

    public static String host;
    public static String port;
    public static String user;
    public static String password;

    public static void stop() {
        POOL.close();
    }

    /**
     * init must run after Config.read, because the factory reads host, port, user and password
     * when it creates each connection.
     */
    public static void init() {
        host = Config.config.getJsonObject("jdbc").getString("host", "localhost");
        port = Config.config.getJsonObject("jdbc").getString("port", "5432");
        user = Config.config.getJsonObject("jdbc").getString("user", "postgres");
        password = Config.config.getJsonObject("jdbc").getString("password", "postgres");
        // The pool keeps 10 idle connections and allows at most 50 in total.
        POOL.setMinIdle(10);
        POOL.setMaxIdle(10);
        POOL.setMaxTotal(50);
        // Idle and borrowed connections are checked with the factory's validateObject, and a
        // connection that fails is dropped.
        POOL.setTestWhileIdle(true);
        POOL.setTestOnBorrow(true);
        // Every 10 minutes an eviction run removes connections idle for more than 30 minutes, and
        // the minimum of 10 idle connections is then refilled.
        POOL.setMinEvictableIdle(Duration.ofMinutes(30));
        POOL.setTimeBetweenEvictionRuns(Duration.ofMinutes(10));
        // In Commons Pool a value of -1 makes each eviction run test every idle connection.
        POOL.setNumTestsPerEvictionRun(-1);
    }
}
