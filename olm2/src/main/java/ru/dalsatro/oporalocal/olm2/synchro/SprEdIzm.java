/*
 * Copies the unit-of-measure reference table ("spredizm") from the remote database into the local
 * one. Each pass reads the local update counter, sends it to the remote function as upd_count, and
 * writes the reply locally only when the r1 array holds rows.
 */
package ru.dalsatro.oporalocal.olm2.synchro;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import ru.dalsatro.oporalocal.util.SafeJO;

public class SprEdIzm extends SynchroBase {

    public SprEdIzm() {
        super("spredizm");
    }

    @Override
    protected int doWork() throws Throwable {
        // Определяем счётчик обновлений справочника единиц измерения
        getUpdCount();

        // Запрашиваем новые единицы измерения
        JsonObject data = getData("olm2_edizm_1_v1", getParam());

        // Разбираем ответ
        var sjo = SafeJO.valueOf(data);
        int dataSize = sjo.getJsonArraySize("r1");

        // Заносим данные в локальную базу
        if(dataSize > 0) setData("olm2_edizm_2_v1", data);

        // The returned r1 size drives the base class loop, and a zero ends synchronization.
        return dataSize;
    }

    private JsonObjectBuilder getParam(){
        return Json
                .createObjectBuilder()
                .add("upd_count", updCount);
    }
}
