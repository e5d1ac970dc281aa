-- Локальная БД программы: таблицы и функции ядра. Файл можно загружать повторно.

-- параметры программы (set_config, ol_4_v1, op_login_3_v1, guid клиента)
create table if not exists inform (
    key   text primary key,
    value text
);

-- счетчики синхронизации справочников: наибольший upd_count, сохраненный для spr_name
create table if not exists spr_upd_count (
    spr_name   text primary key,
    upd_count  bigint not null default 0
);

create or replace function func_get_spr_upd_count_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('upd_count',
        coalesce((select upd_count from spr_upd_count where spr_name = p->>'spr_name'), 0));
$$;

-- данные клиента, которые заливает OLM2 (их очищает ol_2_v1 при смене клиента)
create table if not exists branch (id bigint primary key, name text, upd_count bigint, data jsonb);
create table if not exists division (id bigint primary key, branch_id bigint, name text, upd_count bigint, data jsonb);
create table if not exists customer_user (
    id            bigint primary key,  -- customeruserid
    inn           text,
    keybonusplus  text,
    username      text,
    pass          text,                -- md5 пароля (hex), как присылает OLM2
    disable       boolean,
    upd_count     bigint
);
create table if not exists user_in_group (id bigint primary key, customeruserid bigint, group_id bigint, upd_count bigint, data jsonb);
create table if not exists user_in_branch (id bigint primary key, customeruserid bigint, branch_id bigint, upd_count bigint, data jsonb);
create table if not exists customer (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists plugin_list (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists registry (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists drug (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists form (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists fabr (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists mnn (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists spr_ed_izm (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists rls (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists nls (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists reestr_price (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists reestr_price_history (id bigint primary key, upd_count bigint, data jsonb);
create table if not exists marketing_type (id bigint primary key, upd_count bigint, data jsonb);

-- двигает счетчик spr_name вперед до value (назад не двигает)
create or replace function spr_upd_count_set(name text, value bigint) returns jsonb
language sql as $$
    insert into spr_upd_count(spr_name, upd_count) values (name, value)
    on conflict (spr_name) do update set upd_count = greatest(spr_upd_count.upd_count, excluded.upd_count)
    returning jsonb_build_object('upd_count', upd_count);
$$;

-- двигает счетчик spr_name до наибольшего upd_count строк r1 (для писателей справочников)
create or replace function spr_upd_count_move(name text, r1 jsonb) returns jsonb
language sql as $$
    select spr_upd_count_set(name, m)
    from (select max((r->>'upd_count')::bigint) m from jsonb_array_elements(r1) r) x
    where m is not null;
$$;

-- сохраняет параметр {key, value} в inform
create or replace function func_set_config(p jsonb) returns jsonb
language sql as $$
    insert into inform(key, value) values (p->>'key', p->>'value')
    on conflict (key) do update set value = excluded.value;
    select '{"result":"ok"}'::jsonb;
$$;

-- филиал по умолчанию {branchId: текст, branch: имя}; нет строки, если не выбран
create or replace function func_ol_4_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('branchId', i.value, 'branch', coalesce(b.name, ''))
    from inform i left join branch b on b.id::text = i.value
    where i.key = 'defaultBranch';
$$;

-- {newUser: true}, если база записана на другой guid клиента или guid еще не записан
create or replace function func_ol_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('newUser',
        (select value from inform where key = 'guid') is distinct from p->>'guid');
$$;

-- готовит базу для клиента guid: стирает данные прежнего клиента и все счетчики, записывает guid
create or replace function func_ol_2_v1(p jsonb) returns jsonb
language sql as $$
    delete from branch;
    delete from division;
    delete from customer_user;
    delete from user_in_group;
    delete from user_in_branch;
    delete from customer;
    delete from plugin_list;
    delete from registry;
    delete from drug;
    delete from form;
    delete from fabr;
    delete from mnn;
    delete from spr_ed_izm;
    delete from rls;
    delete from nls;
    delete from reestr_price;
    delete from reestr_price_history;
    delete from marketing_type;
    delete from spr_upd_count;
    insert into inform(key, value) values ('guid', p->>'guid')
    on conflict (key) do update set value = excluded.value;
    select '{"result":"ok"}'::jsonb;
$$;

-- пользователи филиала по умолчанию (кроме отключенных): {users: [{userId, userName}]}
create or replace function func_op_login_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('users', coalesce(jsonb_agg(
               jsonb_build_object('userId', u.id, 'userName', u.username) order by u.username, u.id), '[]'))
    from customer_user u
    where u.disable is not true
      and exists (select 1 from user_in_branch ub join inform i on i.key = 'defaultBranch'
                  where ub.customeruserid = u.id and ub.branch_id::text = i.value);
$$;

-- вход {user, password}: {userId, userName, authToken, userGroup}; нет строки при неверной паре или отключенном пользователе
create or replace function func_op_login_2_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('userId', u.id, 'userName', u.username, 'authToken', gen_random_uuid()::text,
               'userGroup', coalesce((select jsonb_agg(g.group_id order by g.group_id)
                                      from user_in_group g where g.customeruserid = u.id), '[]'))
    from customer_user u
    where u.id = (p->>'user')::bigint and u.pass = md5(p->>'password') and u.disable is not true;
$$;

-- отмечает в inform, что филиал выбран
create or replace function func_op_login_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into inform(key, value) values ('branchSelected', '1')
    on conflict (key) do update set value = excluded.value;
    select '{"result":"ok"}'::jsonb;
$$;
