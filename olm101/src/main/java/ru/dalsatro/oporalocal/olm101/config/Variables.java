/*
 * Shared static state for synchronisation: the list of session cash totals, a sales sync failure
 * counter, and server option flags. Apart from the list, every field is volatile, so a write on
 * one thread is seen by others.
 */
package ru.dalsatro.oporalocal.olm101.config;

import java.util.ArrayList;

import ru.dalsatro.oporalocal.olm101.bean.SumKKM;

public class Variables {
	public static ArrayList<SumKKM> sumKKMList = new ArrayList<>();
	public  static volatile int syncSalesFailCounter = 0;
	public static volatile boolean srvoptDiscountType = false;
	public static volatile int srvoptRoundingDiscount = 0;
	public static volatile int srvoptRoundingDiscountType = 0;
	public static volatile boolean srvoptWriteOffAfterClose = false;
	public static volatile int chReplaceMode;
	public static volatile int chSuggestMode;
	public static volatile int chIsUseReplace;
	public static volatile int chIsUseSuggest;
	public static volatile boolean chHideRls;
	public static volatile boolean MTO_NormalDiscount;
	public static volatile boolean MTO_AutoDiscount;
	public static volatile boolean MTO_DiscountCards;
	public static volatile boolean MTO_BonusCards;
	
	
	/**
	 * Clears only the list, the failure counter and the srvopt fields. The ch and MTO_ fields keep
	 * their values.
	 */
	public static void reset() {
		sumKKMList.clear();
		syncSalesFailCounter = 0;
		srvoptDiscountType = false;
		srvoptRoundingDiscount = 0;
		srvoptRoundingDiscountType = 0;
		srvoptWriteOffAfterClose = false;

	}
}
