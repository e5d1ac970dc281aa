package ru.dalsatro.oporalocal.olm101.synchro;

import ru.dalsatro.oporalocal.olm101.OLM101;

/**
 * Реализует логику очистки старых даннях таблицы TovarEdIzm на локалке.
 */
public class TovarEdIzmCleaning extends SynchroBase {

    /**
     * Runs only the local cleanup query; nothing is sent to the server.
     */
    @Override
    protected void doWork() throws Throwable {
        OLM101.SQL.executeLocal("olm101_tovar_ed_izm_4_v1");
    }

}
