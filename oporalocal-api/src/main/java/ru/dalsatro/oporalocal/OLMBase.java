/*
 * Subclasses implement doWork, turning JSON parameters into a JSON result; both lifecycle hooks
 * default to doing nothing.
 */
package ru.dalsatro.oporalocal;

import jakarta.json.JsonObject;

public abstract class OLMBase {

    public abstract JsonObject doWork(ISQL sql, ILog log, JsonObject parameters) throws Throwable;

    public void doAfterLoad() throws Throwable {
    }

    public void doBeforeFinish() throws Throwable {
    }

}
