/*
 * Pulls changed discount definitions for the branch and customer from the server and stores them
 * locally. getData loads four stored update counters into fields and sends them through
 * executeCDB. updateData raises each counter to the largest value found in the returned rows. It
 * also converts each row's string fields to typed values under local snake_case keys. All rows and
 * the four counters are then written in one local query. deleteOldData runs a separate local
 * clearing query.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Discount extends SynchroBase {
    /**
     * Each counter starts at 0 and is set from getUpdCount in getData. In updateData it is only
     * ever replaced by a larger row value. All four values are written back together with the
     * rows.
     */
    long updCustomerDiscount = 0L;
    long updDiscountInBranch = 0L;
    long updTypeDiscountData = 0L;
    long updTypeDiscountTitle = 0L;

    @Override
    public void deleteOldData() throws Throwable {
        OLM101.SQL.executeLocal("olm101_discount_2_v1");
    }

    @Override
    protected void doWork() throws Throwable {
        // getData must run first, because it fills the counters that updateData compares against.
        JsonArray ja = getData();

        // An empty reply writes nothing, so the stored counters stay as they were.
        if (ja.size() > 0) updateData(ja);
    }

    private void updateData(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();

        for (int i = 0; i < ja.size(); i++) {
            SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));

            // Every row carries all four counters as strings. Each one is tracked separately, so
            // each field keeps its own maximum.
            long _updCustomerDiscount = jo.getStringAsLong("updCustomerDiscount");
            long _updDiscountInBranch = jo.getStringAsLong("updDiscountInBranch");
            long _updTypeDiscountData = jo.getStringAsLong("updTypeDiscountData");
            long _updTypeDiscountTitle = jo.getStringAsLong("updTypeDiscountTitle");

            // Example: with updCustomerDiscount at 100 and rows carrying 105 and 102, the field
            // ends at 105. The other three counters may take their maximum from different rows.
            if (_updCustomerDiscount > updCustomerDiscount) updCustomerDiscount = _updCustomerDiscount;
            if (_updDiscountInBranch > updDiscountInBranch) updDiscountInBranch = _updDiscountInBranch;
            if (_updTypeDiscountData > updTypeDiscountData) updTypeDiscountData = _updTypeDiscountData;
            if (_updTypeDiscountTitle > updTypeDiscountTitle) updTypeDiscountTitle = _updTypeDiscountTitle;

            // The server sends every value as a string, and the getStringAs calls parse them into
            // numbers and booleans. Only name, hand_discount and comment stay text. Also,
            // count_qnt is taken from countQntForSeveralTovCheck.
            array.add(Json.createObjectBuilder()
                    .add("customer_discount_id", jo.getStringAsLong("customerDiscountId"))
                    .add("name", jo.getString("discountName"))
                    .add("discount", jo.getStringAsDouble("discount"))
                    .add("discount_j", jo.getStringAsDouble("discountJ"))
                    .add("customer_id", jo.getStringAsLong("customerId"))
                    .add("hand_discount", jo.getString("handDiscount"))
                    .add("sum_all_check", jo.getStringAsDouble("sumAllCheck"))
                    .add("sum_one_string", jo.getStringAsDouble("sumOneString"))
                    .add("sum_discount", jo.getStringAsDouble("sumDiscount"))
                    .add("disable", jo.getStringAsBoolean("disable"))
                    .add("comment", jo.getString("comment"))
                    .add("color", jo.getStringAsInt("color"))
                    .add("bonus_discount", jo.getStringAsBoolean("bonusDiscount"))
                    .add("lim_cnt_discount", jo.getStringAsInt("limCntDiscount"))
                    .add("is_reset", jo.getStringAsBoolean("isReset"))
                    .add("type_discount_title_id", jo.getStringAsLong("typeDiscountTitleId"))
                    .add("discount_for_bonus", jo.getStringAsDouble("discountForBonus"))
                    .add("discount_for_bonus_j", jo.getStringAsDouble("discountForBonusJ"))
                    .add("percent_accum_j", jo.getStringAsDouble("percentAccumJ"))
                    .add("is_use_range_cards", jo.getStringAsBoolean("isUseRangeCards"))
                    .add("is_not_apply_prepacking", jo.getStringAsBoolean("isNotApplyPrepacking"))
                    .add("enable_write_off_in_card_create_day", jo.getStringAsBoolean("EnableWriteOffInCardCreateDay"))
                    .add("fixed_margin_percent", jo.getStringAsDouble("fixedMarginPercent"))
                    .add("lim_cnt_discount_m", jo.getStringAsInt("limCntDiscountM"))
                    .add("count_qnt", jo.getStringAsBoolean("countQntForSeveralTovCheck"))
                    .build());
        }

        // The counters go in the same local call as the rows they were taken from.
        OLM101.SQL.executeLocal("olm101_discount_1_v1", Json.createObjectBuilder()
                .add("r1", array)
                .add("updCustomerDiscount", updCustomerDiscount)
                .add("updDiscountInBranch", updDiscountInBranch)
                .add("updTypeDiscountData", updTypeDiscountData)
                .add("updTypeDiscountTitle", updTypeDiscountTitle));
    }

    /**
     * The counters are re-read from storage on every call, so values left from an earlier run of
     * this object do not carry over.
     */
    private JsonArray getData() throws Throwable {
        updCustomerDiscount = getUpdCount("CustomerDiscount");
        updDiscountInBranch = getUpdCount("DiscountInBranch");
        updTypeDiscountData = getUpdCount("TypeDiscountData");
        updTypeDiscountTitle = getUpdCount("TypeDiscountTitle");

        // The reply's r1 array is the row list that doWork checks and updateData converts.
        return SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_23_v1", ISQL.FuncType.READ_WRITE, Json.createObjectBuilder()
                .add("branch_id", OLM101.config.getDefaultBranchId())
                .add("customer_id", OLM101.config.getCustomerId())
                .add("updCustomerDiscount", updCustomerDiscount)
                .add("updDiscountInBranch", updDiscountInBranch)
                .add("updTypeDiscountData", updTypeDiscountData)
                .add("updTypeDiscountTitle", updTypeDiscountTitle))).getJsonArray("r1");
    }
}
