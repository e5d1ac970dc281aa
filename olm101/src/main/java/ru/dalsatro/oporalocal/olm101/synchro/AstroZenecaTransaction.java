/*
 * Uploads pending local transaction rows to the central database, then runs
 * olm101_astra_zeneca_2_v1 locally. A failure while sending throws out of doWork(), so that second
 * local call runs only after every send has returned.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class AstroZenecaTransaction extends SynchroBase {
	@Override
	protected void doWork() throws Throwable {
		SafeJO localData = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_astra_zeneca_1_v1"));
		if (localData.getJsonArraySize("r1") > 0) {
			saveAstroZenecaTransactionOnSrv(localData.getJsonArray("r1"));
			OLM101.SQL.executeLocal("olm101_astra_zeneca_2_v1");
		}
	}
	
	private void saveAstroZenecaTransactionOnSrv(JsonArray ja) throws Throwable {
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (int i = 0; i < ja.size(); i++) {
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			JsonObjectBuilder jBuild = Json.createObjectBuilder();
			jBuild
				.add("NaklTitleRID", jo.getLong("nakl_title_r_id"))
				.add("transaction_op", jo.getString("transaction_op"))
				.add("any_data", jo.getLong("any_data"))
				.add("cardnumber", jo.getString("card_number"));
			array.add(jBuild.build());
			// The central call is made inside the loop, once per row.
			OLM101.SQL.executeCDB("olm101_40_v1", ISQL.FuncType.READ_WRITE, 
					Json.createObjectBuilder().add("r1", array.build()));			
		}
	}
}
