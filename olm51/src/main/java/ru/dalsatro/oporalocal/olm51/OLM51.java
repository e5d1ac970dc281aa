/*
 * Dispatches a JSON command from the request's "param" object, either reporting the configured
 * default branch or storing a new branch id and passing it to a local SQL call.
 */
package ru.dalsatro.oporalocal.olm51;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.ILog;
import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.OLMBase;
import ru.dalsatro.oporalocal.olmconfig.Config;
import ru.dalsatro.oporalocal.util.SafeJO;

public class OLM51 extends OLMBase {

    private int branchId;
    /**
     * Static, so the SQL handle and config are shared by all instances and replaced on every
     * doWork call.
     */
    public static ISQL SQL;
    public static Config config;

    @Override
    public JsonObject doWork(ISQL sql, ILog log, JsonObject body) throws Throwable {
        SafeJO so = SafeJO.valueOf(body);
        config = new Config(so.getJsonObject("config"));

        SQL = sql;

        // A missing "command" becomes "" and falls to the default case.
        JsonObject param = body.getJsonObject("param");
        String command = param.getString("command", "");
        JsonObject returnJson;

        switch(command) {
            case "getBranchID":
                // Returns the configured default, not the branchId stored by changeBranchID.
                returnJson = Json.createObjectBuilder().add("res", config.getDefaultBranchId()).build();
                break;
            case "changeBranchID":
                // getInt throws if "newValue" is absent or not a number, so nothing is stored or
                // executed then.
                this.branchId = param.getInt("newValue");
                SQL.executeLocal("olm101_balance_10_v1", Json.createObjectBuilder().add("branch_id", this.branchId));
                returnJson = Json.createObjectBuilder().add("res", "success").build();
                break;
            default:
                // Unknown commands still return normally, with a message in "res" instead of an
                // error.
                returnJson = Json.createObjectBuilder().add("res", "Неизвестная команда").build();
                break;
        }

        return returnJson;
    }
}
