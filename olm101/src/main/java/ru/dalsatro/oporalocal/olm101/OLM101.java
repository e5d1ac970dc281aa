package ru.dalsatro.oporalocal.olm101;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.ILog;
import ru.dalsatro.oporalocal.ISQL;
import ru.dalsatro.oporalocal.OLMBase;
import ru.dalsatro.oporalocal.olm101.config.Param;
import ru.dalsatro.oporalocal.olmconfig.Config;
import ru.dalsatro.oporalocal.util.SafeJO;

/**
 * Module entry point for workplace synchronization; the static fields hold the shared state used
 * by the sync thread and are cleared in reset().
 */
public class OLM101 extends OLMBase
{
	public static ISQL SQL;
	public static ILog Log;	
	public static Config config;
	public static String prefix = "Синхронизация АРМ ";
	/**
	 * Set while a quick sync runs so that the repeated five-second passes do not flood the log.
	 */
	public static volatile boolean isHideLog = false;

	@Override
	public void doAfterLoad() throws Throwable
	{
		System.out.println(prefix + "Загрузка модуля");
	}

	@Override
	public void doBeforeFinish() throws Throwable
	{		
		System.out.println(prefix + "Завершение работы...");
		SynchroThread.stop();
		// The wait is capped at 600 iterations of 1000 ms, so shutdown continues after 10 minutes
		// even if a pass is still busy; an interrupt does not end the loop early.
		waitSynchroThreadStop();
		reset();
	}
	
	// ожидание окончания текущей синхронизации, не дольше 10 минут
	private void waitSynchroThreadStop()
	{		
		long pause = 0;
		// Waits only while a pass is BUSY or BUSY_QUICK; FREE or UNKNOWN returns at once.
		while ((SynchroThread.getStateSync() == SynchroThread.SyncState.BUSY || SynchroThread.getStateSync() == SynchroThread.SyncState.BUSY_QUICK) && pause < 10 * SynchroThread.MINUTE)
		{
			try
			{
				Thread.sleep(SynchroThread.SECOND);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			pause += SynchroThread.SECOND;
		}		
	}

	@Override
	public JsonObject doWork(ISQL sqlParam, ILog logParam, JsonObject body) throws Throwable
	{
		SafeJO so = SafeJO.valueOf(body).getSafeJsonObject("param");
		String command = so.getString("command");
		System.out.println(prefix + " command=" + command);

		JsonObjectBuilder jb = Json.createObjectBuilder();
		
		String msg = "";
		
		if (command.equalsIgnoreCase("state"))
		{
			jb.add("sync_state", SynchroThread.getStateSync().toString());
		}
		else if (command.equalsIgnoreCase("start"))
		{
			// "start" only restarts a module that "create" has already configured; config is set
			// by the sync thread when it first runs.
			if(config != null)
			{	
				// The running loop is stopped and drained before the flag is cleared; a loop still
				// pausing is replaced by the new thread and ends instead of rescheduling beside it.
				SynchroThread.stop();
				waitSynchroThreadStop();
				Param.setSyncType(so.getString("sync_type"));
				SynchroThread.setIsStop(false);
				SynchroThread.start(); 
			}
			else
			{
				msg = "Еще незапущена";
				System.out.println(prefix + msg);
			}
		}
		else if (command.equalsIgnoreCase("create"))
		{
			// "create" runs once per lifetime; after reset() clears config it is accepted again. A
			// second create before the first pass set config replaces the first thread.
			if(config == null)
			{
				SynchroThread.start(sqlParam, logParam, body);
			}
			else
			{
				msg = "Уже выполняется";
				System.out.println(prefix + msg);
			}
		}
		else if (command.equalsIgnoreCase("test"))
		{
			SynchroThread.testSync(sqlParam, logParam, body);
		}
		else
		{
			msg = "Неизвестная команда";
			System.out.println(prefix + msg);
		}

		if(!msg.isEmpty())
		{
			jb.add("msg", msg);
		}
			
		return jb.build();
	}	

	/**
	 * Log is null until the first pass runs initParam() and again after reset(), so calls outside
	 * that window fail.
	 */
	public static void writeLog(String msg)
	{
		if(!isHideLog)
		{
			Log.writeLog(prefix + msg);	
		}
	}

	public static void writeError(Throwable t)
	{
		if(!isHideLog)
		{
			Log.writeError(t);
		}
	}

	private synchronized static void reset()
	{
		SQL = null;
		Log = null;
		config = null;
		SynchroThread.reset();
		Param.reset();
		System.out.println(prefix + "Завершение работы: OK");
	}
}
