/*
 * An immutable holder of one cash register session total, read from the create_date, device_id,
 * number_session and sum_kkm fields of a JSON row.
 */
package ru.dalsatro.oporalocal.olm101.bean;

import jakarta.json.JsonArray;

import java.sql.Timestamp;
import java.util.ArrayList;

import ru.dalsatro.oporalocal.util.SafeJO;

public class SumKKM {
	private final Timestamp createDate;
	private final long deviceId;
	private final long numberSession;
	private final double sumKKM;
	
	public SumKKM(SafeJO sjo) {
		createDate = sjo.getTimestamp("create_date");
		deviceId = sjo.getLong("device_id");
		numberSession = sjo.getLong("number_session");
		sumKKM = sjo.getDouble("sum_kkm");
	}
	
	public Timestamp getCreateDate() {
		return createDate;
	}
	
	public long getDeviceId() {
		return deviceId;
	}
	
	public long getNumberSession() {
		return numberSession;
	}
	
	public double getSumKKM() {
		return sumKKM;
	}
	
	/**
	 * Replaces the list's contents. The list is cleared first, so an empty array leaves it empty,
	 * and rows keep their array order.
	 */
	public static void fillSumKKM(ArrayList<SumKKM> list, JsonArray ja) {
		list.clear();
		for (int i = 0; i < ja.size(); i++) {
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			list.add(new SumKKM(jo));
		}
	}
}
