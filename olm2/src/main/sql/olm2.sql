-- Локальные функции плагина OLM2: запись справочников из облака. Загружать после core.sql; файл можно загружать повторно.
-- Таблицы справочников (кроме db_update) лежат в core.sql, их очищает ol_2_v1.

-- скрипты обновления локальной базы; applied сохраняется при повторной загрузке строки
create table if not exists db_update (id bigint primary key, script text, applied boolean not null default false, upd_count bigint, data jsonb);

-- сохраняет скрипты обновления базы, счетчик db_update_opora_web
create or replace function func_olm2_db_update_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into db_update(id, script, upd_count, data)
    select (r->>'id')::bigint, r->>'script', (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set script = excluded.script, upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('db_update_opora_web', p->'r1');
$$;

-- выполняет еще не выполненные скрипты обновления по порядку id и отмечает их выполненными
create or replace function func_olm2_db_update_3_v1(p jsonb) returns jsonb
language plpgsql as $$
declare
    s record;
begin
    for s in select id, script from db_update where not applied order by id loop
        execute s.script;
        update db_update set applied = true where id = s.id;
    end loop;
    return '{"result":"ok"}'::jsonb;
end;
$$;

-- филиалы, счетчик branch
create or replace function func_olm2_branch_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into branch(id, name, upd_count, data)
    select (r->>'id')::bigint, r->>'name', (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set name = excluded.name, upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('branch', p->'r1');
$$;

-- подразделения филиалов, счетчик division
create or replace function func_olm2_division_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into division(id, branch_id, name, upd_count, data)
    select (r->>'id')::bigint, (r->>'branch_id')::bigint, r->>'name', (r->>'upd_count')::bigint, r
    from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set branch_id = excluded.branch_id, name = excluded.name,
        upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('division', p->'r1');
$$;

-- пользователи клиента (pass уже md5), счетчик customeruser
create or replace function func_olm2_customer_user_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into customer_user(id, inn, keybonusplus, username, pass, disable, upd_count)
    select customeruserid, inn, keybonusplus, username, pass, disable, upd_count
    from jsonb_to_recordset(p->'r1') as r(customeruserid bigint, inn text, keybonusplus text, username text,
                                          pass text, disable boolean, upd_count bigint)
    on conflict (id) do update set inn = excluded.inn, keybonusplus = excluded.keybonusplus, username = excluded.username,
        pass = excluded.pass, disable = excluded.disable, upd_count = excluded.upd_count;
    select spr_upd_count_move('customeruser', p->'r1');
$$;

-- группы пользователей, счетчик customeruseringroup
create or replace function func_olm2_user_in_group_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into user_in_group(id, customeruserid, group_id, upd_count, data)
    select (r->>'id')::bigint, (r->>'customeruserid')::bigint, (r->>'group_id')::bigint, (r->>'upd_count')::bigint, r
    from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set customeruserid = excluded.customeruserid, group_id = excluded.group_id,
        upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('customeruseringroup', p->'r1');
$$;

-- филиалы пользователей, счетчик customeruserinbranch
create or replace function func_olm2_user_in_branch_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into user_in_branch(id, customeruserid, branch_id, upd_count, data)
    select (r->>'id')::bigint, (r->>'customeruserid')::bigint, (r->>'branch_id')::bigint, (r->>'upd_count')::bigint, r
    from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set customeruserid = excluded.customeruserid, branch_id = excluded.branch_id,
        upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('customeruserinbranch', p->'r1');
$$;

-- клиенты (id, upd_count, data), счетчик customer
create or replace function func_olm2_customer_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into customer(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('customer', p->'r1');
$$;

-- список плагинов (id, upd_count, data), счетчик plugin_list
create or replace function func_olm2_plugin_list_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into plugin_list(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('plugin_list', p->'r1');
$$;

-- реестр товаров (id, upd_count, data), счетчик registry
create or replace function func_olm2_registry_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into registry(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('registry', p->'r1');
$$;

-- препараты (id, upd_count, data), счетчик drug
create or replace function func_olm2_drug_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into drug(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('drug', p->'r1');
$$;

-- формы выпуска (id, upd_count, data), счетчик form
create or replace function func_olm2_form_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into form(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('form', p->'r1');
$$;

-- производители (id, upd_count, data), счетчик fabr
create or replace function func_olm2_fabr_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into fabr(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('fabr', p->'r1');
$$;

-- МНН (id, upd_count, data), счетчик mnn
create or replace function func_olm2_mnn_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into mnn(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('mnn', p->'r1');
$$;

-- единицы измерения (id, upd_count, data), счетчик spredizm
create or replace function func_olm2_edizm_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into spr_ed_izm(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('spredizm', p->'r1');
$$;

-- РЛС (id, upd_count, data), счетчик updRLS
create or replace function func_olm2_rls_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into rls(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('updRLS', p->'r1');
$$;

-- НЛС (id, upd_count, data), счетчик nls
create or replace function func_olm2_nls_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into nls(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('nls', p->'r1');
$$;

-- реестр цен (id, upd_count, data), счетчик reestr_price
create or replace function func_olm2_reestr_price_1_v1(p jsonb) returns jsonb
language sql as $$
    insert into reestr_price(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('reestr_price', p->'r1');
$$;

-- история реестра цен (id, upd_count, data), счетчик reestrpricehistory
create or replace function func_olm2_reestr_price_4_v1(p jsonb) returns jsonb
language sql as $$
    insert into reestr_price_history(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('reestrpricehistory', p->'r1');
$$;

-- типы маркетинга (id, upd_count, data), счетчик MarketingType
create or replace function func_olm2_marketing_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into marketing_type(id, upd_count, data)
    select (r->>'id')::bigint, (r->>'upd_count')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set upd_count = excluded.upd_count, data = excluded.data;
    select spr_upd_count_move('MarketingType', p->'r1');
$$;
