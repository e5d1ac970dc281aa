/*
 * Checks application startup after TestApp.start: the config dump, the cloud sign-in and the guid
 * check are in today's log. The log before the first MarketingType sync line must hold no
 * exception. CloudStub must have received the login request. A Login call with an empty command is
 * rejected.
 */
package ru.dalsatro.oporalocal.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Запуск: ContextListener, вход фоновой синхронизации в облако, ответ сервлета. */
class StartIT {

    @BeforeAll
    static void start() throws Exception {
        // No login happens here, so the log checks see only what startup and earlier classes
        // wrote.
        TestApp.start();
    }

    @Test
    void startsAndSignsIn() throws Exception {
        String log = TestApp.log();
        assertTrue(log.contains("*** config.json ***"), log);
        assertTrue(log.contains("Авторизация - Готово. customerId = 1; nodeRO = db-node-1-2"), log);
        assertTrue(log.contains("Проверка guid - Готово."), log);
        // TestApp.start returns only after a MarketingType line is logged, so indexOf finds it and
        // the substring is the startup part.
        String startup = log.substring(0, log.indexOf("Обновление справочников MarketingType"));
        assertFalse(startup.contains("Exception"), startup);
        assertTrue(TestApp.received().stream().anyMatch(r -> r.getString("path").equals("/Opora/Login")));

        // An empty command string is rejected like a missing one: 400 with "command = null".
        TestApp.Answer answer = TestApp.post("Login", "{\"command\":\"\"}", null);
        assertEquals(400, answer.status());
        assertEquals("command = null", answer.body());
    }
}
