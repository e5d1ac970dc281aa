/*
 * Uploads locally recorded sales to the server in a fixed sequence, then runs follow-up local
 * queries. Most steps share one pattern: a named local query returns rows under "r1", an empty
 * result ends the step, the rows are rebuilt field by field into a payload for executeCDB, and a
 * second local query runs only after that call returns. If the upload throws, that local query is
 * skipped and the rows are read again on the next run. Header and line uploads are READ_WRITE
 * calls. Their responses pair server ids with local ids, and those pairs are written back through
 * local queries.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.olm101.bean.SumKKM;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.olm101.config.Variables;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Sales extends SynchroBase
{
	@Override
	protected void doWork() throws Throwable
	{
		// The counter goes up only in quick mode and is reset only on the last line. Any exception
		// from a step below skips the reset, so in quick mode each run that throws adds one more.
		if (Param.getSyncType() == Param.SyncType.QUICK) Variables.syncSalesFailCounter++;
		
		// Headers go first because setSrvNaklTitleRId hands the server's header ids to the local
		// store before synchroNaklDataR reads lines, which send srv_nakl_title_r_id.
		synchroNaklTitleR();
		synchroNaklDataR();
		synchroSubsidizedMedicines();
		
		// Runs only after headers, lines and subsidized-medicine records have been uploaded
		// without an exception.
		deleteFinishedCheck();
		
		synchroNaklDataRBonus();
		
		synchroDataMatrixR();
		
		Variables.syncSalesFailCounter = 0;
	}
	
	/**
	 * Sends rows of GTIN, serial number and quantity as a WRITE_ONLY call, together with the
	 * customer and default branch ids. The local query in deleteDataMatrixR runs only when that
	 * call returns normally.
	 */
	private void synchroDataMatrixR() throws Throwable
	{
		SafeJO localData = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_sales_10_v1"));
		
		if (localData.getJsonArraySize("r1") == 0) return;
		
		OLM101.SQL.executeCDB("olm101_11_v1", ISQL.FuncType.WRITE_ONLY,
				Json.createObjectBuilder()
						.add("customer_id", OLM101.config.getCustomerId())
						.add("branch_id", OLM101.config.getDefaultBranchId())
						.add("r1", readDataMatrixR(localData.getJsonArray("r1"))));
		
		deleteDataMatrixR();
	}
	
	/**
	 * Copies only the six listed fields of each row, in input order. Any other field the local
	 * query returns is dropped.
	 */
	private JsonArray readDataMatrixR(JsonArray ja)
	{
		JsonArrayBuilder array = Json.createArrayBuilder();
		
		for (int i = 0; i < ja.size(); i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			JsonObjectBuilder jBuild = Json.createObjectBuilder();

			jBuild.add("nakl_data_r_id", jo.getLong("nakl_data_r_id"))
					.add("gtin", jo.getLong("gtin"))
					.add("sn", jo.getString("sn"))
					.add("qnt", jo.getInt("qnt"))
					.add("ratio", jo.getInt("ratio"))
					.add("spr_ed_izm_id", jo.getLong("spr_ed_izm_id"));

			array.add(jBuild.build());
		}
		
		return array.build();
	}
	
	private void deleteDataMatrixR() throws Throwable
	{
		OLM101.SQL.executeLocal("olm101_sales_11_v1");
	}

	/**
	 * Uses the same upload-then-delete pattern for per-line bonus, fixed-price and certificate
	 * amounts, keyed by nakl_data_r_id. In doWork it runs after the lines step.
	 */
	private void synchroNaklDataRBonus() throws Throwable
	{
		SafeJO localData = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_sales_8_v1"));

		if (localData.getJsonArraySize("r1") == 0) return;

		OLM101.SQL.executeCDB("olm101_10_v1", ISQL.FuncType.WRITE_ONLY,
				Json.createObjectBuilder()
						.add("customer_id", OLM101.config.getCustomerId())
						.add("branch_id", OLM101.config.getDefaultBranchId())
						.add("r1", readNaklDataRBonus(localData.getJsonArray("r1"))));

		deleteNaklDataRBonus();
	}

	private JsonArray readNaklDataRBonus(JsonArray ja)
	{
		JsonArrayBuilder array = Json.createArrayBuilder();

		for (int i = 0; i < ja.size(); i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			JsonObjectBuilder jBuild = Json.createObjectBuilder();

			jBuild.add("nakl_data_r_id", jo.getLong("nakl_data_r_id"))
					.add("i_discount_id", jo.getLong("i_discount_id"))
					.add("sum_bonus", jo.getDouble("sum_bonus"))
					.add("fixed_price", jo.getDouble("fixed_price"))
					.add("sum_sertificate", jo.getDouble("sum_sertificate"))
					.add("is_mir_cert", jo.getBoolean("is_mir_cert") ? "1" : "0");

			array.add(jBuild.build());
		}

		return array.build();
	}
	
	private void deleteNaklDataRBonus() throws Throwable
	{
		OLM101.SQL.executeLocal("olm101_sales_9_v1");
	}
	
	private void deleteFinishedCheck() throws Throwable
	{
		OLM101.SQL.executeLocal("olm101_sales_7_v1");
	}

	private void synchroSubsidizedMedicines() throws Throwable
	{
		SafeJO localData = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_sales_5_v1"));
		
		// An empty r1 returns before the upload, so the local query in deleteSubsidizedMedicines
		// does not run either.
		if (localData.getJsonArraySize("r1") == 0) return;
		
		// Unlike the other uploads, this payload carries only r1, with no customer or branch ids.
		OLM101.SQL.executeCDB("olm101_9_v1", ISQL.FuncType.WRITE_ONLY,
				Json.createObjectBuilder()
						.add("r1", readSubsidizedMedicines(localData.getJsonArray("r1"))));
		
		deleteSubsidizedMedicines();
	}
	
	private void deleteSubsidizedMedicines() throws Throwable
	{
		OLM101.SQL.executeLocal("olm101_sales_6_v1");
	}
	
	private JsonArray readSubsidizedMedicines(JsonArray ja)
	{
		JsonArrayBuilder array = Json.createArrayBuilder();
		
		for (int i = 0; i < ja.size(); i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			JsonObjectBuilder jBuild = Json.createObjectBuilder();
			
			Timestamp recipeDate = jo.getTimestamp("recipe_date");
			// A recipe date at or before the epoch (getTime() <= 0) is sent as JSON null. Later
			// dates are formatted with the inherited dateFormat, while header dates use
			// dateTimeFormat.
			if (recipeDate.getTime() > 0)
				jBuild.add("recipe_date", dateFormat.format(recipeDate));
			else
				jBuild.addNull("recipe_date");
			
			jBuild.add("nakl_title_r_id", jo.getLong("nakl_title_r_id"))
					.add("number", jo.getString("number"))
					.add("seria", jo.getString("seria"))
					.add("patient", jo.getString("patient"))
					.add("comment_b64", jo.getString("comment_b64"))
					.add("doctor_id", jo.getLong("doctor_id"))
					.add("hospital_id", jo.getLong("hospital_id"))
					.add("w_letter_summ", jo.getDouble("w_letter_summ"))
					.add("w_letter_num",jo.getString("w_letter_num"));
			
			array.add(jBuild.build());
		}
		
		return array.build();
	}
	
	private void synchroNaklDataR() throws Throwable
	{
		// The flag is cleared only after lines are uploaded; while no line is sent, or when the query
		// or upload fails, it stays at 1 and the next run passes it again.
		boolean isFasovkaDeleted = getKFSParam(TovarEdIzm.FASOVKA_DELETED).trim()
				.equalsIgnoreCase("1");
		
		// The flag read above goes to the local query as is_fasovka_del, alongside the line
		// selection.
		SafeJO localData = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_sales_3_v1",
						Json.createObjectBuilder()
								.add("is_fasovka_del", isFasovkaDeleted)));
		
		if (localData.getJsonArraySize("r1") == 0) return;
		
		// READ_WRITE call. The response's r1 is read as pairs of Srv_NaklDataRID and NaklDataRID,
		// which setSrvNaklDataRId passes to the local store.
		SafeJO srvData = SafeJO.valueOf(
				OLM101.SQL.executeCDB("olm101_8_v1", ISQL.FuncType.READ_WRITE,
						Json.createObjectBuilder()
								.add("customer_id", OLM101.config.getCustomerId())
								.add("branch_id", OLM101.config.getDefaultBranchId())
								.add("r1", readNaklDataR(localData.getJsonArray("r1")))));
		
		setSrvNaklDataRId(srvData.getJsonArray("r1"));
		
		if (isFasovkaDeleted) setKFSParam(TovarEdIzm.FASOVKA_DELETED, "0");
	}
	
	private JsonArray readNaklDataR(JsonArray ja)
	{
		JsonArrayBuilder array = Json.createArrayBuilder();
		

		for (int i = 0; i < ja.size(); i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			JsonObjectBuilder jBuild = Json.createObjectBuilder();
			
			Timestamp time_add = jo.getTimestamp("time_add");
			// Non-positive times become null, the same rule used for header and recipe dates.
			if (time_add.getTime() > 0)
				jBuild.add("time_add", dateFormat.format(time_add));
			else
				jBuild.addNull("time_add");
			
			jBuild.add("srv_nakl_title_r_id", jo.getLong("srv_nakl_title_r_id"))
					.add("nakl_data_id", jo.getLong("nakl_data_id"))
					.add("quantity", jo.getDouble("quantity"))
					.add("sum_rozn_w_nds", jo.getDouble("sum_rozn_w_nds"))
					.add("discount_id", jo.getLong("discount_id"))
					.add("u_quantity", jo.getDouble("u_quantity"))
					.add("tovar_ed_izm_id", jo.getLong("tovar_ed_izm_id"))
					.add("disable", jo.getBoolean("disable") ? "1" : "0")
					.add("nakl_data_r_id", jo.getLong("nakl_data_r_id"))
					.add("srv_nakl_data_r_id", jo.getLong("srv_nakl_data_r_id"))
					.add("nds", jo.getInt("nds", 0))
					.add("is_5d", jo.getBoolean("is_5d") ? "1" : "0");
			
			array.add(jBuild.build());
		}
		
		return array.build();
	}
	
	/**
	 * Converts each pair of string ids from the server to longs and sends all pairs in one local
	 * call. It then reports the cnt_update returned by that call. resetCounter runs before
	 * cnt_update is assigned and printed.
	 */
	private void setSrvNaklDataRId(JsonArray ja) throws Throwable
	{
		resetCounter();
		JsonArrayBuilder array = Json.createArrayBuilder();
		
		for (int i = 0; i < ja.size(); i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			
			array.add(
					Json.createObjectBuilder()
							.add("Srv_NaklDataRID", jo.getStringAsLong("Srv_NaklDataRID"))
							.add("NaklDataRID", jo.getStringAsLong("NaklDataRID"))
							.build());
		}
		
		SafeJO response = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_sales_4_v1",
						Json.createObjectBuilder()
								.add("r1", array.build())));
		
		cnt_update = response.getInt("cnt_update");
		
		// Only the UPDATE counter is printed; this method sets no insert or delete counts.
		printCounter("Синхронизачия строки чеков: ", EnumSet.of(SynchroBase.Counter.UPDATE));
	}
	
	private void synchroNaklTitleR() throws Throwable
	{
		// The local query receives the quick-sync flag and the default branch id. It answers with
		// is_exists, r1 for the sums and r2 for the headers to send.
		SafeJO localData = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_sales_1_v1",
						Json.createObjectBuilder()
								.add("quick_sync", Param.getSyncType() == Param.SyncType.QUICK)
								.add("branch_id", OLM101.config.getDefaultBranchId())));
		
		// When is_exists is false, nothing is sent and Variables.sumKKMList is left as it was.
		if (!localData.getBoolean("is_exists")) return;
		
		// r1 fills the shared sumKKMList before the upload, so the list is filled even if the
		// executeCDB call then throws.
		SumKKM.fillSumKKM(Variables.sumKKMList, localData.getJsonArray("r1"));
		
		SafeJO srvData = SafeJO.valueOf(
				OLM101.SQL.executeCDB("olm101_7_v1", ISQL.FuncType.READ_WRITE,
						Json.createObjectBuilder()
								.add("customer_id", OLM101.config.getCustomerId())
								.add("r1", readNaklTitleR(localData.getJsonArray("r2")))));
		
		setSrvNaklTitleRId(srvData.getJsonArray("r1"));
	}
	
	private JsonArray readNaklTitleR(JsonArray ja)
	{
		// The offset is fetched once per batch and applied to every row's create_date.
		int moscowOffset = getMoscowOffsetInMinute();
		
		JsonArrayBuilder array = Json.createArrayBuilder();
		
		for (int i = 0; i < ja.size(); i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			JsonObjectBuilder jBuild = Json.createObjectBuilder();
			
			String guid = jo.getString("guid");
			// A row with an empty guid gets a random UUID in upper case for this payload.
			if (guid.isEmpty()) {
				UUID uuid = UUID.randomUUID();
				guid = uuid.toString().toUpperCase();
			}
			
			Timestamp create_date = jo.getTimestamp("create_date");
			Timestamp fn_doc_date = jo.getTimestamp("fn_document_date");
			
			Timestamp create_date_msk = new Timestamp(0);
			
			if (create_date.getTime() > 0) {
				// Worked example: with an offset of 180 minutes, a create_date of 12:00 gives
				// create_date_msk 09:00. A negative offset moves it later instead.
				create_date_msk.setTime(create_date.getTime() - TimeUnit.MINUTES.toMillis(moscowOffset));
				
				jBuild.add("create_date", dateTimeFormat.format(create_date));
				jBuild.add("create_date_msk", dateTimeFormat.format(create_date_msk));
			}
			else {
				// When create_date is at or before the epoch, both create_date and create_date_msk
				// are sent as null.
				jBuild.addNull("create_date");
				jBuild.addNull("create_date_msk");
			}
			// The fiscal document date follows the same rule on its own, so it can be set while
			// create_date is null.
			if (fn_doc_date.getTime() > 0) jBuild.add("fn_document_date",dateTimeFormat.format(fn_doc_date));
			else jBuild.addNull("fn_document_date");
			
			jBuild.add("nakl_title_r_id", jo.getLong("nakl_title_r_id"))
					.add("user_id", jo.getLong("user_id"))
					.add("doc_type_id", jo.getLong("doc_type_id"))
					.add("device_id", jo.getString("device_id"))
					.add("number_session", jo.getLong("number_session"))
					.add("autorization_code", jo.getString("autorization_code").replaceAll("\"", ""))
					.add("is_post", jo.getString("is_post"))
					.add("srv_nakl_title_r_id", jo.getLong("srv_nakl_title_r_id"))
					.add("doctor_list_id", jo.getLong("doctor_list_id"))
					.add("inner_number", jo.getString("inner_number"))
					.add("guid", guid)
					.add("code_lpu_for_nls_id", jo.getLong("code_lpu_for_nls_id"))
					.add("is_new_prepay", jo.getString("is_new_prepay"))
					.add("fn_factory_number", jo.getString("fn_factory_number"))
					.add("fn_document_number", jo.getLong("fn_document_number"))
					.add("fn_fiscal_sign", jo.getLong("fn_fiscal_sign"))
					.add("branch_id", jo.getLong("branch_id"))
					.add("buyer_name", jo.getString("buyer_name"))
					.add("buyer_inn", jo.getString("buyer_inn"))
					.add("is_sale_by_static_qrcode", jo.getString("is_sale_by_static_qrcode"))
					.add("customer_storage_order_id", jo.getLong("customer_storage_order_id"))
					.add("prepay_id", jo.getLong("prepay_id"))
					.add("is_sale_by_dynamic_qrcode", jo.getString("is_sale_by_dynamic_qrcode"))
					.add("dynamic_qrcode_id", jo.getString("dynamic_qrcode_id"))
					.add("qr_guid", jo.getString("qr_guid"))
			;
			
			array.add(jBuild.build());
		}
		
		return array.build();
	}
	
	private void setSrvNaklTitleRId(JsonArray ja) throws Throwable
	{
		// The server's header ids arrive as strings and are converted with getStringAsLong. The
		// pairs and the customer id go to one local call, whose cnt_update is printed.
		resetCounter();
		JsonArrayBuilder array = Json.createArrayBuilder();
		
		for (int i = 0; i < ja.size(); i++)
		{
			SafeJO jo = SafeJO.valueOf(ja.getJsonObject(i));
			
			array.add(
					Json.createObjectBuilder()
							.add("naklTitleRId", jo.getStringAsLong("naklTitleRId"))
							.add("local_NaklTitleRId", jo.getStringAsLong("local_NaklTitleRId"))
							.build());
		}
		
		SafeJO response = SafeJO.valueOf(
				OLM101.SQL.executeLocal("olm101_sales_2_v1",
						Json.createObjectBuilder()
								.add("r1", array.build())
								.add("customerId", OLM101.config.getCustomerId())));
		
		cnt_update = response.getInt("cnt_update");
		
		printCounter("Синхронизачия заголовков чеков: ", EnumSet.of(SynchroBase.Counter.UPDATE));
	}
}
