/*
 * Records errors and messages in two ways. writeError puts a JSON error report in ERROR_QUEUE and
 * also appends the error text to a dated log file through writeLog. A LogSender daemon thread,
 * started by startSender and stopped by stopSender, takes reports off that queue and posts them to
 * a remote service. writeLog is synchronized, so lines from concurrent callers do not interleave
 * in the same daily file under ROOT_DIR/log/year/month/day.txt.
 */
package ru.dalsatro.oporalocal.log;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.dalsatro.oporalocal.config.Config;
import ru.dalsatro.oporalocal.util.Util;

public class Log {

    /**
     * Shared with LogSender, which polls it. The concurrent queue lets any thread add reports
     * without locking while the sender removes them.
     */
    public static final ConcurrentLinkedQueue<JsonObject> ERROR_QUEUE = new ConcurrentLinkedQueue<>();
    private static final LogSender sender = new LogSender();

    public static final LogWriter writer = new LogWriter();

    /**
     * Call this only once: a Thread can be started only once, so a second call throws
     * IllegalThreadStateException. Daemon status keeps the sender from holding the JVM open at
     * exit.
     */
    public static void startSender() {
        sender.setDaemon(true);
        sender.start();
    }

    public static void stopSender() {
        // This only sets the interrupt flag. The sender stops after its current send or sleep, and
        // reports still in the queue are not sent.
        sender.interrupt();
    }

    public static void writeError(Throwable t) {
        t.printStackTrace();

        ERROR_QUEUE.add(Json.createObjectBuilder()
                .add("app_id", 26)
                .add("date_throw", Instant.now().toString())

                .add("branch_id", Config.defaultBranchId)

                .add("host_name", Util.HOST_NAME)
                .add("error", t.toString())
                .add("stack", getStack(t))
                .add("os", Util.getOs())
                .add("jvm", Util.getJvm())
                .build());

        if (Config.isDebug()) {
            t.printStackTrace();
        }

        // If writing the log file fails, writeLog only prints that error, so it does not come back
        // here.
        writeLog(t.toString());
    }

    public static synchronized void writeLog(String msg) {
        LocalDate curDate = LocalDate.now();

        // Year and month folders are checked one level at a time. If either cannot be created, the
        // failure is printed and the message is dropped, and nothing reaches the console either.
        File logPath = new File(Util.ROOT_DIR + "/log/" + curDate.getYear());
        if (!logPath.isDirectory()) {
            if (!logPath.mkdirs()) {
                new Exception("Не удалось создать директорию " + logPath).printStackTrace();
                return;
            }
        }

        logPath = new File(Util.ROOT_DIR + "/log/" + curDate.getYear() + "/" + curDate.getMonthValue());
        if (!logPath.isDirectory()) {
            if (!logPath.mkdirs()) {
                new Exception("Не удалось создать директорию " + logPath).printStackTrace();
                return;
            }
        }

        msg = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + ": " + msg;

        // The file is opened in append mode, and month and day are not zero-padded, so month 3,
        // day 5 writes to .../3/5.txt.
        try (FileWriter fileWriter = new FileWriter(logPath.getAbsolutePath() + "/" + curDate.getDayOfMonth() + ".txt", true)) {
            fileWriter.write(msg + "\n");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println(msg);
    }

    /**
     * Returns the whole printed stack trace as text, or an empty string for a null throwable or
     * when printing it fails.
     */
    private static String getStack(Throwable t) {
        String stack = "";
        if (t != null) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); PrintStream ps = new PrintStream(baos)) {
                t.printStackTrace(ps);
                stack = baos.toString();
            } catch (Throwable ex) {
                Logger.getLogger("").log(Level.SEVERE, null, ex);
            }
        }
        return stack;
    }
}
