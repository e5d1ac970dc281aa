package ru.dalsatro.oporalocal.servlet;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import ru.dalsatro.oporalocal.log.Log;
import ru.dalsatro.oporalocal.util.Util;

/**
 * Общая часть сервлетов: принимает POST с JSON (в том числе сжатым gzip) и передает его в
 * processRequest; ошибка пишется в лог и возвращается кодом 500 с ее текстом.
 */
public abstract class BaseServlet extends HttpServlet {

    /**
     * Catches Throwable so that any failure, including a body that readJson cannot parse as a JSON
     * object, is logged and answered with 500 rather than reaching the container.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            processRequest(request, response, Util.readJson(request));
        } catch (Throwable t) {
            Log.writeError(t);
            // Sending the error can fail too, for example when the handler has already written and
            // closed the response; that second failure is only logged.
            try {
                // A Throwable with no message sends the body "null", not an empty body.
                Util.sendError(response, 500, String.valueOf(t.getMessage()));
            } catch (Throwable e) {
                Log.writeError(e);
            }
        }
    }

    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response, JsonObject json) throws Throwable;
}
