#!/usr/bin/env bash
# Ставит, если их нет, и запускает PostgreSQL (кластер 15/main, пользователь postgres с паролем
# postgres, как подключается JDBCClientFactory) и memcached на localhost; шрифт DejaVu Sans с
# кириллицей для createPDF.
set -e
if ! command -v pg_ctlcluster >/dev/null || ! command -v memcached >/dev/null \
        || [ ! -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 memcached fonts-dejavu-core >/dev/null
fi
pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main >/dev/null
pg_lsclusters -h | grep -q '^15 *main .*online' || pg_ctlcluster 15 main start
su postgres -c "psql -q -c \"alter user postgres password 'postgres'\""
pgrep -x memcached >/dev/null || memcached -d -u root -l 127.0.0.1 -p 11211
