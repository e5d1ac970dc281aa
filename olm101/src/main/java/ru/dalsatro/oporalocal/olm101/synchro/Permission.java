/*
 * Pulls user access rights into local storage. doWork fills userIds from the local query
 * "olm101_permission_1_v1" and accessPointIds from the executeRDB query of the same name. It then
 * asks executeRDB "olm101_permission_2_v1" for the matching access levels and writes the returned
 * rows locally with one call. Both fields must be set before getAccessLevel runs, because it reads
 * them instead of taking parameters.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Permission extends SynchroBase {

    /**
     * Value of the "user" key from the local query, kept in a field so that getAccessLevel can
     * send it without a parameter.
     */
    private String userIds;
    private String accessPointIds;

    @Override
    protected void doWork() throws Throwable {

        userIds = getUserIdList();
        accessPointIds = getAccessPointIdList();

        // If either list is empty, no remote request is made and nothing is written locally in
        // this pass.
        if(!userIds.isEmpty() && !accessPointIds.isEmpty())
            updateAccessPointRule(getAccessLevel());
    }


    /**
     * The whole array goes to the local query as "r1" in one call, and cnt_receive is set after
     * resetCounter. The printed number is the count of received rows, not of rows changed locally.
     */
    private void updateAccessPointRule(JsonArray ja) throws Throwable {

        resetCounter();
        cnt_receive = ja.size();

        OLM101.SQL.executeLocal(
                "olm101_permission_2_v1",
                Json.createObjectBuilder().add("r1", ja)
        );

        System.out.println("Права пользователей в АРМ. Получено строк: " + cnt_receive);
    }


    private JsonArray getAccessLevel() throws Throwable {

        // The server filters by the user list, the access point list, the customer id and the
        // default branch id together.
        SafeJO sjo = SafeJO.valueOf(
                OLM101.SQL.executeRDB(
                        "olm101_permission_2_v1",
                        Json.createObjectBuilder()
                                .add("user", userIds)
                                .add("customer_id", OLM101.config.getCustomerId())
                                .add("branch_id", OLM101.config.getDefaultBranchId())
                                .add("access_points", accessPointIds)
                )
        );

        return sjo.getJsonArray("r1");
    }

    private String getUserIdList() throws Throwable {

        SafeJO ids = SafeJO.valueOf(
                OLM101.SQL.executeLocal(
                        "olm101_permission_1_v1"
                )
        );

        return ids.getString("user");
    }

    private String getAccessPointIdList() throws Throwable {

        SafeJO ids = SafeJO.valueOf(OLM101.SQL.executeRDB(
                "olm101_permission_1_v1",
                Json.createObjectBuilder()
        ));

        return ids.getString("access_point");
    }

}
