/*
 * Incrementally syncs four therapeutic-chain directories from the remote database into the local
 * one: general, individual, drug and MNN, in that fixed order. Each get method first loads that
 * directory's stored update counter into its field and queries the remote database with it and the
 * customer id. The matching update method converts the rows, raises the field to the highest
 * upd_count, and writes rows and counter locally in one call. An exception in any step leaves
 * doWork, so the later directories are skipped until the next run.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class TherapeuticChain extends SynchroBase {

    /**
     * One counter per directory. The zero initial values are overwritten by each get method before
     * use.
     */
    private long updTherChainGeneral = 0;
    private long updTherChainIndividual = 0;
    private long updTherChainDrug = 0;
    private long updTherChainMNN = 0;

    @Override
    protected void doWork() throws Throwable{
        updateTherChainGeneral(getTherChainGeneral());
        updateTherChainIndividual(getTherChainIndividual());
        updateTherChainDrug(getTherChainDrug());
        updateTherChainMNN(getTherChainMNN());
    }

    //обновление МНН справочника
    private void updateTherChainMNN(JsonArray ja) throws Throwable{
        // An empty reply prints a zero count and returns without a local write, leaving the stored
        // counter unchanged.
        if(ja.size() == 0){
            System.out.println("updateTherChainMNN Получено строк: 0;");
            return;
        }

        // The shared counters are reused per directory, so cnt_receive holds only this batch's
        // size.
        resetCounter();
        cnt_receive = ja.size();

        JsonArrayBuilder array = Json.createArrayBuilder();
        for(int i=0; i< cnt_receive; i++){
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            // Ids are read as doubles and sent twice, raw under rbd_ names and truncated to long.
            // For example, 12.0 becomes 12 and 12.7 also becomes 12.
            double therChainId = jo.getDouble("ther_chain_id");
            double therChainMnnId = jo.getDouble("ther_chain_mnn_id");
            // Tracks the batch maximum. For example, stored 40 with rows 41 and 45 stores 45.
            long updCount = jo.getLong("upd_count");
            if(updCount > updTherChainMNN){
                updTherChainMNN = updCount;
            }
            array.add(Json.createObjectBuilder()
                    .add("rbd_ther_chain_id", therChainId)
                    .add("rbd_ther_chain_mnn_id", therChainMnnId)
                    .add("ther_chain_id", Double.valueOf(therChainId).longValue())
                    .add("ther_chain_mnn_id", Double.valueOf(therChainMnnId).longValue())
                    .add("mnn_id", jo.getLong("mnn_id"))
                    .add("date_modify", jo.getString("date_modify"))
                    .add("user_name", jo.getString("user_name"))
                    .add("disable", jo.getBoolean("disable"))
                    .build());
        }

        // Rows and counter are written in one local call, paired with the remote query of the same
        // name.
        OLM101.SQL.executeLocal("olm101_ther_chain_4_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count", updTherChainMNN));
        System.out.println("updateTherChainMNN Получено строк: " + cnt_receive);
    }

    /**
     * Loads the counter here, so this call must come before updateTherChainMNN, which compares
     * against it.
     */
    private JsonArray getTherChainMNN() throws Throwable{
        updTherChainMNN = getUpdCount("updTherChainMNN");
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_ther_chain_4_v1",
                Json.createObjectBuilder()
                        .add("upd_count", updTherChainMNN)
                        .add("customer_id", OLM101.config.getCustomerId())))
                .getJsonArray("r1");
    }

    //обновление препаратов справочника
    private void updateTherChainDrug(JsonArray ja) throws Throwable{
        // Same empty-batch rule as the MNN directory: no write, and the counter is unchanged.
        if(ja.size() == 0){
            System.out.println("updateTherChainDrug Получено строк: 0;");
            return;
        }

        resetCounter();
        cnt_receive = ja.size();
        JsonArrayBuilder array = Json.createArrayBuilder();
        for(int i=0; i< cnt_receive; i++){
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            // Both ids keep the raw double and the truncated long form, as in the MNN rows.
            double therChainId = jo.getDouble("ther_chain_id");
            double therChainDrugId = jo.getDouble("ther_chain_drug_id");
            long updCount = jo.getLong("upd_count");
            if(updCount > updTherChainDrug){
                updTherChainDrug = updCount;
            }
            array.add(Json.createObjectBuilder()
                            .add("rbd_ther_chain_id", therChainId)
                            .add("rbd_ther_chain_drug_id", therChainDrugId)
                            .add("ther_chain_id", Double.valueOf(therChainId).longValue())
                            .add("ther_chain_drug_id", Double.valueOf(therChainDrugId).longValue())
                            .add("drug_id", jo.getLong("drug_id"))
                            .add("date_modify", jo.getString("date_modify"))
                            .add("user_name", jo.getString("user_name"))
                            .add("disable", jo.getBoolean("disable"))
                            .build());
        }
        // Stores drug links and the new drug counter in one call.
        OLM101.SQL.executeLocal("olm101_ther_chain_3_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count", updTherChainDrug));
        System.out.println("updateTherChainDrug Получено строк: " + cnt_receive);
    }

    private JsonArray getTherChainDrug() throws Throwable{
        // Drug rows newer than the stored updTherChainDrug are requested.
        updTherChainDrug = getUpdCount("updTherChainDrug");
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_ther_chain_3_v1",
                Json.createObjectBuilder()
                        .add("upd_count", updTherChainDrug)
                        .add("customer_id", OLM101.config.getCustomerId())))
                .getJsonArray("r1");
    }

    //обновление частных справочников
    private void updateTherChainIndividual(JsonArray ja) throws Throwable{
        // With no individual rows, nothing is written locally.
        if(ja.size() == 0){
            System.out.println("updateTherChainIndividual Получено строк: 0;");
            return;
        }

        resetCounter();
        cnt_receive = ja.size();
        JsonArrayBuilder array = Json.createArrayBuilder();
        for(int i=0; i< cnt_receive; i++){
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            double therChainId = jo.getDouble("ther_chain_id");
            // parent_id is sent only in truncated long form. Unlike ther_chain_id, it has no rbd_
            // copy.
            double parentId = jo.getDouble("parent_id");
            long updCount = jo.getLong("upd_count");
            if(updCount > updTherChainIndividual){
                updTherChainIndividual = updCount;
            }
            array.add(Json.createObjectBuilder()
                    .add("rbd_ther_chain_id", therChainId)
                    .add("ther_chain_id", Double.valueOf(therChainId).longValue())
                    .add("parent_id", Double.valueOf(parentId).longValue())
                    .add("name", jo.getString("name"))
                    .add("date_modify", jo.getString("date_modify"))
                    .add("user_name", jo.getString("user_name"))
                    .add("disable", jo.getBoolean("disable"))
                    .add("visible", jo.getBoolean("visible"))
                    .build());
        }
        // Individual entries carry visible as well as disable.
        OLM101.SQL.executeLocal("olm101_ther_chain_2_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count", updTherChainIndividual));
        System.out.println("updateTherChainIndividual Получено строк: " + cnt_receive);
    }

    //получение частных справочников
    private JsonArray getTherChainIndividual() throws Throwable{
        // Loads the individual counter just before the remote request that depends on it.
        updTherChainIndividual = getUpdCount("updTherChainIndividual");
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_ther_chain_2_v1",
                Json.createObjectBuilder()
                        .add("upd_count", updTherChainIndividual)
                        .add("customer_id", OLM101.config.getCustomerId())))
                .getJsonArray("r1");
    }


    //обновление действующего справочника
    private void updateTherChainGeneral(JsonArray ja) throws Throwable{
        // First directory in doWork; an empty reply still lets the others run.
        if(ja.size() == 0){
            System.out.println("updateTherChainGeneral Получено строк: 0;");
            return;
        }

        resetCounter();
        cnt_receive = ja.size();

        JsonArrayBuilder array = Json.createArrayBuilder();
        for(int i=0; i<cnt_receive; i++){
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            double therChainId = jo.getDouble("ther_chain_id");
            // parent_id is truncated the same way as in individual entries.
            double parentId = jo.getDouble("parent_id");
            long updCount = jo.getLong("upd_count");
            if(updCount > updTherChainGeneral){
                updTherChainGeneral = updCount;
            }
            array.add(Json.createObjectBuilder()
                    .add("rbd_ther_chain_id", therChainId)
                    .add("ther_chain_id", Double.valueOf(therChainId).longValue())
                    .add("parent_id", Double.valueOf(parentId).longValue())
                    .add("name", jo.getString("name"))
                    .add("date_modify", jo.getString("date_modify"))
                    .add("user_name", jo.getString("user_name"))
                    .add("disable", jo.getBoolean("disable"))
                    .add("visible", jo.getBoolean("visible"))
                    .build());
        }

        // Writes the general directory and its counter together.
        OLM101.SQL.executeLocal("olm101_ther_chain_1_v1",
                Json.createObjectBuilder()
                        .add("r1", array)
                        .add("upd_count", updTherChainGeneral));
        System.out.println("updateTherChainGeneral Получено строк: " + cnt_receive);
    }

    private JsonArray getTherChainGeneral() throws Throwable{
        // Loads updTherChainGeneral before the remote request, which returns only rows above it.
        updTherChainGeneral = getUpdCount("updTherChainGeneral");
        return SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_ther_chain_1_v1",
                Json.createObjectBuilder()
                        .add("upd_count", updTherChainGeneral)
                        .add("customer_id", OLM101.config.getCustomerId())))
                .getJsonArray("r1");
    }
}
