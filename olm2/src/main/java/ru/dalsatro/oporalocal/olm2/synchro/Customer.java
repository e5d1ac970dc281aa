/*
 * Fetches customer rows with olm2_customer_1_v1 using updCount as the only parameter. A non-empty
 * "r1" response is passed whole to olm2_customer_2_v1, and the row count is returned.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.util.SafeJO;

public class Customer extends SynchroBase {

    public Customer() {
        super("customer");
    }

    @Override
    protected int doWork() throws Throwable {
        JsonObject data = getData("olm2_customer_1_v1", getParam());
        var sjo = SafeJO.valueOf(data);
        int dataSize = sjo.getJsonArraySize("r1");
        if (dataSize > 0) {
            setData("olm2_customer_2_v1", data);
        }
        return dataSize;
    }

    private JsonObjectBuilder getParam() throws Throwable {
        // Here getUpdCount() runs inside getParam(), but still before updCount is read.
        getUpdCount();
        return Json.createObjectBuilder().add("upd_count", updCount);
    }
}
