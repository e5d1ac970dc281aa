-- Локальные функции плагина OLM101, часть 1: параметры и выгрузка данных кассы в облако.
-- Загружать после core.sql (таблицы division, registry); файл можно загружать повторно.
-- olm101_reg_1_v1 читает olm101_apt_spr_tovar из olm101_2_download.sql.
-- send_state строк без серверного id: 0 - новая, 1 - отдана чтением на отправку, 2 - отправлена.

-- время для SafeJO.getTimestamp: yyyy-MM-ddTHH:mm:ssZ
create or replace function olm101_ts(t timestamp) returns text
language sql immutable as $$
    select to_char(t, 'YYYY-MM-DD"T"HH24:MI:SS') || 'Z';
$$;

-- ===== Param и помощники SynchroBase =====

create table if not exists olm101_kfs_param (
    param      text not null,
    branch_id  bigint not null default 0,
    value      text,
    primary key (param, branch_id)
);

-- подразделения филиала {branch_id} -> {division: "id,id,..."}
create or replace function func_olm101_2_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('division', coalesce(string_agg(id::text, ',' order by id), ''))
    from division where branch_id = (p->>'branch_id')::bigint;
$$;

-- параметр КФС {param_name, branch_id} -> {param_value}; без филиала - branch_id 0
create or replace function func_olm101_3_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('param_value', coalesce((select value from olm101_kfs_param
        where param = p->>'param_name' and branch_id = coalesce((p->>'branch_id')::bigint, 0)), ''));
$$;

-- параметры КФС по филиалам {data: [{param, branch_id, value: строка или boolean}]}; boolean хранится как "1"/"0"
create or replace function func_olm101_kfsparam_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into olm101_kfs_param(param, branch_id, value)
    select r->>'param', coalesce((r->>'branch_id')::bigint, 0),
           case jsonb_typeof(r->'value') when 'boolean' then case when (r->'value')::boolean then '1' else '0' end
                else r->>'value' end
    from jsonb_array_elements(coalesce(p->'data', '[]')) r
    on conflict (param, branch_id) do update set value = excluded.value;
    select '{}'::jsonb;
$$;

-- параметры КФС без филиала {data: [{param, value}]} -> branch_id 0
create or replace function func_olm101_kfsparam_1_v1(p jsonb) returns jsonb
language sql as $$
    select func_olm101_kfsparam_2_v1(p);
$$;

-- ===== Sales: чеки кассы =====

-- заголовки чеков; srv_nakl_title_r_id - id в облаке, null пока не отправлен
create table if not exists olm101_nakl_title_r (
    nakl_title_r_id            bigint primary key,
    guid                       text not null default upper(gen_random_uuid()::text),
    create_date                timestamp,
    fn_document_date           timestamp,
    user_id                    bigint,
    doc_type_id                bigint,
    device_id                  bigint,
    number_session             bigint,
    doctor_list_id             bigint,
    code_lpu_for_nls_id        bigint,
    fn_document_number         bigint,
    fn_fiscal_sign             bigint,
    branch_id                  bigint,
    customer_storage_order_id  bigint,
    prepay_id                  bigint,
    autorization_code          text,
    is_post                    text,
    inner_number               text,
    is_new_prepay              text,
    fn_factory_number          text,
    buyer_name                 text,
    buyer_inn                  text,
    is_sale_by_static_qrcode   text,
    is_sale_by_dynamic_qrcode  text,
    dynamic_qrcode_id          text,
    qr_guid                    text,
    srv_nakl_title_r_id        bigint
);

-- строки чеков; srv_nakl_data_r_id - id в облаке, null пока не отправлена
create table if not exists olm101_nakl_data_r (
    nakl_data_r_id      bigint primary key,
    nakl_title_r_id     bigint not null,
    nakl_data_id        bigint,
    discount_id         bigint,
    tovar_ed_izm_id     bigint,
    quantity            numeric,
    sum_rozn_w_nds      numeric,
    u_quantity          numeric,
    disable             boolean not null default false,
    is_5d               boolean not null default false,
    nds                 int,
    time_add            timestamp,
    srv_nakl_data_r_id  bigint
);

-- льготные рецепты чеков (sales_5/6)
create table if not exists olm101_subsidized_medicine (
    id               bigserial primary key,
    nakl_title_r_id  bigint,
    recipe_date      timestamp,
    number           text,
    seria            text,
    patient          text,
    comment_b64      text,
    doctor_id        bigint,
    hospital_id      bigint,
    w_letter_summ    numeric,
    w_letter_num     text,
    send_state       smallint not null default 0
);

-- бонусы строк чеков (sales_8/9)
create table if not exists olm101_nakl_data_r_bonus (
    id               bigserial primary key,
    nakl_data_r_id   bigint,
    i_discount_id    bigint,
    sum_bonus        numeric,
    fixed_price      numeric,
    sum_sertificate  numeric,
    is_mir_cert      boolean not null default false,
    send_state       smallint not null default 0
);

-- коды маркировки строк чеков (sales_10/11)
create table if not exists olm101_nakl_data_r_mark (
    id              bigserial primary key,
    nakl_data_r_id  bigint,
    gtin            bigint,
    sn              text,
    qnt             int,
    ratio           int,
    spr_ed_izm_id   bigint,
    send_state      smallint not null default 0
);

-- неотправленные заголовки: {is_exists, r1: суммы по кассе и смене, r2: заголовки}
create or replace function func_olm101_sales_1_v1(p jsonb) returns jsonb
language sql as $$
    with t as (select * from olm101_nakl_title_r where srv_nakl_title_r_id is null)
    select jsonb_build_object(
        'is_exists', exists (select 1 from t),
        'r1', (select coalesce(jsonb_agg(to_jsonb(k)), '[]') from (
            select olm101_ts(max(t.create_date)) create_date, t.device_id, t.number_session,
                   coalesce(sum(d.sum_rozn_w_nds) filter (where d.disable is not true), 0) sum_kkm
            from t left join olm101_nakl_data_r d on d.nakl_title_r_id = t.nakl_title_r_id
            group by t.device_id, t.number_session) k),
        'r2', (select coalesce(jsonb_agg(to_jsonb(x) order by x.nakl_title_r_id), '[]') from (
            select olm101_ts(create_date) create_date, olm101_ts(fn_document_date) fn_document_date,
                   nakl_title_r_id, user_id, doc_type_id, number_session, srv_nakl_title_r_id, doctor_list_id,
                   code_lpu_for_nls_id, fn_document_number, fn_fiscal_sign,
                   coalesce(branch_id, (p->>'branch_id')::bigint) branch_id, customer_storage_order_id, prepay_id,
                   guid, device_id::text device_id, autorization_code, is_post, inner_number, is_new_prepay,
                   fn_factory_number, buyer_name, buyer_inn, is_sale_by_static_qrcode, is_sale_by_dynamic_qrcode,
                   dynamic_qrcode_id, qr_guid
            from t) x));
$$;

-- отметка отправленных заголовков {r1: [{naklTitleRId, local_NaklTitleRId}]} -> {cnt_update}
create or replace function func_olm101_sales_2_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_nakl_title_r t set srv_nakl_title_r_id = r."naklTitleRId"
        from jsonb_to_recordset(p->'r1') r("naklTitleRId" bigint, "local_NaklTitleRId" bigint)
        where t.nakl_title_r_id = r."local_NaklTitleRId"
        returning 1)
    select jsonb_build_object('cnt_update', count(*)) from u;
$$;

-- неотправленные строки чеков, заголовок которых уже в облаке
create or replace function func_olm101_sales_3_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(x) order by x.nakl_data_r_id), '[]')) from (
        select olm101_ts(d.time_add) time_add, t.srv_nakl_title_r_id, d.nakl_data_id, d.discount_id,
               d.tovar_ed_izm_id, d.nakl_data_r_id, d.srv_nakl_data_r_id, d.quantity, d.sum_rozn_w_nds,
               d.u_quantity, d.disable, d.is_5d, d.nds
        from olm101_nakl_data_r d join olm101_nakl_title_r t on t.nakl_title_r_id = d.nakl_title_r_id
        where d.srv_nakl_data_r_id is null and t.srv_nakl_title_r_id is not null) x;
$$;

-- отметка отправленных строк {r1: [{Srv_NaklDataRID, NaklDataRID}]} -> {cnt_update}
create or replace function func_olm101_sales_4_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_nakl_data_r d set srv_nakl_data_r_id = r."Srv_NaklDataRID"
        from jsonb_to_recordset(p->'r1') r("Srv_NaklDataRID" bigint, "NaklDataRID" bigint)
        where d.nakl_data_r_id = r."NaklDataRID"
        returning 1)
    select jsonb_build_object('cnt_update', count(*)) from u;
$$;

-- льготные рецепты к отправке (отмечаются отданными)
create or replace function func_olm101_sales_5_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_subsidized_medicine set send_state = 1
        returning id, olm101_ts(recipe_date) recipe_date, nakl_title_r_id, doctor_id, hospital_id,
                  number, seria, patient, comment_b64, w_letter_num, w_letter_summ)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) - 'id' order by u.id), '[]')) from u;
$$;

-- удаляет отправленные льготные рецепты
create or replace function func_olm101_sales_6_v1(p jsonb) returns jsonb
language sql as $$
    delete from olm101_subsidized_medicine where send_state = 1;
    select '{}'::jsonb;
$$;

-- удаляет чеки, заголовок и все строки которых в облаке
create or replace function func_olm101_sales_7_v1(p jsonb) returns jsonb
language sql as $$
    with t as (
        delete from olm101_nakl_title_r t where srv_nakl_title_r_id is not null
          and not exists (select 1 from olm101_nakl_data_r d
                          where d.nakl_title_r_id = t.nakl_title_r_id and d.srv_nakl_data_r_id is null)
        returning nakl_title_r_id),
    d as (delete from olm101_nakl_data_r where nakl_title_r_id in (select nakl_title_r_id from t) returning 1)
    select jsonb_build_object('cnt_delete', (select count(*) from t));
$$;

-- бонусы строк к отправке (отмечаются отданными)
create or replace function func_olm101_sales_8_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_nakl_data_r_bonus set send_state = 1
        returning id, nakl_data_r_id, i_discount_id, sum_bonus, fixed_price, sum_sertificate, is_mir_cert)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) - 'id' order by u.id), '[]')) from u;
$$;

-- удаляет отправленные бонусы строк
create or replace function func_olm101_sales_9_v1(p jsonb) returns jsonb
language sql as $$
    delete from olm101_nakl_data_r_bonus where send_state = 1;
    select '{}'::jsonb;
$$;

-- коды маркировки к отправке (отмечаются отданными)
create or replace function func_olm101_sales_10_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_nakl_data_r_mark set send_state = 1
        returning id, nakl_data_r_id, gtin, spr_ed_izm_id, sn, qnt, ratio)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) - 'id' order by u.id), '[]')) from u;
$$;

-- удаляет отправленные коды маркировки
create or replace function func_olm101_sales_11_v1(p jsonb) returns jsonb
language sql as $$
    delete from olm101_nakl_data_r_mark where send_state = 1;
    select '{}'::jsonb;
$$;

-- ===== Session: смены кассы =====

-- смены; number_session - номер смены в облаке, null пока не получен
create table if not exists olm101_session (
    device_id       text not null,
    local_num       int not null,
    number_session  bigint,
    kkm_number      int,
    branch_id       bigint,
    open_time       timestamp,
    close_time      timestamp,
    primary key (device_id, local_num)
);

-- смены без номера в облаке {branch_id, division}
create or replace function func_olm101_session_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(x) order by x.device_id, x.local_num), '[]')) from (
        select olm101_ts(open_time) open_time, olm101_ts(close_time) close_time, local_num, number_session,
               kkm_number, device_id, coalesce(branch_id, (p->>'branch_id')::bigint) branch_id
        from olm101_session where number_session is null) x;
$$;

-- номера смен из облака {r1: [{number_session, local_num, device_id}]}
create or replace function func_olm101_session_2_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_session s set number_session = r.number_session
    from jsonb_to_recordset(p->'r1') r(number_session int, local_num int, device_id text)
    where s.local_num = r.local_num and s.device_id = r.device_id;
    select '{}'::jsonb;
$$;

-- ===== KKMInfo: кассовые аппараты =====

create table if not exists olm101_kkm_info (
    device_id          text primary key,
    kkm_name           text,
    version_drv        text,
    full_device_id     text,
    firmware_version   text,
    version_ffd        text,
    fiscal_date_end    text,
    kfs_drv            int,
    tax_system         int,
    is_fiscal          boolean not null default false,
    is_session_number  boolean not null default false,
    last_use_date      timestamp
);

-- все кассовые аппараты (отправляются каждый проход)
create or replace function func_olm101_kkm_info_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(x) order by x.device_id), '[]')) from (
        select olm101_ts(last_use_date) last_use_date, device_id, kkm_name, version_drv, full_device_id,
               firmware_version, version_ffd, fiscal_date_end, kfs_drv, tax_system, is_fiscal, is_session_number
        from olm101_kkm_info) x;
$$;

-- ===== Registry: товары филиала, которых нет в справочнике registry =====

-- reg_id из olm101_apt_spr_tovar (olm101_2_download.sql, загружается позже), которых нет в registry -> {reg_id_list: "id,id,..."}
create or replace function func_olm101_reg_1_v1(p jsonb) returns jsonb
language plpgsql as $$
begin
    return (select jsonb_build_object('reg_id_list', coalesce(string_agg(t.reg_id::text, ',' order by t.reg_id), ''))
            from olm101_apt_spr_tovar t where not exists (select 1 from registry g where g.id = t.reg_id));
end;
$$;

-- строки RDB olm101_reg_1_v1 {r1: [{reg_id, ...}]} в справочник registry
create or replace function func_olm101_reg_2_v1(p jsonb) returns jsonb
language sql as $$
    insert into registry(id, upd_count, data)
    select coalesce(r->>'reg_id', r->>'id')::bigint, (r->>'upd_count')::bigint, r
    from jsonb_array_elements(coalesce(p->'r1', '[]')) r
    on conflict (id) do update set upd_count = coalesce(excluded.upd_count, registry.upd_count), data = excluded.data;
    select '{}'::jsonb;
$$;

-- ===== FixTime: отметки времени по чекам =====

create table if not exists olm101_fix_time (
    id               bigserial primary key,
    fix_time         timestamp,
    branch_id        bigint,
    nakl_title_r_id  bigint,
    user_id          bigint,
    device_id        text,
    fix_type         int,
    send_state       smallint not null default 0
);

-- отметки к отправке (отмечаются отданными)
create or replace function func_olm101_fix_time_1_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_fix_time set send_state = 1
        returning id, olm101_ts(fix_time) fix_time, branch_id, nakl_title_r_id, user_id, device_id, fix_type)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) - 'id' order by u.id), '[]')) from u;
$$;

-- удаляет отправленные отметки
create or replace function func_olm101_fix_time_2_v1(p jsonb) returns jsonb
language sql as $$
    delete from olm101_fix_time where send_state = 1;
    select '{}'::jsonb;
$$;

-- ===== CashInOut: внесения и выплаты =====

-- строка = данные внесения/выплаты с id заголовка; srv_* - id в облаке, null пока не отправлена
create table if not exists olm101_cash_in_out (
    cash_data_id    bigint primary key,
    cash_title_id   bigint not null,
    device_id       bigint,
    user_id         bigint,
    session_number  bigint,
    other_spr_id    bigint,
    type_operation  text,
    comment         text,
    cash_sum_user   text,
    cash_sum        numeric,
    create_date     timestamp,
    srv_title_id    bigint,
    srv_data_id     bigint
);

-- неотправленные внесения/выплаты
create or replace function func_olm101_cash_in_out_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(x) order by x.cash_data_id), '[]')) from (
        select olm101_ts(create_date) create_date, cash_title_id, device_id, user_id, session_number, cash_data_id,
               other_spr_id, type_operation, comment, cash_sum_user, cash_sum
        from olm101_cash_in_out where srv_data_id is null) x;
$$;

-- id из облака {r1: [{srv_title_id, cash_title_id, srv_data_id, cash_data_id}]}
create or replace function func_olm101_cash_in_out_2_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_cash_in_out c set srv_title_id = r.srv_title_id, srv_data_id = r.srv_data_id
    from jsonb_to_recordset(p->'r1') r(srv_title_id bigint, cash_title_id bigint, srv_data_id bigint, cash_data_id bigint)
    where c.cash_title_id = r.cash_title_id and c.cash_data_id = r.cash_data_id;
    select '{}'::jsonb;
$$;

-- ===== CashDocs: кассовые документы =====

-- заголовки; srv_cash_doc_title_id - id в облаке, null пока не отправлен
create table if not exists olm101_cash_doc_title (
    cash_doc_title_id      bigint primary key,
    id                     bigint,
    cash_doc_type_id       bigint,
    glav_buh_id            bigint,
    device_id              bigint,
    cashier_id             bigint,
    branch_id              bigint,
    base_buh               text,
    base_cash              text,
    kkm_name               text,
    disable                boolean not null default false,
    session_number         int,
    create_date            timestamp,
    srv_cash_doc_title_id  bigint
);

-- данные документов
create table if not exists olm101_cash_doc_data (
    cash_doc_data_id              bigint primary key,
    cash_doc_title_id             bigint not null,
    user_id                       bigint,
    srv_id                        bigint,
    base                          text,
    disable                       boolean not null default false,
    sum_nak_fp_all_end            numeric,
    sum_nak_fp_all_start          numeric,
    sum_nak_fp_all_end_auto_calc  numeric,
    send_state                    smallint not null default 0
);

-- неотправленные заголовки
create or replace function func_olm101_cash_docs_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(x) order by x.cash_doc_title_id), '[]')) from (
        select olm101_ts(create_date) create_date, cash_doc_type_id, glav_buh_id, device_id, cashier_id, id,
               cash_doc_title_id, branch_id, base_buh, base_cash, kkm_name, disable, session_number
        from olm101_cash_doc_title where srv_cash_doc_title_id is null) x;
$$;

-- id заголовков из облака {r1: [{srv_cash_doc_title_id, cash_doc_title_id}]}
create or replace function func_olm101_cash_docs_2_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_cash_doc_title t set srv_cash_doc_title_id = r.srv_cash_doc_title_id
    from jsonb_to_recordset(p->'r1') r(srv_cash_doc_title_id bigint, cash_doc_title_id bigint)
    where t.cash_doc_title_id = r.cash_doc_title_id;
    select '{}'::jsonb;
$$;

-- данные документов, заголовок которых в облаке (отмечаются отданными)
create or replace function func_olm101_cash_docs_3_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_cash_doc_data d set send_state = 1
        from olm101_cash_doc_title t
        where t.cash_doc_title_id = d.cash_doc_title_id and t.srv_cash_doc_title_id is not null
        returning d.cash_doc_data_id, t.srv_cash_doc_title_id, d.user_id, d.srv_id, d.base, d.disable,
                  d.sum_nak_fp_all_end, d.sum_nak_fp_all_start, d.sum_nak_fp_all_end_auto_calc)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) - 'cash_doc_data_id' order by u.cash_doc_data_id), '[]'))
    from u;
$$;

-- удаляет отправленные данные и заголовки в облаке без неотправленных данных
create or replace function func_olm101_cash_docs_4_v1(p jsonb) returns jsonb
language sql as $$
    delete from olm101_cash_doc_data where send_state = 1;
    delete from olm101_cash_doc_title t where srv_cash_doc_title_id is not null
      and not exists (select 1 from olm101_cash_doc_data d where d.cash_doc_title_id = t.cash_doc_title_id);
    select '{}'::jsonb;
$$;

-- ===== AmountInCash: накопленная наличность =====

-- kkm_current_accumulations_id_srv - id в облаке, null пока не отправлена
create table if not exists olm101_kkm_current_accumulations (
    kkm_current_accumulations_id      bigint primary key,
    kkm_current_accumulations_id_srv  bigint,
    user_id                           bigint,
    device_id                         text,
    number_session                    int,
    sum_itog                          numeric,
    close_time                        timestamp
);

-- неотправленная наличность
create or replace function func_olm101_amount_in_cash_1_v1(p jsonb) returns jsonb
language sql as $$
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(x) order by x.kkm_current_accumulations_id), '[]')) from (
        select olm101_ts(close_time) close_time, kkm_current_accumulations_id, kkm_current_accumulations_id_srv,
               user_id, device_id, number_session, sum_itog
        from olm101_kkm_current_accumulations where kkm_current_accumulations_id_srv is null) x;
$$;

-- id из облака {r1: [{kkm_current_accumulations_id, kkm_current_accumulations_id_srv}]}
create or replace function func_olm101_amount_in_cash_2_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_kkm_current_accumulations a set kkm_current_accumulations_id_srv = r.kkm_current_accumulations_id_srv
    from jsonb_to_recordset(p->'r1') r(kkm_current_accumulations_id bigint, kkm_current_accumulations_id_srv bigint)
    where a.kkm_current_accumulations_id = r.kkm_current_accumulations_id;
    select '{}'::jsonb;
$$;

-- ===== Recipe: рецепты чеков =====

create table if not exists olm101_recipe_title (
    nakl_title_r_id  bigint primary key,
    recept_type_id   bigint,
    recipe_date      timestamp,
    recipe_seria     text,
    recipe_number    text,
    recipe_patient   text,
    send_state       smallint not null default 0
);

create table if not exists olm101_recipe_data (
    nakl_data_r_id   bigint primary key,
    nakl_title_r_id  bigint,
    send_state       smallint not null default 0
);

-- неотправленные рецепты (отмечаются отданными)
create or replace function func_olm101_recipe_1_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_recipe_title set send_state = 1 where send_state < 2
        returning olm101_ts(recipe_date) recipe_date, nakl_title_r_id, recept_type_id,
                  recipe_seria, recipe_number, recipe_patient)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) order by u.nakl_title_r_id), '[]')) from u;
$$;

-- отмечает отданные рецепты отправленными
create or replace function func_olm101_recipe_2_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_recipe_title set send_state = 2 where send_state = 1;
    select '{}'::jsonb;
$$;

-- неотправленные строки рецептов (отмечаются отданными)
create or replace function func_olm101_recipe_3_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_recipe_data set send_state = 1 where send_state < 2
        returning nakl_title_r_id, nakl_data_r_id)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) order by u.nakl_data_r_id), '[]')) from u;
$$;

-- отмечает отданные строки рецептов отправленными
create or replace function func_olm101_recipe_4_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_recipe_data set send_state = 2 where send_state = 1;
    select '{}'::jsonb;
$$;

-- ===== PulsarCard: бонусы карт Пульсар =====

create table if not exists olm101_pulsar (
    id                 bigserial primary key,
    nakl_title_r_id    bigint,
    nakl_data_r_id     bigint,
    reg_id             bigint,
    check_list_guid    text,
    card_number        text,
    check_create_time  text,
    tov_name           text,
    state              int,
    pos                int,
    amount             numeric,
    quantity           numeric,
    discount           numeric,
    price              numeric,
    pay_amount         numeric,
    send_state         smallint not null default 0
);

-- неотправленные строки (отмечаются отданными)
create or replace function func_olm101_pulsar_1_v1(p jsonb) returns jsonb
language sql as $$
    with u as (
        update olm101_pulsar set send_state = 1 where send_state < 2
        returning id, nakl_title_r_id, nakl_data_r_id, reg_id, check_list_guid, card_number, check_create_time,
                  tov_name, state, pos, amount, quantity, discount, price, pay_amount)
    select jsonb_build_object('r1', coalesce(jsonb_agg(to_jsonb(u) - 'id' order by u.id), '[]')) from u;
$$;

-- отмечает отданные строки отправленными
create or replace function func_olm101_pulsar_2_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_pulsar set send_state = 2 where send_state = 1;
    select '{}'::jsonb;
$$;

-- ===== BonusPlusTransaction: транзакции БонусПлюс =====

-- data - строка в том виде, в каком уходит в CDB olm101_41_v1
create table if not exists olm101_bonus_plus (
    id          bigserial primary key,
    data        jsonb not null,
    send_state  smallint not null default 0
);

-- неотправленные транзакции (отмечаются отданными)
create or replace function func_olm101_bonus_plus_1_v1(p jsonb) returns jsonb
language sql as $$
    with u as (update olm101_bonus_plus set send_state = 1 where send_state < 2 returning id, data)
    select jsonb_build_object('r1', coalesce(jsonb_agg(u.data order by u.id), '[]')) from u;
$$;

-- отмечает отданные транзакции отправленными
create or replace function func_olm101_bonus_plus_2_v1(p jsonb) returns jsonb
language sql as $$
    update olm101_bonus_plus set send_state = 2 where send_state = 1;
    select '{}'::jsonb;
$$;
