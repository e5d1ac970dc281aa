/*
 * Static program settings: sync interval, reset count, sync type and the branch division name.
 * init() restores the interval, quick-sync flag and reset count to their defaults. When the
 * configured default branch id is above zero, it also loads the division from the local database.
 * reset() only clears the division, and neither method changes the sync type.
 */
package ru.dalsatro.oporalocal.olm101.config;

import jakarta.json.Json;

import ru.dalsatro.oporalocal.olm101.OLM101;
import ru.dalsatro.oporalocal.util.SafeJO;

public class Param {
	public enum SyncType {
		QUICK("quick"),
		FULL("full"),
		UNKNOWN("unknown"),
		NORMAL("normal");
		
		final String value;
		
		SyncType(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
	
	public static int syncInterval = 5;
	private static int resetSyncCount = 12;
	public static boolean isUseQuickSync = true;
	private static SyncType syncType;
	private static String division = "";
	public static boolean isUseDoctor = true;
	
	public static void init() {
		isUseQuickSync = true;
		syncInterval = 5;
		setResetSyncCount(12);
		// A load failure is logged and swallowed, so the division keeps its earlier value.
		if (OLM101.config.getDefaultBranchId() > 0) {			
			try {
				setDivision();
			} catch (Throwable t) {
				OLM101.writeError(t);
			}
		}
	}
	
	public static SyncType getSyncType() {
		return syncType;
	}

	public static void setSyncType(SyncType syncType) {
		Param.syncType = syncType;
	}

	public static void setSyncType(String sSyncType) {
		if (sSyncType.equalsIgnoreCase(SyncType.FULL.value)) {
			syncType = SyncType.FULL;
		} else if (sSyncType.equalsIgnoreCase(SyncType.NORMAL.value)) {
			syncType = SyncType.NORMAL;
		} else {
			syncType = SyncType.FULL;
		}
	}
	
	private static void setDivision() throws Throwable {
		SafeJO response = SafeJO.valueOf(OLM101.SQL.executeLocal("olm101_2_v1", Json.createObjectBuilder().add("branch_id", OLM101.config.getDefaultBranchId())));
		division = response.getString("division");
		// An empty division is replaced by the branch id as text. For example, branch 7 gives "7".
		if (division.isEmpty()) division = division.concat(Long.toString(OLM101.config.getDefaultBranchId()));
	}
	
	public static String getDivision() {
		return division;
	}
	
	public static void reset() {
		division = "";
	}

	public static void setResetSyncCount(int resetSyncCount) {
		// Values outside 12 to 144 fall back to 12. For example, 200 gives 12, while 50 is kept.
		if(resetSyncCount < 12 || resetSyncCount > 144) {
			Param.resetSyncCount = 12;
		}else {			
			Param.resetSyncCount = resetSyncCount;
		}
	}

	public static int getResetSyncCount() {
		return resetSyncCount;
	}
	
}
