/*
 * Fetches user-to-branch rows for the default branch with olm2_user_in_branch_1_v1. A non-empty
 * "r1" response goes unchanged to olm2_user_in_branch_2_v1, and the row count is returned.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.olm2.OLM2;
import ru.dalsatro.oporalocal.util.SafeJO;

public class CustomerUserInBranch extends SynchroBase {

    public CustomerUserInBranch() {
        super("customeruserinbranch");
    }

    @Override
    protected int doWork() throws Throwable {
        JsonObject data = getData("olm2_user_in_branch_1_v1", getParam());
        var sjo = SafeJO.valueOf(data);
        int dataSize = sjo.getJsonArraySize("r1");
        if (dataSize > 0) {
            setData("olm2_user_in_branch_2_v1", data);
        }
        return dataSize;
    }

    private JsonObjectBuilder getParam() throws Throwable {
        // Runs before updCount is read into the parameters. The default branch id is positive here
        // whenever this runs from the "all" sync.
        getUpdCount();
        return Json.createObjectBuilder()
                .add("upd_count", updCount)
                .add("branch_id", OLM2.config.getDefaultBranchId());
    }
}
