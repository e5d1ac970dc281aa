package ru.dalsatro.oporalocal;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 * Интерфейс для работы с БД
 */
public interface ISQL {
    /**
     * Выполнение запроса к локальной БД как JSON запроса
     * @param request Запрос в подготовленной форме
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeLocal(JsonObject request) throws Throwable;

    /**
     * Выполнение запроса к локальной БД
     * @param query Строка SQL запроса
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeLocal(String query) throws Throwable;

    /**
     * Выполнение запроса к локальной БД
     * @param query Строка SQL запроса
     * @param parameters Параметры запроса
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeLocal(String query, JsonObjectBuilder parameters) throws Throwable;

    /**
     * Выполнение запроса к локальной БД
     * @param query Строка SQL запроса
     * @param parameters Параметры запроса
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeLocal(String query, JsonObject parameters) throws Throwable;

    /**
     * Выполнение запроса к CDB
     * @param request Запрос в подготовленной форме
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeCDB(JsonObject request) throws Throwable;

    /**
     * Выполнение запроса к CDB
     * @param query Строка SQL запроса
     * @param type Тип обращения к БД
     * @param parameters Параметры в подготовленной форме
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeCDB(String query, ISQL.FuncType type, JsonObject parameters) throws Throwable;

    /**
     * Выполнение запроса к CDB
     * @param query Строка SQL запроса
     * @param parameters Параметры в подготовленной форме
     * @param obtainResult Требуется ли получение результатов выполнения запроса
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeCDB(String query, JsonObject parameters, boolean obtainResult) throws Throwable;

    /**
     * Выполнение запроса к CDB без параметров
     * @param query Строка SQL запроса
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeCDB(String query) throws Throwable;

    /**
     * Выполнение запроса к CDB
     * @param query Строка SQL запроса
     * @param parameters Параметры запроса
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeCDB(String query, JsonObjectBuilder parameters) throws Throwable;

    /**
     * Выполнение запроса к CDB
     * @param query Строка SQL запроса
     * @param type Тип обращения к БД
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeCDB(String query, ISQL.FuncType type) throws Throwable;

    /**
     * Выполнение запроса к CDB
     * @param query Строка SQL запроса
     * @param type Тип обращения к БД
     * @param parameters Параметры запроса
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeCDB(String query, ISQL.FuncType type, JsonObjectBuilder parameters) throws Throwable;

    /**
     * Выполнение запроса к RDB
     * @param request Запрос в подготовленной форме
     * @return Ответ на запрос
     * @throws Throwable
     */
    JsonObject executeRDB(JsonObject request) throws Throwable;

    /**
     * Overloads without javadoc: the values of FuncType give the access mode; node and database,
     * where present, pick the target, and the shorter forms leave them to the implementation.
     */
    JsonObject executeRDB(String query, ISQL.FuncType type, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeRDB(String query, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeRDB(String node, String query, JsonObjectBuilder parameters) throws Throwable;

    JsonObject executeRDB(String node, String query, ISQL.FuncType type, JsonObjectBuilder parameters) throws Throwable;

    /**
     * Widest overload of the RDB group; node, database, type and parameters are all given by the
     * caller.
     */
    JsonObject executeRDB(String node, String database, String query, ISQL.FuncType type, JsonObjectBuilder parameters) throws Throwable;


    /**
     * Типы обращения к БД
     */
    enum FuncType {
        /**
         * Each constant carries a short code ("ro", "rw", "wo") that toString returns, so string
         * concatenation or String.valueOf yields the code, not the constant name.
         */
        READ_ONLY("ro"),
        READ_WRITE("rw"),
        WRITE_ONLY("wo");

        /**
         * Package-private and final; the code is fixed per constant and may be read directly
         * inside the package.
         */
        final String value;

        FuncType(String value) {
            this.value = value;
        }

        /**
         * Overridden so the enum renders as its short code; name() still returns READ_ONLY etc.
         * when the Java identifier is needed.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Имена приложений
     */
    enum APP {
        /**
         * Constant names are used as written; renaming them changes what name() and valueOf
         * return.
         */
        Opora, ProxyDB
    }

}
