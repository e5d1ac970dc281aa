/*
 * Handles the login endpoint by dispatching on a case-insensitive "command" to five actions: list
 * local users, check a user's credentials, pick the default branch, authenticate a customer by
 * guid and password, or save those credentials to config and reload data. All actions read or
 * write static fields on Auth and Config, so they share state across requests. set_guid compares
 * against the guid and password that auth_customer leaves in Auth after a successful check, so
 * auth_customer must run first. set_guid stops synchronization, rewrites config.json, reloads
 * config, runs the OLM2 plugin for the branch, resets it and restarts synchronization.
 */
package ru.dalsatro.oporalocal.servlet;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.cache.Cache;
import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.loader.LoaderPlugin;
import ru.dalsatro.oporalocal.processor.ProcessorPlugin;
import ru.dalsatro.oporalocal.sql.SQL;
import ru.dalsatro.oporalocal.synchro.Synchro;
import ru.dalsatro.oporalocal.util.SafeJO;
import ru.dalsatro.oporalocal.util.Util;

@WebServlet(name = "Login", value = "/Login")
public class Login extends BaseServlet {

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response, JsonObject query) throws Throwable {
        // A missing "command" defaults to the empty string, so it gets the same 400 as an empty
        // one.
        String command = query.getString("command", "");
        if (command.isEmpty()) {
            Util.sendError(response, 400, "command = null");
            return;
        }

        if (command.equalsIgnoreCase("user_list")) {
            getUserList(response);
        } else if (command.equalsIgnoreCase("login")) {
            doLogin(response, query);
        } else if (command.equalsIgnoreCase("set_default_branch")) {
            // branch_id must be present as a JSON number, and its long value is passed on.
            setDefaultBranch(response, query.getJsonNumber("branch_id").longValue());
        } else if (command.equalsIgnoreCase("auth_customer")) {
            doAuthCustomer(response, query);
        } else if (command.equalsIgnoreCase("set_guid")) {
            setGuid(response, query);
        } else {
            Util.sendError(response, 400, "bad command");
        }
    }

    /**
     * Saves the customer credentials to config.json and reloads all cloud data. It succeeds only
     * when the request repeats the guid and password that Auth currently holds.
     */
    private void setGuid(HttpServletResponse response, JsonObject query) throws Throwable {
        // сохранить guid и перезалить данные может только тот, кто знает guid и пароль клиента
        SafeJO sjo = SafeJO.valueOf(query);
        if (!sjo.getString("guid").equals(Auth.customerGuid) || !sjo.getString("password").equals(Auth.customerPassword)) {
            Util.sendError(response, 401, "Неверный пользователь или пароль.");
            return;
        }

        // The builder starts as a copy of the current Config.config, so every other setting is
        // kept and only the "auth" entry is replaced or added.
        JsonObjectBuilder job = Json.createObjectBuilder(Config.config);

        job.add("auth", Json.createObjectBuilder()
                .add("guid", Auth.customerGuid)
                .add("password", Auth.customerPassword)
        );

        SafeJO.saveToFile(Util.ROOT_DIR + "/config.json", job.build());

        // Config reload, new-user check and the plugin run all happen while synchronization is
        // off, and it is switched back on only after the plugin has been reset.
        Synchro.prepareForNewUser(); // эта команда отключает синхронизацию
        Config.readFromDB();
        Synchro.checkForNewUser();

        JsonObject plugin = Json.createObjectBuilder()
                .add("name", "OLM2")
                .add("sync_type", "branch")
                .build();
        // The plugin gets a null response and an empty user, so nothing it produces is sent back;
        // the client only receives the success flag at the end.
        ProcessorPlugin.execute(null, JsonObject.EMPTY_JSON_OBJECT, plugin); // заливаем данные с облака из полных выгрузок
        LoaderPlugin.resetPlugin("OLM2"); // очищаем данные плагина для повторного использования

        Synchro.start(); // включаем синхронизацию

        Util.sendData(response, Json.createObjectBuilder().add("successfully", true).build());
    }

    /**
     * Swaps the requested guid and password into Auth and checks them with authCustomer. On
     * success they stay in Auth and the customer's id, INN, name and KPP are returned.
     */
    private void doAuthCustomer(HttpServletResponse response, JsonObject query) throws Throwable {
        SafeJO sjo = SafeJO.valueOf(query);
        // The previous values are kept so they can be restored if authCustomer throws.
        String guid = Auth.customerGuid;
        String password = Auth.customerPassword;
        Auth.customerGuid = sjo.getString("guid");
        Auth.customerPassword = sjo.getString("password");

        try {
            Auth.authCustomer();
        } catch (Throwable t) {
            // отклоненные guid и пароль не остаются у клиента
            Auth.customerGuid = guid;
            Auth.customerPassword = password;
            // Any Throwable from authCustomer is answered as 401, whatever its cause.
            Util.sendError(response, 401, "Неверный пользователь или пароль.");
            return;
        }

        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("customerId", Auth.customerId);
        job.add("inn", Config.inn);
        job.add("customerU", Config.customerU);
        job.add("kpp", Config.kpp);

        Util.sendData(response, job.build());
    }

    /**
     * Returns the result of the local op_login_1_v1 function, run with empty parameters, plus the
     * customer guid held in Auth.
     */
    private void getUserList(HttpServletResponse response) throws Throwable {
        JsonObject list = SQL.instance.executeLocal("op_login_1_v1");

        JsonObjectBuilder job = Util.jsonObjectToBuilder(list);
        job.add("guid", Auth.customerGuid);

        Util.sendData(response, job.build());
    }

    /**
     * Stores the branch both in the local "defaultBranch" config row, written as a string, and in
     * Config. It then marks the base as chosen and runs the OLM2 user-level plugin.
     */
    private void setDefaultBranch(HttpServletResponse response, long branch_id) throws Throwable {
        JsonObject result = SQL.instance.executeLocal("set_config"
                , Json.createObjectBuilder()
                        .add("key", "defaultBranch")
                        .add("value", String.valueOf(branch_id))
        );

        // Config keeps the branch as an int, so the id is narrowed with intValue, which keeps only
        // the low 32 bits.
        Config.setDefaultBranchId(Long.valueOf(branch_id).intValue());

        SQL.instance.executeLocal("op_login_3_v1"); // сохранить в inform как параметр, что база выбрана

        JsonObject plugin = Json.createObjectBuilder() // проверяем все дополнительные данные, нужные для запуска и работы МП
                .add("name", "OLM2")
                .add("sync_type", "user")
                .build();
        ProcessorPlugin.execute(null, JsonObject.EMPTY_JSON_OBJECT, plugin);
        LoaderPlugin.resetPlugin("OLM2");

        // The reply is the set_config result; the plugin's output is not returned.
        Util.sendData(response, result);
    }

    /**
     * Runs the client-supplied op_login_2_v1 query and treats a null result as bad credentials. On
     * success it records the user in Auth and caches the user JSON under its authToken.
     */
    private void doLogin(HttpServletResponse response, JsonObject query) throws Throwable {
        JsonObject request = query.getJsonObject("request");
        // без входа выполняется только функция входа, а не любая названная клиентом
        if (!request.getString("func", "").equals("op_login_2_v1")) {
            Util.sendError(response, 400, "bad func");
            return;
        }
        JsonObject user = SQL.instance.executeLocal(request);

        if (user == null) {
            Util.sendError(response, 401, "Неверный пользователь или пароль.");
            return;
        }

        Auth.userName = user.getString("userName");
        // The user id and password are taken from the request's funcParam, not from the result, so
        // funcParam must hold a numeric "user" and a string "password".
        Auth.userId = request.getJsonObject("funcParam").getJsonNumber("user").longValue();
        Auth.userPassword = request.getJsonObject("funcParam").getString("password");
        // Entries expire after Cache.DAY and the call does not wait for the cache to confirm.
        Cache.setWithNoReply(user.getString("authToken"), Cache.DAY, user.toString());

        // The reply is the whole user result extended with customer, city and host data.
        JsonObjectBuilder job = Util.jsonObjectToBuilder(user);
        job.add("customerId", Auth.customerId);
        job.add("customerName", Auth.customerName);
        job.add("customerParentId", Auth.customerParentId);

        job.add("cityId", Config.cityId);

        job.add("compName", Util.HOST_NAME);
        job.add("userGroup", user.getJsonArray("userGroup"));

        Util.sendData(response, job.build());
    }
}
