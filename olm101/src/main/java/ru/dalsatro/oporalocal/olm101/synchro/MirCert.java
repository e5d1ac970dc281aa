/*
 * Uploads locally recorded certificate payment data to the central database in four steps:
 * purchase titles, purchase lines, return titles, return lines. Each update method reads rows from
 * a local query. Only when the r1 array of that query is not empty does it convert the rows in the
 * matching save method, send them in one read-write central call, and then run a paired local
 * query. The save methods only rename local snake_case columns to the uppercase keys of the
 * central procedures and convert value types.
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

public class MirCert extends SynchroBase {

  /**
   * Titles go before their lines for both purchases and returns, and each step, including its
   * local follow-up query, finishes before the next begins; an exception stops the remaining
   * steps.
   */
  @Override
  protected void doWork() throws Throwable {
    updatePurchaseTitle();
    updatePurchaseData();

    updateReturnTitle();
    updateReturnData();

  }


  private void updateReturnData() throws Throwable {
    // The follow-up local query runs only after saveReturnDataOnSrv returns, so a failing central
    // call also skips it.
    SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_mir_cert_7_v1"));
    if (localData.getJsonArraySize("r1")>0) {
      saveReturnDataOnSrv(localData.getJsonArray("r1"));
      OLM101.SQL.executeLocal("olm101_mir_cert_8_v1");
    }
  }

  private void saveReturnDataOnSrv(JsonArray ja) throws Throwable {
    JsonObjectBuilder jBuild;
    SafeJO jo;

    JsonArrayBuilder array = Json.createArrayBuilder();

    // All rows go into one array and one central call, however many rows the local query returned.
    for (int i = 0; i < ja.size(); i++) {
      jo = SafeJO.valueOf(ja.getJsonObject(i));
      jBuild = Json.createObjectBuilder();
      jBuild.add("NAKLTITLEID",jo.getLong("nakl_title_id"))
          .add("NAKLDATAID",jo.getLong("nakl_data_id"))
          .add("ARTICLENUMBER",jo.getLong("article_number"))
          .add("TRUCODE",jo.getString("tru_code"))
          .add("SUMCERT",jo.getDouble("sum_cert"));
      array.add(jBuild.build());
    }

    OLM101.SQL.executeCDB("olm101_38_v1", ISQL.FuncType.READ_WRITE,
        Json.createObjectBuilder().add("r1", array.build()));
  }

  private void updateReturnTitle() throws Throwable {
    SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_mir_cert_5_v1"));
    if (localData.getJsonArraySize("r1")>0) {
      saveReturnTitleOnSrv(localData.getJsonArray("r1"));
      OLM101.SQL.executeLocal("olm101_mir_cert_6_v1");
    }
  }

  private void saveReturnTitleOnSrv(JsonArray ja) throws Throwable {
    JsonObjectBuilder jBuild;
    SafeJO jo;

    JsonArrayBuilder array = Json.createArrayBuilder();

    for (int i = 0; i < ja.size(); i++) {
      jo = SafeJO.valueOf(ja.getJsonObject(i));
      // The last attempt time is sent as a string in the inherited dateFormatWithMs format, not as
      // a JSON number.
      Timestamp tsLastTryDate = jo.getTimestamp("confirmation_last_try_date");
      jBuild = Json.createObjectBuilder();
      // The try count falls back to 0 when the column is absent, and confirmation_ok is sent as
      // the string "1" or "0", not as a JSON boolean.
      jBuild.add("NAKLTITLEID",jo.getLong("nakl_title_id"))
          .add("REFUNDPREAUTH_XREQUESTID",jo.getString("refund_pre_auth_x_request_id"))
          .add("REFUNDPREAUTH_REQUEST",jo.getString("refund_pre_auth_request"))
          .add("REFUNDPREAUTH_ANSWER",jo.getString("refund_pre_auth_answer"))
          .add("RETURNBASKETID",jo.getString("return_basket_id"))
          .add("CONFIRMATION_XREQUESTID",jo.getString("confirmation_x_request_id"))
          .add("CONFIRMATION_REQUEST",jo.getString("confirmation_request"))
          .add("CONFIRMATION_ANSWER",jo.getString("confirmation_answer"))
          .add("CONFIRMATION_TRYCOUNT",jo.getInt("confirmation_try_count", 0))
          .add("CONFIRMATION_LASTTRYDATE",dateFormatWithMs.format(tsLastTryDate))
          .add("CONFIRMATION_OK",jo.getBoolean("confirmation_ok") ? "1" : "0");
      array.add(jBuild.build());
    }

    OLM101.SQL.executeCDB("olm101_37_v1", ISQL.FuncType.READ_WRITE,
        Json.createObjectBuilder().add("r1", array.build()));
  }

  private void updatePurchaseTitle() throws Throwable {
    SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_mir_cert_1_v1"));
    if (localData.getJsonArraySize("r1")>0) {
      savePurchaseTitleOnSrv(localData.getJsonArray("r1"));
      OLM101.SQL.executeLocal("olm101_mir_cert_2_v1");
    }
  }

  private void savePurchaseTitleOnSrv(JsonArray ja) throws Throwable {
    JsonObjectBuilder jBuild;
    SafeJO jo;

    JsonArrayBuilder array = Json.createArrayBuilder();

    for (int i = 0; i < ja.size(); i++) {
      jo = SafeJO.valueOf(ja.getJsonObject(i));
      Timestamp tsLastTryDate = jo.getTimestamp("confirmation_last_try_date");
      jBuild = Json.createObjectBuilder();
      // Purchase titles are keyed by nakl_title_r_id, while return titles use nakl_title_id; the
      // central keys differ the same way.
      jBuild.add("NAKLTITLERID",jo.getLong("nakl_title_r_id"))
          .add("PREAUTH_XREQUESTID",jo.getString("pre_auth_x_request_id"))
          .add("PREAUTH_REQUEST",jo.getString("pre_auth_request"))
          .add("PREAUTH_ANSWER",jo.getString("pre_auth_answer"))
          .add("PURCHASEBASKETID",jo.getString("purchase_basket_id"))
          .add("CONFIRMATION_XREQUESTID",jo.getString("confirmation_x_request_id"))
          .add("CONFIRMATION_REQUEST",jo.getString("confirmation_request"))
          .add("CONFIRMATION_ANSWER",jo.getString("confirmation_answer"))
          .add("CONFIRMATION_TRYCOUNT",jo.getInt("confirmation_try_count", 0))
          .add("CONFIRMATION_LASTTRYDATE",dateFormatWithMs.format(tsLastTryDate))
          .add("CONFIRMATION_OK",jo.getBoolean("confirmation_ok") ? "1" : "0");
      array.add(jBuild.build());
    }

    OLM101.SQL.executeCDB("olm101_35_v1", ISQL.FuncType.READ_WRITE,
        Json.createObjectBuilder().add("r1", array.build()));
  }

  private void updatePurchaseData() throws Throwable {
    SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_mir_cert_3_v1"));
    if (localData.getJsonArraySize("r1")>0) {
      savePurchaseDataOnSrv(localData.getJsonArray("r1"));
      OLM101.SQL.executeLocal("olm101_mir_cert_4_v1");
    }
  }

  private void savePurchaseDataOnSrv(JsonArray ja) throws Throwable {
    JsonObjectBuilder jBuild;
    SafeJO jo;

    JsonArrayBuilder array = Json.createArrayBuilder();

    for (int i = 0; i < ja.size(); i++) {
      jo = SafeJO.valueOf(ja.getJsonObject(i));
      jBuild = Json.createObjectBuilder();
      // Each line carries its title key, its own line key, the article number, the tru_code string
      // and the certificate sum as a double.
      jBuild.add("NAKLTITLERID",jo.getLong("nakl_title_r_id"))
          .add("NAKLDATARID",jo.getLong("nakl_data_r_id"))
          .add("ARTICLENUMBER",jo.getLong("article_number"))
          .add("TRUCODE",jo.getString("tru_code"))
          .add("SUMCERT",jo.getDouble("sum_cert"));
      array.add(jBuild.build());
    }

    OLM101.SQL.executeCDB("olm101_36_v1", ISQL.FuncType.READ_WRITE,
        Json.createObjectBuilder().add("r1", array.build()));
  }



}
