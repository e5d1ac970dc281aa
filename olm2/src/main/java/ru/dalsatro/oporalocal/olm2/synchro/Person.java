/*
 * Fetches person rows for the configured customer with olm2_person_2_v1. A non-empty "r1" response
 * is passed whole to olm2_person_3_v1, and the number of fetched rows is returned.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.olm2.OLM2;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Person extends SynchroBase {

    public Person() {
        super("person");
    }

    @Override
    protected int doWork() throws Throwable {
        // Runs before getParam() reads updCount.
        getUpdCount();
        JsonObject data = getData("olm2_person_2_v1", getParam());
        var sjo = SafeJO.valueOf(data);
        int dataSize = sjo.getJsonArraySize("r1");
        if (dataSize > 0) {
            setData("olm2_person_3_v1", data);
        }
        return dataSize;
    }

    /**
     * Parameters are updCount and the configured customer id.
     */
    private JsonObjectBuilder getParam() {
        return Json.createObjectBuilder()
                .add("upd_count", updCount)
                .add("customer_id", OLM2.config.getCustomerId());
    }
}
