/*
 * Logging contract with separate entry points for text messages and thrown errors.
 */
package ru.dalsatro.oporalocal;

public interface ILog {

    void writeLog(String log);

    void writeError(Throwable error);

}
