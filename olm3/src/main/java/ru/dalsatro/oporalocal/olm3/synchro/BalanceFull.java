package ru.dalsatro.oporalocal.olm3.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm3.config.Config;
import ru.dalsatro.oporalocal.olm3.sql.SQL;

public class BalanceFull extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        // Data fetched from the central side is written locally unchanged.
        JsonObject data = getData();

        setData(data);
    }

    private JsonObject getData() throws Throwable {
        // Branch id goes in function parameters; the logged-in user's credentials are added by the
        // cloud database call itself.
        var funcParam = Json.createObjectBuilder()
                .add("branchId", Config.getDefaultBranchId())
                .build();

        return SQL.instance.executeCDB("olm3_full_v1", ISQL.FuncType.READ_ONLY, funcParam);
    }

    private void setData(JsonObject data) throws Throwable {
        SQL.instance.executeLocal("olm3_balanceFull_1_v1", data);
    }
}
