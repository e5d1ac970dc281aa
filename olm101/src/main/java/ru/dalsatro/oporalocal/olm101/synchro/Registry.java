/*
 * Refreshes local product reference rows. A local query yields a "reg_id_list" string, and
 * executeRDB returns the rows for those ids. updateRegistry writes them locally in one call. The
 * nested calls in doWork fix the order, since each step's result is the next step's input.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonValue;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Registry extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {

        updateRegistry(

                getRegData(

                        getRegIdList()
                )
        );
    }

    private void updateRegistry(JsonArray regData) throws Throwable {

        resetCounter();
        cnt_receive = regData.size();

        // With zero rows the local write is skipped, but the count line is still printed with 0.
        if(cnt_receive > 0){

            OLM101.SQL.executeLocal(
                    "olm101_reg_2_v1",
                    Json.createObjectBuilder()
                            .add("r1", regData)
            );
        }

        System.out.println("Справочник товаров. Получено строк: " + cnt_receive);
    }

    private JsonArray getRegData(String regIdList) throws Throwable {

        // An empty id list returns the empty JSON array constant without a remote call.
        if(regIdList.isEmpty()) return JsonValue.EMPTY_JSON_ARRAY;

        SafeJO response = SafeJO.valueOf(
                OLM101.SQL.executeRDB(
                        "olm101_reg_1_v1",
                        Json.createObjectBuilder()
                                .add("reg_id", regIdList)
                )
        );

        return response.getJsonArray("r1");
    }

    private String getRegIdList() throws Throwable {

        SafeJO ids = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_reg_1_v1"));

        // The ids arrive as a single string and are passed on to the server unchanged.
        return ids.getString("reg_id_list");
    }
}
