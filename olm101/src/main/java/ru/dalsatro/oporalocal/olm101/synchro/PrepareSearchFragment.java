/*
 * Copies registration ids for the default branch into local storage. The executeCDB query
 * "olm101_6_v1" returns rows, and getRegIdList turns each row's "RegID" from a string into a long.
 * addRegId then passes the flat array to a local query as "r1". addRegId is called even when the
 * list is empty.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class PrepareSearchFragment extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
        JsonArray regIdList = getRegIdList();
        addRegId(regIdList);
    }

    private JsonArray getRegIdList() throws Throwable{

        JsonArray ja = SafeJO.valueOf(OLM101.SQL.executeCDB(
                "olm101_6_v1",
                Json.createObjectBuilder()
                    .add("branchId", OLM101.config.getDefaultBranchId())
        )).getJsonArray("r1");

        JsonArrayBuilder array = Json.createArrayBuilder();

        // Returns the same empty array that the loop would build; the local call still follows.
        if(ja.size() == 0) return array.build();

        for(int i = 0; i < ja.size(); i++){

            SafeJO sjo = SafeJO.valueOf(ja.getJsonObject(i));

            // Each element is a bare number, not an object: [{"RegID":"15"}] becomes [15].
            array.add(
                    sjo.getStringAsLong("RegID")
            );
        }

        return array.build();
    }

    private void addRegId(JsonArray regIdList) throws Throwable{

        OLM101.SQL.executeLocal(
                "olm101_apt_spr_tovar_1_v1",
                Json.createObjectBuilder()
                    .add("r1", regIdList)
        );
    }
}
