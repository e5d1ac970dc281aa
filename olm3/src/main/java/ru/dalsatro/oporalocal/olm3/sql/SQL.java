/*
 * Static holder for the run's database access, set by init.
 */
package ru.dalsatro.oporalocal.olm3.sql;

import ru.dalsatro.oporalocal.ISQL;

public class SQL {

    public static ISQL instance;

    public static void init(ISQL sql) {
        instance = sql;
    }
}
