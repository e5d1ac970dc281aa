/*
 * Integration tests of the /Login servlet in the application run by TestApp. TestApp posts JSON
 * commands, queries and edits the local database, and records the requests the cloud stub
 * receives. The commands covered are set_default_branch, user_list, login with a right and a wrong
 * password, auth_customer, set_guid and unknown commands. All tests share one database and one
 * stub, so the state one leaves behind is seen by the next.
 */
package ru.dalsatro.oporalocal.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Сервлет /Login: список пользователей, вход, ветка по умолчанию, вход клиента, смена guid. */
class LoginIT {

    /**
     * The guid the stub cloud knows: user_list returns it, and auth_customer and set_guid accept
     * it.
     */
    private static final String GUID = "00000000-0000-0000-0000-000000000001";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void defaultBranchUserListAndLogin() throws Exception {
        TestApp.Answer branch = TestApp.post("Login", "{\"command\":\"set_default_branch\",\"branch_id\":1}", null);
        assertEquals(200, branch.status(), branch.body());
        // The branch is stored as text under the key defaultBranch in the inform table.
        assertEquals("1", TestApp.query("select value from inform where key = 'defaultBranch'"));

        JsonObject list = TestApp.post("Login", "{\"command\":\"user_list\"}", null).json();
        assertEquals(GUID, list.getString("guid"));
        // User 101 is the only enabled user, so it comes first.
        assertEquals(101, list.getJsonArray("users").getJsonObject(0).getInt("userId"));
        assertEquals(1, list.getJsonArray("users").size(), "отключенный пользователь не в списке");

        // Login wraps a cloud function call: func op_login_2_v1 with the user and password in
        // funcParam, where %s takes the password.
        String login = "{\"command\":\"login\",\"request\":{\"func\":\"op_login_2_v1\",\"funcParam\":{\"user\":101,\"password\":\"%s\"}}}";
        JsonObject user = TestApp.post("Login", String.format(login, "1234"), null).json();
        assertEquals(101, user.getInt("userId"));
        assertEquals(1, user.getInt("customerId"));
        assertEquals("ООО «Аптека»", user.getString("customerName"));
        assertEquals(2, user.getJsonArray("userGroup").size());
        assertTrue(!user.getString("authToken").isEmpty());

        TestApp.Answer wrong = TestApp.post("Login", String.format(login, "12345"), null);
        // A wrong password answers 401 with a plain-text message, not JSON.
        assertEquals(401, wrong.status());
        assertEquals("Неверный пользователь или пароль.", wrong.body());

        // без входа другая локальная функция не выполняется
        TestApp.Answer other = TestApp.post("Login", "{\"command\":\"login\",\"request\":{\"func\":\"set_config\","
                + "\"funcParam\":{\"key\":\"defaultBranch\",\"value\":\"7\"}}}", null);
        // Status 400 and defaultBranch still "1" show that set_config was refused before it ran.
        assertEquals(400, other.status());
        assertEquals("1", TestApp.query("select value from inform where key = 'defaultBranch'"));
    }

    @Test
    void authCustomer() throws Exception {
        String auth = "{\"command\":\"auth_customer\",\"guid\":\"%s\",\"password\":\"stub-password\"}";
        // A guid that is not well-formed gets 401.
        assertEquals(401, TestApp.post("Login", String.format(auth, "not-a-guid"), null).status());

        JsonObject customer = TestApp.post("Login", String.format(auth, GUID), null).json();
        assertEquals(1, customer.getInt("customerId"));
        assertEquals("7700000001", customer.getString("inn"));
        assertEquals("770001001", customer.getString("kpp"));
        assertEquals("Общество с ограниченной ответственностью «Аптека»", customer.getString("customerU"));
    }

    @Test
    void setGuidSavesConfigAndPreparesDatabase() throws Exception {
        // The guid is changed first, so the equality at the end proves that set_guid wrote it.
        TestApp.execute("update inform set value = 'another-guid' where key = 'guid'");
        // без guid и пароля клиента ни конфиг, ни база не меняются
        assertEquals(401, TestApp.post("Login", "{\"command\":\"set_guid\"}", null).status());
        assertEquals("another-guid", TestApp.query("select value from inform where key = 'guid'"));

        TestApp.Answer answer = TestApp.post("Login", "{\"command\":\"set_guid\",\"guid\":\"" + GUID
                + "\",\"password\":\"stub-password\"}", null);
        assertEquals("{\"successfully\":true}", answer.body());
        // The new guid is also saved into config.json under TestApp.ROOT.
        assertTrue(Files.readString(TestApp.ROOT.resolve("config.json")).contains(GUID));
        assertEquals(GUID, TestApp.query("select value from inform where key = 'guid'"));
        TestApp.login(); // пользователи снова синхронизированы для других тестов
    }

    @Test
    void badCommandsAndErrors() throws Exception {
        TestApp.Answer bad = TestApp.post("Login", "{\"command\":\"no_such\"}", null);
        assertEquals(400, bad.status());
        assertEquals("bad command", bad.body());
        // исключение обработчика отвечает 500 (BaseServlet) и уходит в облако (WriteError) с узлом nodeRW
        assertEquals(500, TestApp.post("Login", "{\"command\":\"set_default_branch\"}", null).status());
        JsonObject error = null;
        // The error reaches the cloud asynchronously, so received requests are polled up to 100
        // times at 100 ms intervals, about ten seconds.
        for (int i = 0; i < 100 && error == null; i++, Thread.sleep(100)) {
            error = TestApp.received().stream().filter(r -> r.getString("path").equals("/ProxyDB/WriteError"))
                    .map(r -> r.getJsonObject("body")).filter(b -> b.getString("error").startsWith("java.lang.NullPointerException"))
                    .findFirst().orElse(null);
        }
        assertEquals("db-node-1-1", error.getString("node"));
        assertEquals(26, error.getInt("app_id"));
    }
}
