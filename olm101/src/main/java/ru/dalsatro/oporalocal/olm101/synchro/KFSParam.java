/*
 * Gathers the pharmacy branch's settings from the remote databases and hands them on as a map of
 * string values, with true/false flags stored as "1"/"0". doWork finds the parent database node
 * first, because getParentData sends its query to that node. getBranchData and getParentData then
 * fill the same map with different keys, and division data is saved locally. If a query returns no
 * rows, its keys are simply absent from the map that setKFSParam receives. getBranchData also sets
 * the MTO discount flags in Variables, so other code can read them.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import java.util.HashMap;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.olm101.config.Variables;
import ru.dalsatro.oporalocal.util.SafeJO;

public class KFSParam extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {

        // Must run before getParentData, which needs this node name to route its query.
        String parentNode = getParentNode();

        HashMap<String, String> KFSParams = new HashMap<>();

        // Both calls write into the one map. Their key sets do not overlap, so the order of these
        // two calls does not change the result.
        getBranchData(KFSParams);
        getParentData(parentNode, KFSParams);

        // сохраняем данные по отделениям
        JsonArray jaDivision = getDivisionData(Param.getDivision());
        saveDivision(jaDivision);

        setKFSParam(KFSParams);
    }

    /**
     * The rows are wrapped under a single "data" key in one local call.
     */
    private void saveDivision(JsonArray ja) throws Throwable {
        OLM101.SQL.executeLocal("olm101_kfsparam_2_v1", Json.createObjectBuilder().add("data", ja));
    }

    /**
     * Builds one BRANCHENVD entry per returned row, taking its value from type_usn. This is a
     * different source from the is_envd flag that getBranchData puts into the map.
     */
    private JsonArray getDivisionData(String division) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        SafeJO response = SafeJO.valueOf(
                OLM101.SQL.executeRDB("olm101_kfsparam_5_v1",
                        Json.createObjectBuilder().add("branch_id", division))
        );

        JsonArray ja = response.getJsonArray("r1");
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            array.add(
                    Json.createObjectBuilder()
                            .add("param", "BRANCHENVD")
                            .add("branch_id", jo.getLong("branch_id"))
                            .add("value", jo.getBoolean("type_usn"))
                            .build()
            );
        }

        return array.build();
    }

    /**
     * Asks the remote database for the read-only node of the configured customer and logs it so
     * the routing can be traced.
     */
    private String getParentNode() throws Throwable {
        SafeJO response = SafeJO.valueOf(
                OLM101.SQL.executeRDB("get_parent_customer_node",
                        Json.createObjectBuilder().add("customer_id", OLM101.config.getCustomerId()))
        );

        String node = response.getString("db_node_ro");

        OLM101.writeLog("parent_node: " + node);

        return node;
    }

    /**
     * Only the first returned row is read; any further rows are ignored.
     */
    private void getBranchData(HashMap<String, String> KFSParams) throws Throwable {
        SafeJO response = SafeJO.valueOf(
                OLM101.SQL.executeRDB("olm101_kfsparam_3_v1", Json.createObjectBuilder().add("branch_id", OLM101.config.getDefaultBranchId()))
        );

        JsonArray ja = response.getJsonArray("r1");

        if (ja.size() > 0) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(0));

            KFSParams.put("DiscountPriceOpt", jo.getBoolean("discount_price_opt") ? "1" : "0");
            KFSParams.put("BRANCHENVD", jo.getBoolean("is_envd") ? "1" : "0");
            // Integers become strings through concatenation, so 5 becomes "5".
            KFSParams.put("PPKU_COD", "" + jo.getInt("ppku_code"));

            // Each MTO flag is stored in Variables first and then encoded from that field, so the
            // global value and the map value always agree.
            Variables.MTO_NormalDiscount = jo.getBoolean("mto_normal_discount");
            KFSParams.put("MTO_NormalDiscount", Variables.MTO_NormalDiscount ? "1" : "0");
            Variables.MTO_AutoDiscount = jo.getBoolean("mto_auto_discount");
            KFSParams.put("MTO_AutoDiscount", Variables.MTO_AutoDiscount ? "1" : "0");
            Variables.MTO_DiscountCards = jo.getBoolean("mto_discount_cards");
            KFSParams.put("MTO_DiscountCards", Variables.MTO_DiscountCards ? "1" : "0");
            Variables.MTO_BonusCards = jo.getBoolean("mto_bonus_cards");
            KFSParams.put("MTO_BonusCards", Variables.MTO_BonusCards ? "1" : "0");
            KFSParams.put("MTO_BanApplyBonus", jo.getBoolean("ban_apply_bonus") ? "1" : "0");

            KFSParams.put("clientIdASNA", jo.getString("client_id"));
            KFSParams.put("olekstraServer", jo.getString("olekstra_server"));
            KFSParams.put("olekstraDrugstoreId", jo.getString("olekstra_drugstore_id"));
            KFSParams.put("MTO_PREPAY_COPYCOUNT", "" + jo.getInt("prepay_copy_count"));

            KFSParams.put("expire_srok_g", jo.getBoolean("expire_srok_g") ? "1" : "0");
            KFSParams.put("quick_sync", jo.getBoolean("quick_sync") ? "1" : "0");
            KFSParams.put("made_to_order", jo.getBoolean("made_to_order") ? "1" : "0");
            KFSParams.put("showBlueRlsIcon", jo.getBoolean("is_save_recipe") ? "1" : "0");
            KFSParams.put("showMotivBonusArm", jo.getBoolean("show_motiv_bonus_arm") ? "1" : "0");
            KFSParams.put("work_with_electronic_recipe", jo.getBoolean("work_with_electronic_recipe") ? "1" : "0");
            KFSParams.put("E1RxClientId", jo.getString("E1RxClientId"));
            KFSParams.put("E1RxClientSecret", jo.getString("E1RxClientSecret"));
        }
    }

    /**
     * Runs the same default-branch query as getBranchData, but against the parent node instead of
     * the default database, and again reads only the first row.
     */
    private void getParentData(String parentNode, HashMap<String, String> KFSParams) throws Throwable {
        SafeJO response = SafeJO.valueOf(
                OLM101.SQL.executeRDB(parentNode, "olm101_kfsparam_4_v1", Json.createObjectBuilder().add("branch_id", OLM101.config.getDefaultBranchId()))
        );

        JsonArray ja = response.getJsonArray("r1");

        if (ja.size() > 0) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(0));
            KFSParams.put("workAptekaLoyalty", jo.getBoolean("work_Apteka_Loyalty") ? "1" : "0");
            KFSParams.put("useBuyerINN", jo.getBoolean("use_buyer_inn") ? "1" : "0");

            KFSParams.put("RequestNotePendingCheck", jo.getBoolean("request_note_pending_check") ? "1" : "0");
            KFSParams.put("MarkScanForDelete", jo.getBoolean("mark_scan_for_delete") ? "1" : "0");

            KFSParams.put("subsidized_medicines", jo.getBoolean("subsidized_medicines") ? "1" : "0");

            KFSParams.put("do_not_check_mark", jo.getBoolean("do_not_check_mark") ? "1" : "0");
            KFSParams.put("uds", jo.getBoolean("uds") ? "1" : "0");
            KFSParams.put("allow_skip_recipe", jo.getBoolean("allow_skip_recipe") ? "1" : "0");
        }
    }
}
