/*
 * Copies the classifier directory from the remote database into the local one in pages, titles
 * first and then rows. Each half reads its starting marker with getUpdCount and then loops. In
 * each round it fetches a page filtered by that marker and the customer id, raises the marker to
 * the largest upd_count on the page, and writes the page locally together with the new marker. The
 * loop stops on the first empty page.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

//[Справочник классификаторов]
public class NameClassifier extends SynchroBase {

  /**
   * Title marker: sent with every remote title request and passed with each local title batch.
   */
  private long updNameClassifier;
  private long updNameClassifierData;
  /**
   * Size of the last fetched page; updateTitle and updateData both reuse this and rowAllCount,
   * resetting them first.
   */
  private long rowPartCount;
  private long rowAllCount;

  /**
   * Removes old local classifier data with one local procedure call between two log lines.
   */
  @Override
  public void deleteOldData() throws Throwable {
    writeLog("удаление старых данных ...");
    OLM101.SQL.executeLocal("olm101_name_class_3_v1" );
    writeLog("удаление старых данных - Ок.");
  }


  @Override
  protected void doWork() throws Throwable {
    updateTitle();
    updateData();
  }

  private void updateData() throws Throwable {
    writeLog("Строки. Получение новых данных...");
    updNameClassifierData = getUpdCount("NameClassifierData");
    // Seeding with 1 makes the loop run at least once; it ends only after a fetch returns zero
    // rows, and that empty round is still logged.
    rowPartCount = 1;
    rowAllCount = 0;

    while (rowPartCount>0) {
      JsonArray ja = getPartData();
      rowPartCount = ja.size();
      rowAllCount += rowPartCount;
      if (rowPartCount>0) {
        updatePartData(ja);
      }
      writeLog(String.format(": Идентификатор пакета %d; В текущем пакете %d; Всего %d;",
          updNameClassifierData, rowPartCount, rowAllCount));
    }
  }

  private void updatePartData(JsonArray ja) throws Throwable {
    JsonArrayBuilder array = Json.createArrayBuilder();
    SafeJO jo;
    for (int i = 0; i < ja.size(); i++) {
      jo = SafeJO.valueOf(ja.getJsonObject(i));
      long updCount = jo.getLong("upd_count");
      // Example: with the marker at 100 and a page holding upd_count 101 to 150, the marker ends
      // at 150, and the next getPartData call sends 150.
      if (updCount>updNameClassifierData) {
        updNameClassifierData = updCount;
      }
      array.add(Json.createObjectBuilder()
          .add("reg_id", jo.getLong("reg_id"))
          .add("name_classifier_id", jo.getLong("name_classifier_id"))
          .add("disable", jo.getBoolean("disable"))
          .build());
    }
    // The raised marker travels in the same local call as the page it was taken from.
    OLM101.SQL.executeLocal("olm101_name_class_2_v1",
        Json.createObjectBuilder().add("r1", array).add("upd_count", updNameClassifierData));
  }

  private JsonArray getPartData() throws Throwable {
    // Uses the same procedure name as the local write but runs it on the remote database; only the
    // r1 array of the answer is used.
    return SafeJO.valueOf(
        OLM101.SQL.executeRDB("olm101_name_class_2_v1",
            Json.createObjectBuilder().add("upd_count", updNameClassifierData)
                .add("customer_id", OLM101.config.getCustomerId())
        )).getJsonArray("r1");
  }

  private void updateTitle() throws Throwable {
    writeLog("Заголовки. Получение новых данных...");
    updNameClassifier = getUpdCount("NameClassifier");
    rowPartCount = 1;
    rowAllCount = 0;

    while (rowPartCount>0) {
      JsonArray ja = getPartTitle();
      rowPartCount = ja.size();
      rowAllCount += rowPartCount;
      if (rowPartCount>0) {
        updatePartTitle(ja);
      }
      writeLog(String.format(": Идентификатор пакета %d; В текущем пакете %d; Всего %d;",
          updNameClassifier, rowPartCount, rowAllCount));
    }
  }

  private void updatePartTitle(JsonArray ja) throws Throwable {
    JsonArrayBuilder array = Json.createArrayBuilder();
    SafeJO jo;
    for (int i = 0; i < ja.size(); i++) {
      jo = SafeJO.valueOf(ja.getJsonObject(i));
      long updCount = jo.getLong("upd_count");
      // Same maximum rule as for rows, kept in a separate marker so titles and rows advance
      // independently.
      if (updCount>updNameClassifier) {
        updNameClassifier = updCount;
      }
      // Titles carry parent_id and name where rows carry reg_id; both carry name_classifier_id and
      // disable.
      array.add(Json.createObjectBuilder()
          .add("parent_id", jo.getLong("parent_id"))
          .add("name_classifier_id", jo.getLong("name_classifier_id"))
          .add("name", jo.getString("name"))
          .add("disable", jo.getBoolean("disable"))
          .build());
    }
    OLM101.SQL.executeLocal("olm101_name_class_1_v1",
        Json.createObjectBuilder().add("r1", array).add("upd_count", updNameClassifier));
  }

  private JsonArray getPartTitle() throws Throwable {
    return SafeJO.valueOf(
        OLM101.SQL.executeRDB("olm101_name_class_1_v1",
            Json.createObjectBuilder().add("upd_count", updNameClassifier)
                .add("customer_id", OLM101.config.getCustomerId())
        )).getJsonArray("r1");
  }
}
