#!/usr/bin/env bash
# Запуск программы целиком: PostgreSQL и memcached, функции локальной БД, заглушка облака на 8080,
# плагины в $OporaLocal/Plugin и war в Jetty на 8081. OporaLocal по умолчанию - sample/OporaLocal.
set -e
cd "$(dirname "$0")"
./services.sh
mvn -B -q install -DskipTests
./load-sql.sh
export OporaLocal="${OporaLocal:-$PWD/sample/OporaLocal}"
mkdir -p "$OporaLocal/Plugin"
cp olm101/target/OLM101.jar olm2/target/OLM2.jar olm3/target/OLM3.jar olm51/target/OLM51.jar "$OporaLocal/Plugin/"
java -cp "stubs/target/stubs-1.0.jar:stubs/target/lib/*" ru.dalsatro.stubs.CloudStub stubs/data 8080 &
trap 'kill $!' EXIT
mvn -B -pl oporalocal -DskipTests jetty:run-war
