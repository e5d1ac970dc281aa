/*
 * Base for sync steps: execute runs the subclass's doWork and logs any throwable instead of
 * rethrowing it.
 */
package ru.dalsatro.oporalocal.olm3.synchro;

import ru.dalsatro.oporalocal.olm3.log.Log;

public abstract class SynchroBase {

    public void execute() {
        try {
            doWork();
        } catch (Throwable e) {
            Log.writeError(e);
        }
    }

    protected abstract void doWork() throws Throwable;
}
