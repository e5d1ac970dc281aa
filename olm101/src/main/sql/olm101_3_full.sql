-- Локальные функции OLM101, часть 3: шаги только полной синхронизации (SavePlace ... RLS).
-- Загружать после core.sql, olm2.sql, olm101_1_upload.sql, olm101_2_download.sql; файл можно загружать повторно.

create table if not exists olm101_save_place (
    save_place_id bigint primary key, rbd_save_place_id float8, branch_id bigint, save_place_name text, disable boolean);
create table if not exists olm101_reg_ico (
    reg_id bigint, ico_id int, branch_id bigint, is_motivation boolean, is_spr_tov boolean, branch_plan int,
    type_motiv int, motiv_per_unit float8, porog_plan int, sip_price float8, disable boolean,
    primary key (reg_id, ico_id, branch_id));
create table if not exists olm101_matrix_reg_ico (reg_id bigint, ico_id int, branch_id bigint, primary key (reg_id, ico_id, branch_id));
create table if not exists olm101_ico (ico_id int primary key, res_name text, disable boolean, upd_count bigint);
create table if not exists olm101_permission (user_id bigint, access_point_id bigint, data jsonb, primary key (user_id, access_point_id));
create table if not exists olm101_mdlp (branch_id bigint primary key, data jsonb);
create table if not exists olm101_driver_firmware (id bigint primary key, data jsonb);
create table if not exists olm101_license (license_id bigint primary key, branch_id bigint, data jsonb);
create table if not exists olm101_ther_chain_general (
    ther_chain_id bigint primary key, rbd_ther_chain_id float8, parent_id bigint, name text, date_modify text,
    user_name text, disable boolean, visible boolean);
create table if not exists olm101_ther_chain_individual (
    ther_chain_id bigint primary key, rbd_ther_chain_id float8, parent_id bigint, name text, date_modify text,
    user_name text, disable boolean, visible boolean);
create table if not exists olm101_ther_chain_drug (
    ther_chain_drug_id bigint primary key, rbd_ther_chain_drug_id float8, ther_chain_id bigint, rbd_ther_chain_id float8,
    drug_id bigint, date_modify text, user_name text, disable boolean);
create table if not exists olm101_ther_chain_mnn (
    ther_chain_mnn_id bigint primary key, rbd_ther_chain_mnn_id float8, ther_chain_id bigint, rbd_ther_chain_id float8,
    mnn_id bigint, date_modify text, user_name text, disable boolean);
create table if not exists olm101_name_classifier (name_classifier_id bigint primary key, parent_id bigint, name text, disable boolean);
create table if not exists olm101_name_classifier_data (
    reg_id bigint, name_classifier_id bigint, disable boolean, primary key (reg_id, name_classifier_id));
create table if not exists olm101_rls (reg_id bigint primary key, disable boolean, is_blank boolean);

-- места хранения {data, upd_count}: upsert по save_place_id, счетчик save_place; {cnt_delete, cnt_insert, cnt_update}
create or replace function func_olm101_save_place_1_v1(p jsonb) returns jsonb
language sql as $$
    select spr_upd_count_set('save_place', (p->>'upd_count')::bigint);
    with s as (
        insert into olm101_save_place(save_place_id, rbd_save_place_id, branch_id, save_place_name, disable)
        select save_place_id, rbd_save_place_id, branch_id, save_place_name, disable
        from jsonb_to_recordset(p->'data') as r(save_place_id bigint, rbd_save_place_id float8, branch_id bigint,
                                                save_place_name text, disable boolean)
        on conflict (save_place_id) do update set rbd_save_place_id = excluded.rbd_save_place_id,
            branch_id = excluded.branch_id, save_place_name = excluded.save_place_name, disable = excluded.disable
        returning (xmax = 0) as ins)
    select jsonb_build_object('cnt_delete', 0, 'cnt_insert', count(*) filter (where ins),
                              'cnt_update', count(*) filter (where not ins)) from s;
$$;

-- матрица товаров с иконками (полный набор филиала): upsert по (reg_id, ico_id, branch_id); {cnt_delete, cnt_insert, cnt_update}
create or replace function func_olm101_matrix_ico_4_v1(p jsonb) returns jsonb
language sql as $$
    with s as (
        insert into olm101_reg_ico(reg_id, ico_id, branch_id, is_motivation, is_spr_tov, branch_plan, type_motiv,
                                   motiv_per_unit, porog_plan, sip_price, disable)
        select reg_id, ico_id, branch_id, is_motivation, is_spr_tov, branch_plan, type_motiv,
               motiv_per_unit, porog_plan, sip_price, disable
        from jsonb_to_recordset(p->'data') as r(reg_id bigint, ico_id int, branch_id bigint, is_motivation boolean,
                                                is_spr_tov boolean, branch_plan int, type_motiv int, motiv_per_unit float8,
                                                porog_plan int, sip_price float8, disable boolean)
        on conflict (reg_id, ico_id, branch_id) do update set is_motivation = excluded.is_motivation,
            is_spr_tov = excluded.is_spr_tov, branch_plan = excluded.branch_plan, type_motiv = excluded.type_motiv,
            motiv_per_unit = excluded.motiv_per_unit, porog_plan = excluded.porog_plan,
            sip_price = excluded.sip_price, disable = excluded.disable
        returning (xmax = 0) as ins)
    select jsonb_build_object('cnt_delete', 0, 'cnt_insert', count(*) filter (where ins),
                              'cnt_update', count(*) filter (where not ins)) from s;
$$;

-- связи товар–иконка–филиал: добавляет новые; {cnt_insert}
create or replace function func_olm101_matrix_ico_3_v1(p jsonb) returns jsonb
language sql as $$
    with s as (
        insert into olm101_matrix_reg_ico(reg_id, ico_id, branch_id)
        select reg_id, ico_id, branch_id
        from jsonb_to_recordset(p->'data') as r(reg_id bigint, ico_id int, branch_id bigint)
        on conflict do nothing
        returning 1)
    select jsonb_build_object('cnt_insert', count(*)) from s;
$$;

-- иконки {data: [{res_name, ico_id, disable, upd_count}]}: upsert по ico_id, счетчик updCountMatrixIco = max upd_count строк
create or replace function func_olm101_matrix_ico_2_v1(p jsonb) returns jsonb
language sql as $$
    select spr_upd_count_move('updCountMatrixIco', p->'data');
    with s as (
        insert into olm101_ico(ico_id, res_name, disable, upd_count)
        select ico_id, res_name, disable, upd_count
        from jsonb_to_recordset(p->'data') as r(ico_id int, res_name text, disable boolean, upd_count bigint)
        on conflict (ico_id) do update set res_name = excluded.res_name, disable = excluded.disable,
            upd_count = excluded.upd_count
        returning (xmax = 0) as ins)
    select jsonb_build_object('cnt_delete', 0, 'cnt_insert', count(*) filter (where ins),
                              'cnt_update', count(*) filter (where not ins)) from s;
$$;

-- {user: "101,103"}: id действующих пользователей (customer_user из OLM2) через запятую
create or replace function func_olm101_permission_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('user', coalesce(string_agg(id::text, ',' order by id), ''))
    from customer_user where disable is not true;
$$;

-- права пользователей {r1: [{user_id, access_point_id, ...}]}: заменяет все правила присланными
create or replace function func_olm101_permission_2_v1(p jsonb) returns jsonb
language sql as $$
    delete from olm101_permission;
    insert into olm101_permission(user_id, access_point_id, data)
    select (r->>'user_id')::bigint, (r->>'access_point_id')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (user_id, access_point_id) do update set data = excluded.data;
    select '{}'::jsonb;
$$;

-- коды МДЛП филиалов {r1: [{branch_id, ...}]}: upsert по branch_id
create or replace function func_olm101_mdlp_1_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_mdlp(branch_id, data)
    select (r->>'branch_id')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (branch_id) do update set data = excluded.data;
    select '{}'::jsonb;
$$;

-- актуальные драйверы и прошивки {r1: [{id, ...}]}: upsert по id
create or replace function func_olm101_driver_firmware_1_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_driver_firmware(id, data)
    select (r->>'id')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (id) do update set data = excluded.data;
    select '{}'::jsonb;
$$;

-- лицензии {r1: [{license_id, branch_id, ...}]}: upsert по license_id
create or replace function func_olm101_license_1_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_license(license_id, branch_id, data)
    select (r->>'license_id')::bigint, (r->>'branch_id')::bigint, r from jsonb_array_elements(p->'r1') r
    on conflict (license_id) do update set branch_id = excluded.branch_id, data = excluded.data;
    select '{}'::jsonb;
$$;

-- терапевтические цепочки, действующий справочник: upsert по ther_chain_id, счетчик updTherChainGeneral
create or replace function func_olm101_ther_chain_1_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_ther_chain_general(ther_chain_id, rbd_ther_chain_id, parent_id, name, date_modify, user_name, disable, visible)
    select ther_chain_id, rbd_ther_chain_id, parent_id, name, date_modify, user_name, disable, visible
    from jsonb_to_recordset(p->'r1') as r(ther_chain_id bigint, rbd_ther_chain_id float8, parent_id bigint, name text,
                                          date_modify text, user_name text, disable boolean, visible boolean)
    on conflict (ther_chain_id) do update set rbd_ther_chain_id = excluded.rbd_ther_chain_id, parent_id = excluded.parent_id,
        name = excluded.name, date_modify = excluded.date_modify, user_name = excluded.user_name,
        disable = excluded.disable, visible = excluded.visible;
    select spr_upd_count_set('updTherChainGeneral', (p->>'upd_count')::bigint);
    select '{}'::jsonb;
$$;

-- терапевтические цепочки, частные справочники: upsert по ther_chain_id, счетчик updTherChainIndividual
create or replace function func_olm101_ther_chain_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_ther_chain_individual(ther_chain_id, rbd_ther_chain_id, parent_id, name, date_modify, user_name, disable, visible)
    select ther_chain_id, rbd_ther_chain_id, parent_id, name, date_modify, user_name, disable, visible
    from jsonb_to_recordset(p->'r1') as r(ther_chain_id bigint, rbd_ther_chain_id float8, parent_id bigint, name text,
                                          date_modify text, user_name text, disable boolean, visible boolean)
    on conflict (ther_chain_id) do update set rbd_ther_chain_id = excluded.rbd_ther_chain_id, parent_id = excluded.parent_id,
        name = excluded.name, date_modify = excluded.date_modify, user_name = excluded.user_name,
        disable = excluded.disable, visible = excluded.visible;
    select spr_upd_count_set('updTherChainIndividual', (p->>'upd_count')::bigint);
    select '{}'::jsonb;
$$;

-- препараты терапевтических цепочек: upsert по ther_chain_drug_id, счетчик updTherChainDrug
create or replace function func_olm101_ther_chain_3_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_ther_chain_drug(ther_chain_drug_id, rbd_ther_chain_drug_id, ther_chain_id, rbd_ther_chain_id,
                                       drug_id, date_modify, user_name, disable)
    select ther_chain_drug_id, rbd_ther_chain_drug_id, ther_chain_id, rbd_ther_chain_id, drug_id, date_modify, user_name, disable
    from jsonb_to_recordset(p->'r1') as r(ther_chain_drug_id bigint, rbd_ther_chain_drug_id float8, ther_chain_id bigint,
                                          rbd_ther_chain_id float8, drug_id bigint, date_modify text, user_name text, disable boolean)
    on conflict (ther_chain_drug_id) do update set rbd_ther_chain_drug_id = excluded.rbd_ther_chain_drug_id,
        ther_chain_id = excluded.ther_chain_id, rbd_ther_chain_id = excluded.rbd_ther_chain_id, drug_id = excluded.drug_id,
        date_modify = excluded.date_modify, user_name = excluded.user_name, disable = excluded.disable;
    select spr_upd_count_set('updTherChainDrug', (p->>'upd_count')::bigint);
    select '{}'::jsonb;
$$;

-- МНН терапевтических цепочек: upsert по ther_chain_mnn_id, счетчик updTherChainMNN
create or replace function func_olm101_ther_chain_4_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_ther_chain_mnn(ther_chain_mnn_id, rbd_ther_chain_mnn_id, ther_chain_id, rbd_ther_chain_id,
                                      mnn_id, date_modify, user_name, disable)
    select ther_chain_mnn_id, rbd_ther_chain_mnn_id, ther_chain_id, rbd_ther_chain_id, mnn_id, date_modify, user_name, disable
    from jsonb_to_recordset(p->'r1') as r(ther_chain_mnn_id bigint, rbd_ther_chain_mnn_id float8, ther_chain_id bigint,
                                          rbd_ther_chain_id float8, mnn_id bigint, date_modify text, user_name text, disable boolean)
    on conflict (ther_chain_mnn_id) do update set rbd_ther_chain_mnn_id = excluded.rbd_ther_chain_mnn_id,
        ther_chain_id = excluded.ther_chain_id, rbd_ther_chain_id = excluded.rbd_ther_chain_id, mnn_id = excluded.mnn_id,
        date_modify = excluded.date_modify, user_name = excluded.user_name, disable = excluded.disable;
    select spr_upd_count_set('updTherChainMNN', (p->>'upd_count')::bigint);
    select '{}'::jsonb;
$$;

-- классификатор наименований, заголовки: upsert по name_classifier_id, счетчик NameClassifier
create or replace function func_olm101_name_class_1_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_name_classifier(name_classifier_id, parent_id, name, disable)
    select name_classifier_id, parent_id, name, disable
    from jsonb_to_recordset(p->'r1') as r(name_classifier_id bigint, parent_id bigint, name text, disable boolean)
    on conflict (name_classifier_id) do update set parent_id = excluded.parent_id, name = excluded.name,
        disable = excluded.disable;
    select spr_upd_count_set('NameClassifier', (p->>'upd_count')::bigint);
    select '{}'::jsonb;
$$;

-- классификатор наименований, товары: upsert по (reg_id, name_classifier_id), счетчик NameClassifierData
create or replace function func_olm101_name_class_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_name_classifier_data(reg_id, name_classifier_id, disable)
    select reg_id, name_classifier_id, disable
    from jsonb_to_recordset(p->'r1') as r(reg_id bigint, name_classifier_id bigint, disable boolean)
    on conflict (reg_id, name_classifier_id) do update set disable = excluded.disable;
    select spr_upd_count_set('NameClassifierData', (p->>'upd_count')::bigint);
    select '{}'::jsonb;
$$;

-- РЛС {r1: [{reg_id, disable, is_blank}], upd_count}: upsert по reg_id, счетчик updRLS
create or replace function func_olm101_rls_1_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_rls(reg_id, disable, is_blank)
    select reg_id, disable, is_blank from jsonb_to_recordset(p->'r1') as r(reg_id bigint, disable boolean, is_blank boolean)
    on conflict (reg_id) do update set disable = excluded.disable, is_blank = excluded.is_blank;
    select spr_upd_count_set('updRLS', (p->>'upd_count')::bigint);
    select '{}'::jsonb;
$$;
