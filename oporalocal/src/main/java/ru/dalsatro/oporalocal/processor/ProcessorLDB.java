/*
 * Runs a stored function in the local PostgreSQL database. The function func_ plus the given name
 * is called with funcParam as a single jsonb argument, and the first column of the first row is
 * parsed back as a JSON object. execute first adds the caller's userId into funcParam, so the
 * function always learns who is asking.
 */
package ru.dalsatro.oporalocal.processor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletResponse;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

import org.postgresql.util.PGobject;

import ru.dalsatro.oporalocal.jdbc.JDBC;
import ru.dalsatro.oporalocal.util.Util;

/**
 * обработчик запросов к локальной базе данных
 *
 */
public class ProcessorLDB {

    /**
     * user must carry a numeric userId, which overwrites any userId the client put into funcParam.
     * A missing funcParam becomes an empty object.
     */
    public static void execute(HttpServletResponse response, JsonObject user, JsonObject query) throws Throwable {
        JsonObject funcParam = query.getJsonObject("funcParam");
        query = Json.createObjectBuilder(query)
                .add("funcParam",
                        Json.createObjectBuilder(funcParam == null ? JsonObject.EMPTY_JSON_OBJECT : funcParam)
                                .add("userId", user.getJsonNumber("userId").longValue()))
                .build();
        JsonObject result = executeFunc(query);
        Util.sendData(response, result);
    }

    public static JsonObject executeFunc(JsonObject query) throws Throwable {
        String func = query.getString("func");
        JsonObject funcParam = query.getJsonObject("funcParam");

        // the function name is concatenated into SQL, so only identifier characters are allowed
        if (!func.matches("\\w+")) {
            throw new Exception("Invalid function name: " + func);
        }

        // The finally block returns the connection to the pool whether the call succeeds, returns
        // null or throws.
        Connection con = JDBC.POOL.borrowObject();
        try {
            try (CallableStatement proc = con.prepareCall("select * from func_" + func + "(?)")) {
                // The timeout is in seconds, as JDBC defines it. It falls back to
                // JDBC.QUERY_TIMEOUT when the query gives no timeout.
                proc.setQueryTimeout(query.getInt("timeout", JDBC.QUERY_TIMEOUT));
                proc.setObject(1, getPGObject(funcParam));
                ResultSet rs = proc.executeQuery();
                // No row, or SQL NULL in the first column, gives a null result rather than an
                // error.
                if (rs.next() && rs.getString(1) != null) {
                    return Json.createReader(new StringReader(rs.getString(1))).readObject();
                } else {
                    return null;
                }
            }
        } finally {
            JDBC.POOL.returnObject(con);
        }
    }

    /**
     * Wraps the JSON text in a jsonb-typed PGobject so the driver passes it to PostgreSQL as
     * jsonb. A null object becomes {}.
     */
    private static PGobject getPGObject(JsonObject json) throws Throwable {
        PGobject result = new PGobject();
        result.setType("jsonb");
        result.setValue(json == null ? JsonObject.EMPTY_JSON_OBJECT.toString() : json.toString());
        return result;
    }
}
