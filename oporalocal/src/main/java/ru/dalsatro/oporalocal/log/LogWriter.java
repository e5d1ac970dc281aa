/*
 * Adapts the static Log methods to the ILog interface, so plugins get a logger object (Log.writer)
 * instead of the static class.
 */
package ru.dalsatro.oporalocal.log;

import ru.dalsatro.oporalocal.ILog;

public class LogWriter implements ILog {

    @Override
    public void writeLog(String msg) {
        Log.writeLog(msg);
    }

    @Override
    public void writeError(Throwable t) {
        Log.writeError(t);
    }
}
