/*
 * Synchronization step whose doWork body is empty, so a run does nothing.
 */
package ru.dalsatro.oporalocal.olm101.synchro;

public class CustomerNLSRecept extends SynchroBase {
    @Override
    protected void doWork() throws Throwable {

    }
}
