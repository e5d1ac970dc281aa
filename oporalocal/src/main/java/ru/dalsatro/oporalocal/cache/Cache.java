/*
 * Wraps a single memcached client in the static field POOL_CLIENT, which init builds from the
 * "cache" section of the config. Every other method uses that client, so init must run after
 * Config.read and before any get or set. When building fails, init only logs the error and leaves
 * the client unset. Expiry arguments are in seconds.
 */
package ru.dalsatro.oporalocal.cache;

import java.io.IOException;

import net.rubyeye.xmemcached.XMemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.log.Log;

public class Cache {
    private static XMemcachedClient POOL_CLIENT;

    public static final int MINUTE = 60;
    /**
     * MINUTE, HOUR and DAY are expiry values in seconds: 60, 3600 and 86400.
     */
    public static final int HOUR = MINUTE * 60;
    public static final int DAY = HOUR * 24;

    public static String host;

    public static void init() {
        try {
            POOL_CLIENT = createPool();
        } catch (Throwable t) {
            Log.writeError(t);
        }
    }

    private static XMemcachedClient createPool() throws Throwable {
        // A configured host "cachehost" becomes "cachehost:11211"; without a host key it is
        // "localhost:11211".
        host = Config.config.getJsonObject("cache").getString("host", "localhost") + ":11211";
        System.out.println("cache " + host);
        XMemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(host));
        // The client uses 5 pooled connections and the binary protocol, and its transcoder accepts
        // values up to 5 * 1024 * 1024 = 5242880 bytes.
        builder.setConnectionPoolSize(5);
        builder.setCommandFactory(new BinaryCommandFactory());
        builder.setTranscoder(new SerializingTranscoder(5 * 1024 * 1024));
        return (XMemcachedClient) builder.build();
    }

    public static void stop() {
        try {
            POOL_CLIENT.shutdown();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The call does not wait for the server to confirm, so failures on the server side are not
     * reported back here.
     */
    public static void setWithNoReply(String key, int exp, Object value) throws Throwable {
        POOL_CLIENT.setWithNoReply(key, exp, value);
    }

    public static <T> T getAndTouch(String key, int newExp) throws Throwable {
        return POOL_CLIENT.getAndTouch(key, newExp);
    }

    /**
     * Записывает ключ и читает его обратно: "" когда memcached отвечает, иначе текст ошибки.
     */
    public static String test() {
        try {
            // A fresh nanoTime value keeps a stale entry from an earlier test from passing as a
            // successful read.
            String value = String.valueOf(System.nanoTime());
            POOL_CLIENT.set("testConnection", MINUTE, value);
            if (!value.equals(POOL_CLIENT.get("testConnection"))) {
                return "Значение не прочитано из кэша " + host;
            }
            return "";
        } catch (Throwable t) {
            return String.valueOf(t);
        }
    }
}
