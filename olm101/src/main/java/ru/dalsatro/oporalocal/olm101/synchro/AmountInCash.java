/*
 * Sends locally accumulated cash register totals to the central database and stores the
 * server-side ids it returns. Local rows from olm101_amount_in_cash_1_v1 are renamed to the
 * server's field names and sent with the branch id to olm101_19_v1. The returned pairs of local
 * and server ids are then written back through olm101_amount_in_cash_2_v1.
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

public class AmountInCash extends SynchroBase {
	
	@Override
	protected void doWork() throws Throwable {
		SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_amount_in_cash_1_v1"));
		// Nothing is sent when no local rows are pending, and nothing is written back when the
		// server returns no rows.
		if (localData.getJsonArraySize("r1") > 0) {
			JsonArray srvId = getSrvId(readKKMCurrentAccumulations(localData.getJsonArray("r1")));
			if (srvId.size() > 0) {
				updateKKMCurrentAccumulations(readSrvId(srvId));
			}
		}
	}
	
	private void updateKKMCurrentAccumulations(JsonArray ja) throws Throwable {
		resetCounter();
		cnt_receive = ja.size();
		OLM101.SQL.executeLocal("olm101_amount_in_cash_2_v1", Json.createObjectBuilder().add("r1", ja));
		System.out.println("Накопленная наличность. Получено строк: " + cnt_receive);
	}
	
	private JsonArray readSrvId(JsonArray ja) throws Throwable {
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (int i = 0; i < ja.size(); i++) {
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			array.add(
						Json.createObjectBuilder()
							.add("kkm_current_accumulations_id", jo.getStringAsLong("KKMCurrentAccumulationsID"))
							.add("kkm_current_accumulations_id_srv", jo.getStringAsLong("KKMCurrentAccumulationsID_SRV"))
							.build());
		}
		return array.build();
	}
	
	private JsonArray getSrvId(JsonArray ja) throws Throwable {
		SafeJO srvData = SafeJO.valueOf(OLM101.SQL.executeCDB("olm101_19_v1", ISQL.FuncType.READ_WRITE, 
				Json.createObjectBuilder().add("branch_id", OLM101.config.getDefaultBranchId()).add("r1", ja)));
		return srvData.getJsonArray("r1");
	}
	
	private JsonArray readKKMCurrentAccumulations(JsonArray ja) throws Throwable {
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (int i = 0; i < ja.size(); i++) {
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			Timestamp tsCloseTime = jo.getTimestamp("close_time");
			JsonObjectBuilder jBuild = Json.createObjectBuilder();
			jBuild
				.add("KKMCurrentAccumulationsID", jo.getLong("kkm_current_accumulations_id"))
				.add("KKMCurrentAccumulationsID_SRV", jo.getLong("kkm_current_accumulations_id_srv"))
				.add("DeviceID", jo.getString("device_id"))
				.add("NumberSession", jo.getInt("number_session", 0))
				.add("CloseTime", dateTimeFormat.format(tsCloseTime))
				.add("SumItog", jo.getDouble("sum_itog"))
				.add("UserID", jo.getLong("user_id"));
			array.add(jBuild.build());
		}
		return array.build();
	}
}
