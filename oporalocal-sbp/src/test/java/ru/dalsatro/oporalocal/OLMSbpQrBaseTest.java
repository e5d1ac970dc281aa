/*
 * Drives OLMSbpQrBase.doWork with bodies of the form {config, param} and checks the JSON answers.
 * An answer is either success with a result object, or success false with an error code.
 * TestDriver acts as the sber bank and overrides only refund and cancelQr, leaving every other
 * command to the base class; OtherBankDriver changes only the bank. options is a static map shared
 * by all drivers and tests, so clearOptions empties it after each test to keep them independent.
 */
package ru.dalsatro.oporalocal;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OLMSbpQrBaseTest {

    /**
     * Драйвер банка sber, который переопределяет только refund и cancelQr.
     */
    static class TestDriver extends OLMSbpQrBase {
        @Override
        protected SbpConst.Bank getBank() {
            return SbpConst.Bank.sber;
        }

        @Override
        protected boolean IsValidOptions() {
            return true;
        }

        @Override
        protected void refund() {
            // Amount 10.5, status DECLINED and reason "limit"; the refund test expects the reason
            // in parentheses after the declined text.
            makeRefund(10.5, SbpConst.QrStatus.DECLINED, "2023-10-21T14:05:09", "limit");
        }

        @Override
        protected void cancelQr() {
            // The exception carries no message, so the runtime answer's msg becomes the text
            // "null".
            throw new IllegalStateException();
        }
    }

    static class OtherBankDriver extends TestDriver {
        @Override
        protected SbpConst.Bank getBank() {
            return SbpConst.Bank.raiffeisen;
        }
    }

    @AfterEach
    void clearOptions() {
        OLMSbpQrBase.options.clear();
    }

    private static JsonObject call(JsonObjectBuilder param) throws Throwable {
        return call(new TestDriver(), param);
    }

    private static JsonObject call(OLMSbpQrBase driver, JsonObjectBuilder param) throws Throwable {
        JsonObject body = Json.createObjectBuilder().add("config", JsonObject.EMPTY_JSON_OBJECT).add("param", param).build();
        // The first two arguments of doWork are null; these tests depend only on the body.
        return driver.doWork(null, null, body);
    }

    private static JsonObjectBuilder init(String driverName, String login) {
        // Each option is an object {optionName, valueType, value}, and the stored options are
        // keyed by optionName, as options.get("login") shows.
        return command("init").add("driverName", driverName).add("options", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("optionName", "login").add("valueType", "text").add("value", login)));
    }

    private static JsonObjectBuilder command(String command) {
        return Json.createObjectBuilder().add("command", command);
    }

    private static void assertError(String error, JsonObject answer) {
        assertFalse(answer.getBoolean("success"), answer.toString());
        assertEquals(error, answer.getString("error"));
    }

    @Test
    void initStoresOptionsAndAnswersSuccess() throws Throwable {
        JsonObject answer = call(init("sber", "user"));
        assertTrue(answer.getBoolean("success"), answer.toString());
        assertEquals(JsonObject.EMPTY_JSON_OBJECT, answer.getJsonObject("result"));
        assertEquals("user", OLMSbpQrBase.options.get("login").getS());
    }

    @Test
    void initOfAnotherBankKeepsTheOptionsOfTheFirst() throws Throwable {
        call(init("sber", "user"));
        // The second init goes through a raiffeisen driver, and the next command goes back through
        // the sber driver. Login still holds "user", so the other bank's init did not overwrite
        // it.
        call(new OtherBankDriver(), init("raiffeisen", "other"));
        call(command("get_refund_id"));
        assertEquals("user", OLMSbpQrBase.options.get("login").getS());
    }

    @Test
    void initForAnotherBankAnswersBadOption() throws Throwable {
        // A sber driver given an init named for another bank, with no options, answers bad_option.
        assertError("bad_option", call(command("init").add("driverName", "raiffeisen")));
    }

    @Test
    void unknownCommandAnswersUnknownCommand() throws Throwable {
        assertError("unknown_command", call(command("no_such_command")));
    }

    @Test
    void handlerErrorWithoutMessageAnswersRuntime() throws Throwable {
        JsonObject answer = call(command("cancel_qr"));
        assertError("runtime", answer);
        assertEquals("null", answer.getString("msg"));
    }

    @Test
    void commandNotOverriddenAnswersUnsupportedCommand() throws Throwable {
        // create_qr латиницей доходит до createQr, которого драйвер не переопределил
        assertError("unsupported_command", call(command("create_qr")));
    }

    @Test
    void getRefundIdAnswersNewUuidEachTime() throws Throwable {
        String first = call(command("get_refund_id")).getJsonObject("result").getString("refundId");
        String second = call(command("get_refund_id")).getJsonObject("result").getString("refundId");
        // Converting through UUID.fromString and back checks that the id is a UUID in its
        // canonical text form.
        assertEquals(first, UUID.fromString(first).toString());
        assertNotEquals(first, second);
    }

    @Test
    void declinedRefundIsReportedAsDeclinedWithReason() throws Throwable {
        JsonObject result = call(command("refund")).getJsonObject("result");
        assertEquals("DECLINED", result.getString("status"));
        assertEquals("QR-код отклонен(limit)", result.getString("description"));
    }
}
