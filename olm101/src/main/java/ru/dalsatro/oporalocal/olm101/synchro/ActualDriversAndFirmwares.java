/*
 * Copies the full driver and firmware list from the remote database into the local one. Both calls
 * use the same function name, and the remote request has no parameters.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class ActualDriversAndFirmwares extends SynchroBase{

	@Override
	protected void doWork() throws Throwable {
		JsonArray driversAndFirmwares = getDriversAndFirmwares();
		// An empty list leaves the local data untouched.
		if(driversAndFirmwares.size() > 0) {
			updateDriversAndFirmwares(driversAndFirmwares);
		}
	}
	
	private void updateDriversAndFirmwares(JsonArray ja) throws Throwable {
		// Counters are reset before the received row count is recorded and printed.
		resetCounter();
		cnt_receive = ja.size();
		OLM101.SQL.executeLocal("olm101_driver_firmware_1_v1", Json.createObjectBuilder().add("r1", ja));
		System.out.println("Актуальные драйверы и прошивки. Получено строк: " + cnt_receive);
	}
	
	private JsonArray getDriversAndFirmwares() throws Throwable {
		SafeJO sjo = SafeJO.valueOf(OLM101.SQL.executeRDB("olm101_driver_firmware_1_v1", Json.createObjectBuilder()));
		return sjo.getJsonArray("r1");
	}

}
