/*
 * Pulls category hint rows from the remote database page by page and stores them locally through
 * the same named function. update() keeps calling getPartData() until a page comes back empty.
 * Each non-empty page goes to updatePartData(), which raises the two update counters to the
 * highest values in that page, so the next request starts past the rows already taken. Both
 * counters start from the values in CategoryHintInit and stay in the instance between calls.
 */
package ru.dalsatro.oporalocal.olm101.bean;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.synchro.SynchroBase;
import ru.dalsatro.oporalocal.util.SafeJO;

public class CategoryHintBase {
	public static record CategoryHintInit(
			long updCategoryHint,
			long updCategoryHintNameClass,
			String funcName,
			String title,
			String fieldName) {}
	
	private long updCategoryHint;
	private long updCategoryHintNameClass;
	private long rowPartCount;
	private long rowAllCount;
	private final SynchroBase synchro;
	private final String funcName;
	private final String title;
	private final String fieldName;
	
	public CategoryHintBase(SynchroBase aSynchro, CategoryHintInit param) {
		synchro = aSynchro;
		updCategoryHint = param.updCategoryHint;
		updCategoryHintNameClass = param.updCategoryHintNameClass;
		title = param.title;
		funcName = param.funcName;
		fieldName = param.fieldName;
	}
	
	public void update() throws Throwable {
		// Set to 1 only so the loop body runs at least once. The empty page that ends the loop is
		// still logged.
		rowPartCount = 1;
		rowAllCount = 0;
		while (rowPartCount > 0) {
			JsonArray ja = getPartData();
			rowPartCount = ja.size();
			rowAllCount += rowPartCount;
			if (rowPartCount > 0) {
				updatePartData(ja);
			}
			synchro.writeLog(String.format(title + ": Идентификатор пакета %d; В текущем пакете %d; Всего %d;", updCategoryHint, rowPartCount, rowAllCount));
		}
	}
	
	private void updatePartData(JsonArray ja) throws Throwable {
		JsonArrayBuilder array = Json.createArrayBuilder();
		// For example, fieldName "group" gives the key "group_reg_id", which is read from each row
		// and written under the same name.
		String regIdFieldName = fieldName + "_reg_id";
		for (int i = 0; i < ja.size(); i++) {
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			long updCount = jo.getLong("upd_count");
			long updCountCN = jo.getLong("upd_count_ncd");
			// The counters only move up. With updCategoryHint at 100 and rows carrying 105 then
			// 103, it ends at 105.
			if (updCount > updCategoryHint) {
				updCategoryHint = updCount;
			}
			if (updCountCN > updCategoryHintNameClass) {
				updCategoryHintNameClass = updCountCN;
			}
			array.add(
					Json.createObjectBuilder()
						.add("reg_id", jo.getLong("reg_id"))
						.add(regIdFieldName, jo.getLong(regIdFieldName))
						.add("disable", jo.getBoolean("disable"))
						.build());
		}
		// The new counters are sent along with the rows, so the local side gets the position
		// reached by this page.
		OLM101.SQL.executeLocal(funcName, Json.createObjectBuilder().add("r1", array).add("upd_count", updCategoryHint).add("upd_count_ncd", updCategoryHintNameClass));
	}
	
	private JsonArray getPartData() throws Throwable {
		// The request sends the current counters and the configured default branch id. Rows come
		// back under the r1 key.
		return SafeJO.valueOf(OLM101.SQL.executeRDB(funcName, Json.createObjectBuilder().add("upd_count", updCategoryHint).add("upd_count_ncd", updCategoryHintNameClass).add("branch_id", OLM101.config.getDefaultBranchId())))
				.getJsonArray("r1");
	}
}
