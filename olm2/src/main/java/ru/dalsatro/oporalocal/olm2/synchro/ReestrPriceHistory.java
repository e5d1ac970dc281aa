/*
 * Fetches price history rows for the configured customer and city with olm2_reestr_price_3_v1. A
 * non-empty "r1" response is passed whole to olm2_reestr_price_4_v1, and the row count is
 * returned.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.olm2.OLM2;
import ru.dalsatro.oporalocal.util.SafeJO;

public class ReestrPriceHistory extends SynchroBase {

    public ReestrPriceHistory() {
        super("reestrpricehistory");
    }

    @Override
    protected int doWork() throws Throwable {
        // getParam() runs first as an argument, so updCount is refreshed before the request is
        // sent.
        JsonObject data = getData("olm2_reestr_price_3_v1", getParam());
        var sjo = SafeJO.valueOf(data);
        int dataSize = sjo.getJsonArraySize("r1");
        if (dataSize > 0)
            setData("olm2_reestr_price_4_v1", data);
        return dataSize;
    }

    private JsonObjectBuilder getParam() throws Throwable {
        // Runs before updCount is read, and the customer and city ids are added alongside it.
        getUpdCount();
        return Json.createObjectBuilder()
                .add("customer_id", OLM2.config.getCustomerId())
                .add("city_id", OLM2.config.getCityId())
                .add("upd_count", updCount);
    }
}
