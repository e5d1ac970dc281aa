/*
 * Downloads storage-place records newer than the stored update counter and applies them to the
 * local database in one batch. getSavePlace loads that counter into updSavePlace and sends it,
 * with the division list, through executeRDB. updateSavePlace then raises the counter to the
 * largest upd_count among the received rows. It passes both the rows and the counter to one local
 * query and prints that query's insert, update and delete counts.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.util.SafeJO;

public class SavePlace extends SynchroBase
{
	/**
	 * Shared between the two calls in doWork: getSavePlace must run first so this holds the loaded
	 * counter.
	 */
	private long updSavePlace = 0;
	
	@Override
	protected void doWork() throws Throwable
	{
		updateSavePlace(SafeJO.valueOf(getSavePlace()).getJsonArray("r1"));
	}
	
	private void updateSavePlace(JsonArray ja) throws Throwable
	{
		// An empty result skips the local query, so no counter is passed on.
		if (ja.size() == 0)
		{
			System.out.println("updateSavePlace Получено строк: 0;");
			return;
		}
		
		resetCounter();
		
		JsonArrayBuilder array = Json.createArrayBuilder();
		
		cnt_receive = ja.size();
		
		for (int i = 0; i < cnt_receive; i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			
			double savePlaceId = jo.getDouble("save_place_id");
			
			long updCount = jo.getLong("upd_count");
			// The value starts at the loaded counter, so it never drops below it. Rows with 5, 9
			// and 7 over a loaded 6 leave 9.
			if (updCount > updSavePlace) updSavePlace = updCount;
			
			array.add(Json.createObjectBuilder()
					
					.add("rbd_save_place_id", savePlaceId)
					.add("branch_id", jo.getLong("branch_id"))
					.add("save_place_id", Double.valueOf(savePlaceId).longValue())
					.add("save_place_name", jo.getString("save_place_name"))
					.add("disable", jo.getBoolean("disable"))
					
					.build());
		}
		
		SafeJO response = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_save_place_1_v1",
						Json.createObjectBuilder()
								.add("data", array)
								.add("upd_count", updSavePlace)));
		
		
		cnt_delete = response.getInt("cnt_delete");
		cnt_insert = response.getInt("cnt_insert");
		cnt_update = response.getInt("cnt_update");
		
		System.out.println(
				"updateSavePlace" +
						" Получено строк: " + cnt_receive +
						"; Добавлено " + cnt_insert +
						"; Изменено " + cnt_update +
						"; Удалено " + cnt_delete + ";");
	}
	
	private JsonObject getSavePlace() throws Throwable
	{
		updSavePlace = getUpdCount("save_place");
		
		return OLM101.SQL.executeRDB("olm101_save_place_1_v1",
				Json.createObjectBuilder()
						.add("upd_count", updSavePlace)
						.add("division_list", Param.getDivision()));
	}
	
	@Override
	public void deleteOldData() throws Throwable
	{
		writeLog("удаление старых данных ...");
		OLM101.SQL.executeLocal("olm101_save_place_2_v1");
		writeLog("удаление старых данных - Ок.");
	}
}
