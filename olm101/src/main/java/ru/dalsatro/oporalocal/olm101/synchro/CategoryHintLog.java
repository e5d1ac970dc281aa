/*
 * Synchronization step whose doWork override performs no work when run.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

public class CategoryHintLog extends SynchroBase {

    @Override
    protected void doWork() throws Throwable {
    }
}
