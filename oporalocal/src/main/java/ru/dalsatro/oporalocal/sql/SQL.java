/*
 * Builds query objects of the form {func, funcType, funcParam} and hands them to the local, cloud
 * or remote processor. Overloads fill in defaults: empty parameters, READ_ONLY funcType, and no
 * funcAgg. Local queries carry no funcType, and remote queries may also carry "node" and
 * "funcAgg". Callers share the one static instance.
 */
package ru.dalsatro.oporalocal.sql;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.processor.ProcessorCDB;
import ru.dalsatro.oporalocal.processor.ProcessorLDB;
import ru.dalsatro.oporalocal.processor.ProcessorRDB;

public class SQL implements ISQL {

    /**
     * A single shared instance used by callers such as Login; the class holds no state of its own.
     */
    public static SQL instance = new SQL();

    /**
     * Takes an already built query object, for example the one doLogin receives from the client,
     * and passes it through unchanged.
     */
    public JsonObject executeLocal(JsonObject query) throws Throwable {
        return ProcessorLDB.executeFunc(query);
    }

    /**
     * For example, executeLocal("op_login_1_v1") sends {"func":"op_login_1_v1","funcParam":{}}.
     */
    public JsonObject executeLocal(String func) throws Throwable {
        return executeLocal(func, JsonObject.EMPTY_JSON_OBJECT);
    }

    public JsonObject executeLocal(String func, JsonObjectBuilder param) throws Throwable {
        return executeLocal(func, param.build());
    }

    public JsonObject executeLocal(String func, JsonObject param) throws Throwable {
        JsonObject query = Json.createObjectBuilder()
                .add("func", func)
                .add("funcParam", param).build();

        return executeLocal(query);
    }

    public JsonObject executeCDB(JsonObject query) throws Throwable {
        return ProcessorCDB.executeFunc(query);
    }

    /**
     * funcType is always READ_ONLY here, and isAuthCustomer selects executeFuncAuthCustomer
     * instead of the normal executeFunc.
     */
    public JsonObject executeCDB(String func, JsonObject param, boolean isAuthCustomer) throws Throwable {
        JsonObject query = Json.createObjectBuilder()
                .add("func", func)
                .add("funcType", ISQL.FuncType.READ_ONLY.toString())
                .add("funcParam", param)
                .build();

        if (isAuthCustomer)
            return ProcessorCDB.executeFuncAuthCustomer(query);
        else
            return executeCDB(query);
    }

    public JsonObject executeCDB(String func, FuncType funcType) throws Throwable {
        return executeCDB(func, funcType, JsonObject.EMPTY_JSON_OBJECT);
    }

    /**
     * With no type or parameters the call defaults to READ_ONLY with an empty funcParam.
     */
    public JsonObject executeCDB(String func) throws Throwable {
        return executeCDB(func, FuncType.READ_ONLY, JsonObject.EMPTY_JSON_OBJECT);
    }

    public JsonObject executeCDB(String func, JsonObjectBuilder param) throws Throwable {
        return executeCDB(func, FuncType.READ_ONLY, param.build());
    }

    public JsonObject executeCDB(String func, FuncType funcType, JsonObjectBuilder param) throws Throwable {
        return executeCDB(func, funcType, param.build());
    }

    /**
     * Every cloud overload except the isAuthCustomer one ends here. For example, ("f", READ_ONLY,
     * {}) sends {"func":"f","funcType":"READ_ONLY","funcParam":{}}, assuming FuncType.toString
     * gives the constant name.
     */
    public JsonObject executeCDB(String func, FuncType funcType, JsonObject param) throws Throwable {
        JsonObject query = Json.createObjectBuilder()
                .add("func", func)
                .add("funcType", funcType.toString())
                .add("funcParam", param).build();

        return executeCDB(query);
    }

    public JsonObject executeRDB(JsonObject query) throws Throwable {
        return ProcessorRDB.executeFunc(query);
    }

    /**
     * This query has no "node" key; the overloads below add one.
     */
    public JsonObject executeRDB(String func, FuncType funcType, JsonObjectBuilder param) throws Throwable {
        JsonObject query = Json.createObjectBuilder()
                .add("func", func)
                .add("funcType", funcType.toString())
                .add("funcParam", param).build();

        return executeRDB(query);
    }

    public JsonObject executeRDB(String func, JsonObjectBuilder param) throws Throwable {
        return executeRDB(func, FuncType.READ_ONLY, param);
    }

    /**
     * Passing "" as funcAgg means the "funcAgg" key is left out of the query.
     */
    public JsonObject executeRDB(String node, String func, JsonObjectBuilder param) throws Throwable {
        return executeRDB(node, func, "", FuncType.READ_ONLY, param);
    }

    public JsonObject executeRDB(String node, String func, FuncType funcType, JsonObjectBuilder param) throws Throwable {
        return executeRDB(node, func, "", funcType, param);
    }

    public JsonObject executeRDB(String node, String func, String funcAgg, FuncType funcType, JsonObjectBuilder param) throws Throwable {
        JsonObjectBuilder query = Json.createObjectBuilder()
                .add("node", node)
                .add("func", func)
                .add("funcType", funcType.toString())
                .add("funcParam", param);

        // A null or empty funcAgg omits the key, so ("n", "f", "", READ_ONLY, p) builds only node,
        // func, funcType and funcParam.
        if (funcAgg != null && !funcAgg.isEmpty())
            query.add("funcAgg", funcAgg);

        return executeRDB(query.build());
    }

}
