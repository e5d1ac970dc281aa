#!/usr/bin/env bash
# Загружает функции локальной БД в базу postgres: ядро, затем плагины (файлы можно грузить повторно).
set -e
cd "$(dirname "$0")"
for f in oporalocal/src/main/sql/*.sql olm2/src/main/sql/*.sql olm101/src/main/sql/*.sql olm3/src/main/sql/*.sql; do
    PGPASSWORD=postgres PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -U postgres -d postgres -v ON_ERROR_STOP=1 -f "$f"
done
