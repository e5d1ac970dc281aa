-- Локальные функции плагина OLM3. Загружать после core.sql; файл можно загружать повторно.

-- остатки филиала (полная выгрузка olm3_full_v1)
create table if not exists olm3_balance (branch_id bigint, id bigint, data jsonb, primary key (branch_id, id));

-- полный остаток {branchId, r1: [{id, ...}]} заменяет прежние строки филиала
create or replace function func_olm3_balancefull_1_v1(p jsonb) returns jsonb
language sql as $$
    delete from olm3_balance where branch_id = (p->>'branchId')::bigint;
    insert into olm3_balance(branch_id, id, data)
    select (p->>'branchId')::bigint, (r->>'id')::bigint, r from jsonb_array_elements(p->'r1') r;
    select jsonb_build_object('count', (select count(*) from olm3_balance where branch_id = (p->>'branchId')::bigint));
$$;
