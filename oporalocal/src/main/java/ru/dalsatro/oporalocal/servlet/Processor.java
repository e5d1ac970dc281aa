/*
 * Runs commands for an authenticated user. The token on the request is resolved to a user JSON,
 * and if none is found the request gets 401 before the command is read. The command then routes to
 * logging, plugin execution or reset, local, cloud or remote database queries, or PDF creation.
 * Local and cloud queries get the resolved user attached before they are run.
 */
package ru.dalsatro.oporalocal.servlet;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import ru.dalsatro.oporalocal.auth.Auth;
import ru.dalsatro.oporalocal.loader.LoaderPlugin;
import ru.dalsatro.oporalocal.log.Log;
import ru.dalsatro.oporalocal.processor.ProcessorCDB;
import ru.dalsatro.oporalocal.processor.ProcessorFOP;
import ru.dalsatro.oporalocal.processor.ProcessorLDB;
import ru.dalsatro.oporalocal.processor.ProcessorPlugin;
import ru.dalsatro.oporalocal.processor.ProcessorRDB;
import ru.dalsatro.oporalocal.util.Util;

@WebServlet(name = "Processor", value = "/Processor")
public class Processor extends BaseServlet {

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response, JsonObject json) throws Throwable {

        JsonObject user = Auth.getUserByToken(request);
        if (user == null) {
            Util.sendError(response, 401, "Пользователь не авторизован.");
            return;
        }

        String command = json.getString("command", "");
        if (command.isEmpty()) {
            Util.sendError(response, 400, "command = null");
            return;
        }

        // Unlike Login, command matching is case-sensitive, so "LogWrite" falls to the default
        // 400.
        switch (command) {
            // logWrite and resetBackendPlugin send nothing to the response from here.
            case "logWrite":
                Log.writeLog(json.getString("msg"));
                break;
            case "executeBackendPlugin":
                ProcessorPlugin.execute(response, user, json.getJsonObject("plugin"));
                break;
            case "resetBackendPlugin": // вызов сброса плагина
                LoaderPlugin.resetPlugin(json.getString("pluginName"));
                break;
            case "queryLDB":
                // Adding "user" to the copied query replaces any "user" the client supplied with
                // the one resolved from the token.
                JsonObject query = Json.createObjectBuilder(json.getJsonObject("query")).add("user", user).build();
                ProcessorLDB.execute(response, user, query);
                break;
            case "queryCDB":
                query = Json.createObjectBuilder(json.getJsonObject("query")).add("user", user).build();
                ProcessorCDB.execute(response, query);
                break;
            case "queryRDB":
                // Remote queries are passed on exactly as sent, without the user attached.
                ProcessorRDB.execute(response, json.getJsonObject("query"));
                break;
            case "createPDF":
                ProcessorFOP.createPDF(response, json.getJsonObject("param"));
                break;
            default:
                Util.sendError(response, 400, "Неизвестная команда " + command);
                break;
        }
    }
}
