/*
 * Runs synchronization as a chain of short-lived threads: each run does one pass under a shared
 * lock, pauses, then starts a fresh thread for the next pass. The kind of pass (quick, normal or
 * full) is read from Param, and synchro() picks the kind for the next pass at the end of each one.
 * The stop flag, state, pause and the current thread are static volatile fields shared by every
 * thread in the chain, and OLM101 reads them for status and shutdown. start(sql, log, body) must
 * come first so that initParam fills OLM101.config before the later argument-less passes read it.
 */
package ru.dalsatro.oporalocal.olm101;

import jakarta.json.JsonObject;

import java.util.concurrent.TimeUnit;

import ru.dalsatro.oporalocal.ILog;
import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.olm101.config.Variables;
import ru.dalsatro.oporalocal.olm101.synchro.ActualDriversAndFirmwares;
import ru.dalsatro.oporalocal.olm101.synchro.AmountInCash;
import ru.dalsatro.oporalocal.olm101.synchro.Balance;
import ru.dalsatro.oporalocal.olm101.synchro.BonusPlusTransaction;
import ru.dalsatro.oporalocal.olm101.synchro.CashDocs;
import ru.dalsatro.oporalocal.olm101.synchro.CashInOut;
import ru.dalsatro.oporalocal.olm101.synchro.CategoryHint;
import ru.dalsatro.oporalocal.olm101.synchro.DiscountForBarCode;
import ru.dalsatro.oporalocal.olm101.synchro.Doctor;
import ru.dalsatro.oporalocal.olm101.synchro.DopSale;
import ru.dalsatro.oporalocal.olm101.synchro.FixTime;
import ru.dalsatro.oporalocal.olm101.synchro.KFSParam;
import ru.dalsatro.oporalocal.olm101.synchro.KKMInfo;
import ru.dalsatro.oporalocal.olm101.synchro.License;
import ru.dalsatro.oporalocal.olm101.synchro.MDLP;
import ru.dalsatro.oporalocal.olm101.synchro.MarketingBacklight;
import ru.dalsatro.oporalocal.olm101.synchro.MatrixIco;
import ru.dalsatro.oporalocal.olm101.synchro.NameClassifier;
import ru.dalsatro.oporalocal.olm101.synchro.Permission;
import ru.dalsatro.oporalocal.olm101.synchro.PrepareSearchFragment;
import ru.dalsatro.oporalocal.olm101.synchro.PresentProducts;
import ru.dalsatro.oporalocal.olm101.synchro.PulsarCard;
import ru.dalsatro.oporalocal.olm101.synchro.RLS;
import ru.dalsatro.oporalocal.olm101.synchro.Recipe;
import ru.dalsatro.oporalocal.olm101.synchro.Registry;
import ru.dalsatro.oporalocal.olm101.synchro.Sales;
import ru.dalsatro.oporalocal.olm101.synchro.SavePlace;
import ru.dalsatro.oporalocal.olm101.synchro.ServerOptions;
import ru.dalsatro.oporalocal.olm101.synchro.Session;
import ru.dalsatro.oporalocal.olm101.synchro.SyncCount;
import ru.dalsatro.oporalocal.olm101.synchro.SynchroBase;
import ru.dalsatro.oporalocal.olm101.synchro.TherapeuticChain;
import ru.dalsatro.oporalocal.olm101.synchro.TovarEdIzm;
import ru.dalsatro.oporalocal.olm101.synchro.TovarEdIzmCleaning;
import ru.dalsatro.oporalocal.olmconfig.Config;
import ru.dalsatro.oporalocal.util.SafeJO;

public class SynchroThread implements Runnable
{
	/**
	 * Milliseconds, as Object.wait and Thread.sleep expect.
	 */
	public static final int SECOND = 1000;
	public static final int MINUTE = 60 * SECOND;
	
	/**
	 * toString gives the lowercase value, which OLM101 returns as sync_state.
	 */
	public enum SyncState
	{
		BUSY_QUICK("busy_quick"),
		FREE("free"),
		UNKNOWN("unknown"),
		BUSY("busy");

		final String value;

		private SyncState(String value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}

	/**
	 * lock makes each run body exclusive, so a newly started thread waits until the previous one
	 * returns. wait_lock holds the pause between passes and quick_lock holds the two-second wait
	 * in the quick step, so interruptWait can wake either one.
	 */
	private final static Object lock = new Object();
	private final static Object wait_lock = new Object();
	private final static Object quick_lock = new Object();
	private volatile static boolean isStop = false;
	/**
	 * The thread started last. A loop whose thread was replaced by a newer start ends instead of
	 * running or rescheduling next to it.
	 */
	private volatile static Thread thread;
	private volatile static SyncState state = SyncState.UNKNOWN;

	/**
	 * Milliseconds until the next pass starts; recomputed at the end of every pass.
	 */
	private volatile static long pause = 5 * SECOND;
	/**
	 * nanoTime at the end of the last normal or full pass; quick passes do not move it.
	 */
	private volatile static long startInterval = 0;

	public volatile static boolean isBalanceOk = false;

	private final ISQL sql;
	private final ILog log;
	private final JsonObject body;
	/**
	 * Passes since the last full pass; the constructor sets it to 1 and reset() sets it to 0.
	 */
	private static int syncCount;
	public static int syncCounter;

	/**
	 * Used by create and testSync: clears the stop flag, forces the next pass to be FULL and
	 * clears Variables.
	 */
	public SynchroThread(ISQL sql, ILog log, JsonObject body)
	{
		this.sql = sql;
		this.log = log;
		this.body = body;
		isStop = false;
		syncCount = 1;
		isBalanceOk = true;
		Param.setSyncType(Param.SyncType.FULL);
		Variables.reset();
	}

	/**
	 * Used for rescheduled passes; body is null, so run skips initParam and reuses the static
	 * config.
	 */
	public SynchroThread()
	{
		this.sql = null;
		this.log = null;
		this.body = null;
	}

	// один проход синхронизации, затем пауза и перезапуск в новом потоке
	@Override
	public void run()
	{
		synchronized (lock)
		{
			// The check is repeated before each step because stop() or a newer start() can happen
			// during the sync or the pause.
			if(!isStop && thread == Thread.currentThread())
			{
				if(body != null)
				{
					initParam();
				}
				synchro();
			}
			if(!isStop && thread == Thread.currentThread())
			{
				// Returns early when stop() or interruptWait() notifies wait_lock.
				synchronized (wait_lock) {wait(wait_lock, pause);}
			}
			if(!isStop && thread == Thread.currentThread())
			{
				start();
			}
		}
	}

	private void synchro()
	{
		// Calling stop() makes the checks in run end the chain after this pass.
		if(OLM101.config.getDefaultBranchId() <= 0)
		{
			OLM101.writeLog("Филиал по умолчанию не определен. Запуск не возможен");
			stop();
			return;
		}
		SynchroBase.errorCount = 0;

		if(Param.getSyncType() == Param.SyncType.QUICK)
		{
			synchroQuick();
		}
		else
		{
			OLM101.writeLog("начало работы.");
			state = SyncState.BUSY;

			if(Param.getSyncType() == Param.SyncType.FULL) { synchroFull(); }
			else if(Param.getSyncType() == Param.SyncType.NORMAL) { synchroNormal(); }

			// Stamped only after normal or full passes, so quick passes measure time from the last
			// full or normal pass.
			startInterval = System.nanoTime();
			syncCount++;

			if(SynchroBase.errorCount == 0)
			{
				OLM101.writeLog("полностью завершена; В процессе синхронизации ошибок не было.");
			}
			else
			{
				OLM101.writeLog("полностью завершена; В процессе синхронизации были ошибки. Кол-во ошибок: " + SynchroBase.errorCount);
			}
			state = SyncState.FREE;
		}

		if(Param.isUseQuickSync)
		{
			pause = 5 * SECOND;
			OLM101.writeLog("pause :" + pause);
		}
		else
		{
			pause = MINUTE * Param.syncInterval;
		}

		// With syncInterval 10, quick passes repeat every 5 s for 10 min after a normal or full
		// pass. With quick sync off and a reset count of 3, the constructor sets syncCount to 1, a
		// FULL pass raises it to 2, so NORMAL comes next, which raises it to 3, so FULL comes next
		// and syncCount returns to 1.
		if(Param.isUseQuickSync && TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startInterval) < (Param.syncInterval * MINUTE))
		{
			Param.setSyncType(Param.SyncType.QUICK);
		}
		else if(syncCount < Param.getResetSyncCount())
		{
			Param.setSyncType(Param.SyncType.NORMAL);
		}
		else
		{
			Param.setSyncType(Param.SyncType.FULL);
			syncCount = 1;
		}

		OLM101.writeLog("SyncType :" + Param.getSyncType());
	}

	private void synchroNormal()
	{
		new KFSParam().synchro();
		new ServerOptions().synchro();

		// Every normal pass, and so every full pass, also runs the quick step.
		doSynchroQuick();

		new Session().synchro();
		new KKMInfo().synchro();
		new Registry().synchro();
		new PrepareSearchFragment().synchro();
		new TovarEdIzm().synchro();
		new TovarEdIzmCleaning().synchro();
		new FixTime().synchro();
		new CashInOut().synchro();
		new CashDocs().synchro();
		new DiscountForBarCode().synchro();
		new AmountInCash().synchro();
		if(Param.isUseDoctor) new Doctor().synchro();
		new CategoryHint().synchro();
		new DopSale().synchro();
		new MarketingBacklight().synchro();
		new PresentProducts().synchro();
		new Recipe().synchro();
		new PulsarCard().synchro();
		new BonusPlusTransaction().synchro();
	}

	/**
	 * Resets the same shared flags as the constructor, publishes config through initParam, then
	 * runs only RLS; errors are printed, not rethrown.
	 */
	public static void testSync(ISQL sqlParam, ILog logParam, JsonObject body)
	{
		SynchroThread st = new SynchroThread(sqlParam, logParam, body);

		try
		{
			st.initParam();
			new RLS().synchro();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void synchroFull()
	{
		synchroNormal();
		new SavePlace().synchro();
		new MatrixIco().synchro();
		new Permission().synchro();
		new MDLP().synchro();
		new ActualDriversAndFirmwares().synchro();
		new TherapeuticChain().synchro();
		new License().synchro();
		new NameClassifier().synchro();
		new RLS().synchro();
	}

	private void synchroQuick()
	{
		long start = System.nanoTime();
		OLM101.writeLog("Быстрая синхронизация запущена...");

		// Logging is muted for the quick step; finally restores the flag and sets FREE even if a
		// step throws.
		OLM101.isHideLog = true;
		state = SyncState.BUSY_QUICK;

		try
		{
			doSynchroQuick();
		}
		finally
		{
			state = SyncState.FREE;
			OLM101.isHideLog = false;
		}

		OLM101.writeLog("Быстрая синхронизация завершена. Длительность: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + " мс");
	}

	private void doSynchroQuick()
	{
		// Sales and SyncCount run only while isBalanceOk is set; Balance runs in every case after
		// the wait.
		if(isBalanceOk)
		{
			new Sales().synchro();
			new SyncCount().synchro();
		}

		// Waits up to 2 s; interruptWait cuts it short.
		synchronized (quick_lock) { wait(quick_lock, 2*SECOND); }

		new Balance().synchro();
	}

	private void initParam()
	{
		// Copies this instance's sql and log, and a Config built from the body's "config" object,
		// into the OLM101 statics before Param.init.
		SafeJO so = SafeJO.valueOf(body);
		OLM101.SQL = sql;
		OLM101.Log = log;
		OLM101.config = new Config(so.getJsonObject("config"));
		Param.init();
	}

	/**
	 * The caller must hold the monitor. An interrupt is swallowed, so the wait can end early
	 * without notice.
	 */
	public static void wait(Object monitor, long millis)
	{
		try {monitor.wait(millis);}
		catch (InterruptedException ignored) {}
	}

	/**
	 * thread is set before the thread starts, so the new thread passes its identity checks and any
	 * older loop stops at its next check.
	 */
	public static void start()
	{
		Thread t = new Thread(new SynchroThread());
		thread = t;
		t.start();
	}

	public static void start(ISQL sql, ILog log, JsonObject body)
	{
		Thread t = new Thread(new SynchroThread(sql, log, body));
		thread = t;
		t.start();
	}

	public static void interruptWait()
	{
		// Wakes a loop in its pause and a quick step in its wait; callers only need this after
		// setting isStop or changing thread.
		synchronized (wait_lock){ wait_lock.notifyAll();}
		synchronized (quick_lock){ quick_lock.notifyAll();}
	}

	public static void stop()
	{
		isStop = true;
		interruptWait();
	}

	public static void reset()
	{
		Variables.reset();
		syncCount = 0;
		SynchroBase.errorCount = 0;
	}

	public static SyncState getStateSync()
	{
		return state;
	}

	public static void setIsStop(boolean isStop)
	{
		SynchroThread.isStop = isStop;
	}

	public static boolean isStop()
	{
		return isStop;
	}
}
