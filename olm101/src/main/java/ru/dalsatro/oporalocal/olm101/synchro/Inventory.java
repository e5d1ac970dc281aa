/*
 * Reconciles the set of open inventories between the local and central databases. doWork sends the
 * ids of the locally known inventories to the server. The response lists in r1 the inventories to
 * remove and in r2 full rows to add, and updateInventory passes both to one local procedure.
 * Removal ids travel as a comma-separated string, additions as an array of objects.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.stream.Collectors;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Inventory extends SynchroBase {
    // Основная процедура обработки данных
    @Override
    protected void doWork() throws Throwable {
        // Список открытых из локальной базы
        String inventoryTitleIds = getInventoryTitleIds();

        SafeJO srvData = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_34_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("inventory_title_id", inventoryTitleIds)));

        updateInventory(srvData);
    }

    private void updateInventory(SafeJO srvData) throws Throwable {

        // Формируем список для удаления
        JsonArray r1 = srvData.getJsonArray("r1");

        // Each InventoryTitleID must be a JSON string, as JsonObject.getString requires. For
        // example, rows with ids "10" and "12" give "10,12".
        String joinedIds = r1.stream()
                .map(row -> ((JsonObject) row).getString("InventoryTitleID"))
                .collect(Collectors.joining(","));

        // Какие надо добавить - отдаем целиком
        JsonArray r2 = srvData.getJsonArray("r2");

        JsonArrayBuilder array2 = Json.createArrayBuilder();

        for (int i = 0; i < r2.size(); i++) {
            SafeJO jo = SafeJO.valueOf(r2.getJsonObject(i));

            array2.add(Json.createObjectBuilder()
                    .add("branch_id", jo.getStringAsLong("BranchID"))
                    .add("inventory_title_id", jo.getStringAsLong("InventoryTitleID"))
                    .add("is_partial_inv", jo.getStringAsBoolean("isPartialInv"))
                    .build());
        }

        OLM101.SQL.executeLocal("olm101_inventory_2_v1", Json.createObjectBuilder()
                .add("for_del", joinedIds)
                .add("for_ins", array2.build()));

    }

    // Список открытых из локальной базы
    private String getInventoryTitleIds() throws Throwable {
        SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_inventory_1_v1"));
        // The local procedure returns the ids already joined under "ids", and that string is
        // forwarded to the server unchanged.
        return response.getString("ids");
    }

}
