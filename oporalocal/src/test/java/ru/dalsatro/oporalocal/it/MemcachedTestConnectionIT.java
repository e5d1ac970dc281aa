/*
 * Tests the /MemcachedTestConnection servlet. It answers status OK for host OporaLocal and for
 * host ProxyDB, forwarding the latter to /ProxyDB/TestConnection. A body without a host gets 400.
 * The second test reconfigures Cache directly instead of through the servlet.
 */
package ru.dalsatro.oporalocal.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import jakarta.json.Json;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.dalsatro.oporalocal.cache.Cache;
import ru.dalsatro.oporalocal.config.Config;

/** Сервлет /MemcachedTestConnection: memcached программы и проверка связи ProxyDB. */
class MemcachedTestConnectionIT {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void oporaLocalAndProxyDb() throws Exception {
        assertEquals("{\"status\":\"OK\"}", TestApp.post("MemcachedTestConnection", "{\"host\":\"OporaLocal\"}", null).body());
        assertEquals("{\"status\":\"OK\"}", TestApp.post("MemcachedTestConnection", "{\"host\":\"ProxyDB\"}", null).body());
        // The last request the cloud stub received must be the connection check.
        assertEquals("/ProxyDB/TestConnection", TestApp.received().get(TestApp.received().size() - 1).getString("path"));
        assertEquals(400, TestApp.post("MemcachedTestConnection", "{}", null).status());
    }

    @Test
    void unreachableMemcachedGivesItsError() {
        // memcached слушает только 127.0.0.1
        Config.config = Json.createObjectBuilder().add("cache", Json.createObjectBuilder().add("host", "127.0.0.2")).build();
        Cache.init();
        // Cache.test returns an empty string on success, so non-empty text means the failure was
        // reported.
        assertNotEquals("", Cache.test());
    }
}
