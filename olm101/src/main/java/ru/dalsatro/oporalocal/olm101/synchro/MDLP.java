/*
 * Fetches the customer's MDLP branch codes from the remote database and writes them to the local
 * database under the same query name. An empty result skips the local write.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class MDLP extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        JsonArray branchCodes = getMDLPBranchCode();

        // An empty result leaves the local data untouched and prints nothing.
        if (branchCodes.size() > 0) {
            updateMDLPBranchCode(branchCodes);
        }
    }

    private void updateMDLPBranchCode(JsonArray ja) throws Throwable {

        // The counter is reset and then set to the batch size, which is the only value printed
        // afterwards.
        resetCounter();
        this.cnt_receive = ja.size();

        OLM101.SQL.executeLocal("olm101_mdlp_1_v1",
                Json.createObjectBuilder().add("r1", ja));

        System.out.println("Права пользователей в АРМ. Получено строк: " + cnt_receive);
    }

    private JsonArray getMDLPBranchCode() throws Throwable {

        SafeJO sjo = SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_mdlp_1_v1",
                Json.createObjectBuilder()
                        .add("customer_id", OLM101.config.getCustomerId())));

        return sjo.getJsonArray("r1");
    }
}
