/*
 * Syncs customer users for the default branch. Rows come from olm2_customer_user_1_v1. Each row is
 * rebuilt with seven fields and its password replaced by an MD5 hex digest, and the rebuilt "r1"
 * array goes to olm2_customer_user_2_v1. The returned count is the size of the received array.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import ru.dalsatro.oporalocal.olm2.OLM2;
import ru.dalsatro.oporalocal.util.SafeJO;

public class CustomerUser extends SynchroBase {

    public CustomerUser() {
        super("customeruser");
    }

    @Override
    protected int doWork() throws Throwable {
        JsonObject data = getData("olm2_customer_user_1_v1", getParam());
        var sjo = SafeJO.valueOf(data);
        int dataSize = sjo.getJsonArraySize("r1");
        if (dataSize > 0) {
            // Only the rebuilt "r1" array is sent on. Any other keys in the response are not
            // forwarded.
            var transformedData = transformData(sjo.getJsonArray("r1"));
            setData("olm2_customer_user_2_v1", transformedData);
        }
        return dataSize;
    }

    /**
     * Builds a new {"r1": [...]} object with one entry per input row, in input order. Each entry
     * carries customeruserid, inn, keybonusplus, username, the hashed pass, disable and upd_count.
     */
    private JsonObject transformData(JsonArray ja) throws Throwable {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int i = 0; i < ja.size(); i++) {
            var jo = SafeJO.valueOf(ja.getJsonObject(i));
            array.add(
                    Json.createObjectBuilder()
                            .add("customeruserid", jo.getLong("customeruserid"))
                            .add("inn", jo.getString("inn"))
                            .add("keybonusplus", jo.getString("keybonusplus"))
                            .add("username", jo.getString("username"))
                            .add("pass", cipherPass(jo.getString("pass")))
                            .add("disable", jo.getBoolean("disable"))
                            .add("upd_count", jo.getLong("upd_count"))
                            .build()
            );
        }
        return Json.createObjectBuilder().add("r1", array).build();
    }

    /**
     * Returns the MD5 digest of the password as lowercase hex. The 16-byte digest becomes a
     * 32-character string, so the same input always gives the same stored value.
     */
    private String cipherPass(String pass) throws Throwable {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(pass);
        String utf8EncodedString = StandardCharsets.UTF_8.decode(buffer).toString();
        final MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] dg = md.digest(utf8EncodedString.getBytes());
        return HexFormat.of().formatHex(dg);
    }

    /**
     * Parameters are updCount and the default branch id from the config.
     */
    private JsonObjectBuilder getParam() throws Throwable {
        getUpdCount();
        return Json.createObjectBuilder()
                .add("upd_count", updCount)
                .add("branch_id", OLM2.config.getDefaultBranchId());
    }
}
