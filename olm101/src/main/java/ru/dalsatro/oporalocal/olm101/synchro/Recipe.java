/*
 * Uploads prescription records in two phases: titles first, then lines. Each phase reads pending
 * rows from a local query and maps them to the server's fields. It sends them through executeCDB
 * with WRITE_ONLY, then runs a parameterless local status query. Neither server response is read.
 * The status query runs only if the upload call returns without throwing.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Recipe extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {

        // If saveTitle throws, saveData does not run in this pass, so lines are never sent ahead
        // of their titles' upload attempt.
        saveTitle();
        saveData();
    }

    private void saveData() throws Throwable {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_recipe_3_v1"));

        // When there are no pending lines, neither the server call nor the status update happens.
        if(localData.getJsonArraySize("r1") > 0){

            saveDataOnSrv(localData.getJsonArray("r1"));

            updateDataStatus();
        }
    }

    private void saveDataOnSrv(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for(int i = 0; i < ja.size(); i++){

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            // Only the two ids are sent for each line; other local columns are ignored.
            jBuild.add("nakl_title_r_id", jo.getLong("nakl_title_r_id"))
                    .add("nakl_data_r_id", jo.getLong("nakl_data_r_id"));

            array.add(jBuild.build());
        }

        OLM101.SQL.executeCDB(
                "olm101_31_v1",
                ISQL.FuncType.WRITE_ONLY,
                Json.createObjectBuilder().add("r1", array.build())
        );
    }

    /**
     * Runs after saveDataOnSrv has returned; it receives no row list.
     */
    private void updateDataStatus() throws Throwable {
        OLM101.SQL.executeLocal("olm101_recipe_4_v1");
    }

    private void saveTitle() throws Throwable {

        SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_recipe_1_v1"));

        // Same guard as saveData: with no pending titles, nothing is sent or marked.
        if(localData.getJsonArraySize("r1") > 0){

            saveTitleOnSrv(localData.getJsonArray("r1"));

            updateTitleStatus();
        }
    }

    private void saveTitleOnSrv(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();

        for(int i = 0; i < ja.size(); i++){

            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            // Read as a Timestamp and sent through the inherited dateFormatWithoutTime, so the
            // time of day is dropped.
            Timestamp tsRecipeDate = jo.getTimestamp("recipe_date");

            JsonObjectBuilder jBuild = Json.createObjectBuilder();

            jBuild.add("nakl_title_r_id", jo.getLong("nakl_title_r_id"))
                    .add("recept_type_id", jo.getLong("recept_type_id"))
                    .add("recipe_date", dateFormatWithoutTime.format(tsRecipeDate))
                    .add("recipe_seria", jo.getString("recipe_seria"))
                    .add("recipe_number", jo.getString("recipe_number"))
                    .add("recipe_patient", jo.getString("recipe_patient"));

            array.add(jBuild.build());
        }

        // Titles go to "olm101_30_v1" and lines to "olm101_31_v1"; both calls are WRITE_ONLY.
        OLM101.SQL.executeCDB(
                "olm101_30_v1",
                ISQL.FuncType.WRITE_ONLY,
                Json.createObjectBuilder().add("r1", array.build())
        );
    }

    private void updateTitleStatus() throws Throwable {
        OLM101.SQL.executeLocal("olm101_recipe_2_v1");
    }
}
