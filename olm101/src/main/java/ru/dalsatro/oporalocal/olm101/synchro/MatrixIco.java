/*
 * Pulls matrix assignment data from the central database and applies it to the local database in
 * three passes. doWork asks the central side once for an answer whose r1 array feeds updateRegIco
 * and whose r2 array feeds updateMatrixRegIco. It then fetches a separate list through
 * getMatrixIco for updateMatrixIco. Each pass turns remote camelCase fields into snake_case
 * objects, hands the whole batch to one local procedure and logs the counts that procedure
 * reports. The four upd fields are shared state: getRegIco zeroes them and updateRegIco raises
 * them row by row.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.util.SafeJO;

public class MatrixIco extends SynchroBase {

  /**
   * Largest updMMMatrixInBranch seen in the current r1 batch; this and the next three fields hold
   * meaningful maxima only after getRegIco has zeroed them and updateRegIco has walked its rows.
   */
  private long updMMMatrixInBranch = 0;
  private long updMinMaxMatrixTitle = 0;
  private long updMinMaxMatrixData = 0;
  private long updMinMaxMatrixMotivPlan = 0;
  /**
   * The r1 and r2 arrays both come from the single getRegIco response, so the central database is
   * queried once for the first two passes and once more for the matrix list.
   */
  @Override
  protected void doWork() throws Throwable {
    String division = Param.getDivision();

    JsonObject jo = getRegIco(division);
    updateRegIco(SafeJO.valueOf(jo).getJsonArray("r1"));
    updateMatrixRegIco(SafeJO.valueOf(jo).getJsonArray("r2"));

    jo = getMatrixIco();
    updateMatrixIco(jo);
  }

  private void updateRegIco(JsonArray ja) throws Throwable {
    // An empty batch returns before resetCounter and makes no local call, so the counters keep
    // their previous values.
    if (ja.size()==0) {
      System.out.println("updateRegIco Получено строк: 0");
      return;
    }
    resetCounter();
    cnt_receive = ja.size();
    JsonArrayBuilder array = Json.createArrayBuilder();
    SafeJO sjo;
    for (int i = 0; i < ja.size(); i++) {
      sjo = SafeJO.valueOf(ja.getJsonObject(i));
      // Each marker keeps the largest value over all rows; for example, rows with
      // updMinMaxMatrixData 5 and 9 leave the field at 9, and that value goes to the local
      // procedure with the data.
      updMMMatrixInBranch = Math.max(updMMMatrixInBranch, sjo.getStringAsLong("updMMMatrixInBranch"));
      updMinMaxMatrixTitle = Math.max(updMinMaxMatrixTitle, sjo.getStringAsLong("updMinMaxMatrixTitle"));
      updMinMaxMatrixData = Math.max(updMinMaxMatrixData, sjo.getStringAsLong("updMinMaxMatrixData"));
      updMinMaxMatrixMotivPlan = Math.max(updMinMaxMatrixMotivPlan, sjo.getStringAsLong("updMinMaxMatrixMotivPlan"));


      // The three flags become true only for the string "1" in any case; "0", "2" or an empty
      // string all give false.
      array.add(Json.createObjectBuilder()
          .add("reg_id",sjo.getStringAsLong("regId"))
          .add("ico_id",sjo.getStringAsInt("icoId"))
          .add("branch_id",sjo.getStringAsLong("BranchId"))
          .add("is_motivation",sjo.getString("isMotivation").equalsIgnoreCase("1"))
          .add("is_spr_tov",sjo.getString("isSprTov").equalsIgnoreCase("1"))
          .add("branch_plan",sjo.getStringAsInt("branchPlan"))
          .add("type_motiv",sjo.getStringAsInt("typeMotivation"))
          .add("motiv_per_unit",sjo.getStringAsDouble("motivationPerUnit"))
          .add("porog_plan",sjo.getStringAsInt("porogPlan"))
          .add("sip_price",sjo.getStringAsDouble("sipPrice"))
          .add("disable",sjo.getString("disable").equalsIgnoreCase("1"))
          .build());
    }
    // One local call receives the whole batch plus the four maxima, and its answer supplies the
    // deleted, inserted and updated counts.
    SafeJO response = SafeJO.valueOf(
        OLM101.SQL.executeLocal("olm101_matrix_ico_4_v1",
            Json.createObjectBuilder()
                .add("data", array)
                .add("updMMMatrixInBranch", updMMMatrixInBranch)
                .add("updMinMaxMatrixTitle", updMinMaxMatrixTitle)
                .add("updMinMaxMatrixData", updMinMaxMatrixData)
                .add("updMinMaxMatrixMotivPlan", updMinMaxMatrixMotivPlan)));
    cnt_delete = response.getInt("cnt_delete");
    cnt_insert = response.getInt("cnt_insert");
    cnt_update = response.getInt("cnt_update");

    System.out.println("updateRegIco Получено строк: " + cnt_receive
        + "; Добавлено " + cnt_insert
        + "; Изменено " + cnt_update
        + "; Удалено " + cnt_delete + ";");

  }

  private void updateMatrixRegIco(JsonArray ja) throws Throwable {
    if (ja.size()==0) {
      System.out.println("updateMatrixRegIco Получено строк: 0");
      return;
    }
    // This pass does not call resetCounter and sets only cnt_receive and cnt_insert, so the update
    // and delete counters keep the values left by updateRegIco.
    cnt_receive = ja.size();
    JsonArrayBuilder array = Json.createArrayBuilder();
    SafeJO sjo;
    for (int i = 0; i < ja.size(); i++) {
      sjo = SafeJO.valueOf(ja.getJsonObject(i));
      array.add(Json.createObjectBuilder()
          .add("reg_id",sjo.getStringAsLong("regId"))
          .add("ico_id",sjo.getStringAsInt("icoId"))
          .add("branch_id",sjo.getStringAsLong("BranchId"))
          .build());
    }
    SafeJO response = SafeJO.valueOf(
        OLM101.SQL.executeLocal("olm101_matrix_ico_3_v1",
            Json.createObjectBuilder()
                .add("data", array)));
    cnt_insert = response.getInt("cnt_insert");

    System.out.println("updateMatrixRegIco Получено строк: " + cnt_receive
        + "; Добавлено " + cnt_insert);

  }

  private void updateMatrixIco(JsonObject jo) throws Throwable {
    JsonArray ja = SafeJO.valueOf(jo).getJsonArray("r1");
    if (ja.size()==0) {
      System.out.println("updateMatrixIco Получено строк: 0");
      return;
    }
    resetCounter();
    cnt_receive = ja.size();
    JsonArrayBuilder array = Json.createArrayBuilder();
    SafeJO sjo;
    for (int i = 0; i < ja.size(); i++) {
      sjo = SafeJO.valueOf(ja.getJsonObject(i));
      // Here disable is true for every value except "0", the reverse test of updateRegIco: "2"
      // gives true here but false there.
      array.add(Json.createObjectBuilder()
          .add("res_name",sjo.getString("resName"))
          .add("ico_id",sjo.getStringAsInt("icoId"))
          .add("disable",!sjo.getString("disable").equalsIgnoreCase("0"))
          .add("upd_count", sjo.getStringAsLong("updCount"))
          .build());
    }
    SafeJO response = SafeJO.valueOf(
        OLM101.SQL.executeLocal("olm101_matrix_ico_2_v1",
            Json.createObjectBuilder()
                .add("data", array)));
    cnt_delete = response.getInt("cnt_delete");
    cnt_insert = response.getInt("cnt_insert");
    cnt_update = response.getInt("cnt_update");

    System.out.println("updateMatrixIco Получено строк: " + cnt_receive
        + "; Добавлено " + cnt_insert
        + "; Изменено " + cnt_update
        + "; Удалено " + cnt_delete + ";");

  }


  private JsonObject getMatrixIco() throws Throwable {
    // The counter stored under the key updCountMatrixIco becomes the updCount parameter of the
    // central query.
    long updCountMatrixIco = getUpdCount("updCountMatrixIco");
    return OLM101.SQL
        .executeCDB("olm101_4_v1", Json.createObjectBuilder()
            .add("updCount", updCountMatrixIco));
  }


  private JsonObject getRegIco(String division) throws Throwable {
    // Zeroing the markers gives updateRegIco a fresh starting point for its maxima; as a result
    // the request below carries 0 for all four.
    updMMMatrixInBranch = 0;
    updMinMaxMatrixTitle = 0;
    updMinMaxMatrixData = 0;
    updMinMaxMatrixMotivPlan = 0;
    return OLM101.SQL
        .executeCDB("olm101_3_v1", Json.createObjectBuilder()
            .add("branchId", OLM101.config.getDefaultBranchId())
            .add("DivisionList", division)
            .add("updMMMatrixInBranch", updMMMatrixInBranch)
            .add("updMinMaxMatrixTitle", updMinMaxMatrixTitle)
            .add("updMinMaxMatrixData", updMinMaxMatrixData)
            .add("updMinMaxMatrixMotivPlan", updMinMaxMatrixMotivPlan));
  }

  /**
   * Clears old local matrix data with one local procedure call; if that call throws, the closing
   * log line is not written.
   */
  @Override
  public void deleteOldData() throws Throwable {
    writeLog("удаление старых данных ...");
    OLM101.SQL.executeLocal("olm101_matrix_ico_1_v1" );
    writeLog("удаление старых данных - Ок.");
  }
}
