/*
 * Synchronises group discount data from the central database in two requests. getData reads five
 * stored update counters and sends them all in one call, whose response holds the arrays r1, r2
 * and r3. getDataForReg reads its own counter and fetches registration-linked discounts as a
 * separate array. doWork hands each array to its update method only when it is non-empty. The
 * counter fields are overwritten from storage at the start of each request, and
 * updateDiscountForRegID raises updDiscountForRegID while it writes the rows.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class DiscountForGroup extends SynchroBase {

    /**
     * These are the update counters, one per data kind. Each is filled by getUpdCount just before
     * its request and sent as a request parameter.
     */
    long updDiscountInBranch = 0;
    long updDiscountForGroup = 0;
    long updDiscountWeekDay = 0;
    long updDiscountNDS = 0;
    long updCustomerDiscount = 0;
    long updDiscountForRegID = 0;

    @Override
    public void deleteOldData() throws Throwable {
        OLM101.SQL.executeLocal("olm101_discount_8_v1");
    }

    @Override
    protected void doWork() throws Throwable {

        SafeJO jo = getData();

        JsonArray r1 = jo.getJsonArray("r1");
        // Each array is checked on its own, so an empty r1 does not stop r2 or r3 from being
        // processed.
        if (r1.size() > 0) {
            updateDiscountForGroup(r1);
        }
        JsonArray r2 = jo.getJsonArray("r2");
        if (r2.size() > 0) {
            updateDiscountWeekDay(r2);
        }
        JsonArray r3 = jo.getJsonArray("r3");
        if (r3.size() > 0) {
            updateDiscountNDS(r3);
        }

        // The registration discounts come from a second request, made after the first response has
        // been handled.
        JsonArray r4 = getDataForReg();
        if (r4.size() > 0) {
            updateDiscountForRegID(r4);
        }
    }

    private void updateDiscountForGroup(JsonArray ja) throws Throwable {
    }

    private void updateDiscountWeekDay(JsonArray ja) throws Throwable {
    }

    private void updateDiscountNDS(JsonArray ja) throws Throwable {
    }

    private void updateDiscountForRegID(JsonArray ja) throws Throwable {

        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
            long partUpdCount = jo.getStringAsLong("updCount");
            // The largest updCount among the rows wins. With a stored counter of 5 and rows
            // carrying 3 and 8, the value 8 is sent as upd_count.
            if (partUpdCount > updDiscountForRegID) {
                updDiscountForRegID = partUpdCount;
            }
            array.add(Json.createObjectBuilder()
                    .add("customer_discount_id", jo.getStringAsLong("CustomerDiscountID"))
                    .add("reg_id", jo.getStringAsLong("RegID"))
                    .add("yes_no_apply", jo.getStringAsBoolean("YesNoApply"))
                    .add("disable", jo.getStringAsBoolean("Disable"))
                    .build());
        }
        OLM101.SQL.executeLocal("olm101_discount_12_v1",    Json.createObjectBuilder()
                .add("r1", array)
                .add("upd_count", updDiscountForRegID));

    }

    private SafeJO getData() throws Throwable {

        updDiscountInBranch = getUpdCount("DiscountForGroup_DiscountInBranch");
        updDiscountForGroup = getUpdCount("DiscountForGroup");
        updDiscountWeekDay = getUpdCount("DiscountWeekDay");
        updDiscountNDS = getUpdCount("DiscountNDS");
        updCustomerDiscount = getUpdCount("DiscountForGroup_CustomerDiscount");

        // список скидок
        SafeJO jo = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_27_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("updDiscountInBranch", updDiscountInBranch)
                .add("updDiscountForGroup", updDiscountForGroup)
                .add("updDiscountWeekDay", updDiscountWeekDay)
                .add("updDiscountNDS", updDiscountNDS)
                .add("updCustomerDiscount", updCustomerDiscount)
        ));
        // The full response is also written to a file on local disk before it is returned.
        SafeJO.saveToFile("c:\\olm101_27_v1.json", jo.getInstance());
        return jo;
    }

    private JsonArray getDataForReg() throws Throwable {

        updDiscountForRegID = getUpdCount("DiscountForRegID");

        // список скидок
        return SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_28_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("upd_count", updDiscountForRegID)
        )).getJsonArray("r1");
    }
}
