-- Schema of the app's local database optimus.db, at version 70. SQLiteAssetHelper runs this
-- script once, when the database does not exist yet: statements end with a semicolon at the end
-- of a line, and lines starting with -- are skipped. At version 70 DBHelper.onUpgrade has no step
-- left to run, so this file holds every table in its final form: those DBHelper's steps create
-- and alter, and those the code reads and writes without creating them.
PRAGMA user_version = 70;

CREATE TABLE [action] (
    _id INTEGER PRIMARY KEY,
    id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    data TEXT NOT NULL,
    active INTEGER NOT NULL,
    doe INTEGER NOT NULL
);

CREATE TABLE action_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    type_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    UNIQUE ( type_id )
);

CREATE TABLE activity (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    activity_id INTEGER,
    additional_text_required INTEGER,
    assigment INTEGER,
    billable INTEGER,
    description TEXT,
    doe INTEGER,
    duration INTEGER,
    group_id INTEGER,
    mandatory_option TEXT,
    name TEXT,
    parent_id INTEGER,
    priority INTEGER,
    prolific INTEGER,
    public INTEGER,
    reciever_group TEXT,
    reciever_id INTEGER,
    reference TEXT,
    reminder INTEGER,
    resource_id INTEGER,
    single_mode INTEGER,
    snooze INTEGER,
    sync INTEGER,
    unassigment INTEGER
);

CREATE TABLE activity_group (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    activity_group_id INTEGER,
    code TEXT,
    description TEXT,
    doe INTEGER,
    name TEXT,
    sync INTEGER
);

CREATE TABLE activity_purpose (
    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    activity_purpose_id BIGINT NOT NULL,
    account_id BIGINT,
    name TEXT,
    description TEXT,
    code TEXT,
    active INTEGER,
    doe INTEGER
);

CREATE TABLE approvement_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    approvement_type_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    description TEXT,
    data TEXT,
    active INTEGER,
    sync INTEGER
);

CREATE TABLE attribute (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    attribute_id INTEGER,
    account_id INTEGER,
    name TEXT,
    description TEXT,
    option_id INTEGER,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE attribute_value (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    attribute_value_id INTEGER,
    attribute_id INTEGER CONSTRAINT attribute_id_fkey REFERENCES attribute (attribute_id) ON DELETE CASCADE,
    name TEXT,
    description TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE attribute_value_log (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    attribute_value_log_id BIGINT NOT NULL,
    attribute_value_id INTEGER CONSTRAINT attribute_value_id_fkey REFERENCES attribute_value (attribute_value_id) ON DELETE CASCADE,
    attribute_id INTEGER,
    item_id INTEGER,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE bluetooth_scanner (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    uid TEXT,
    drc INTEGER
);

CREATE TABLE client (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    address TEXT,
    category_id INTEGER,
    category_name TEXT,
    check_credit_limit INTEGER,
    city TEXT,
    client_id INTEGER,
    code TEXT,
    country_id INTEGER,
    credit_limit REAL,
    current_limit REAL,
    data TEXT,
    delivery_delay REAL,
    description TEXT,
    discount_percentage REAL,
    doe INTEGER,
    email_address TEXT,
    fax TEXT,
    group_id INTEGER,
    group_name TEXT,
    id_number TEXT,
    latitude INTEGER,
    longitude INTEGER,
    max_order_count REAL,
    max_order_value REAL,
    mobile TEXT,
    name TEXT,
    owner TEXT,
    payment_delay REAL,
    pdv_number TEXT,
    revenue REAL,
    sync INTEGER,
    telephone TEXT,
    user_id INTEGER,
    wat_number TEXT,
    wat_type INTEGER,
    website TEXT
);

CREATE TABLE client_payment_date (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    client_id INTEGER,
    payment_date_id INTEGER,
    product_category_id INTEGER,
    product_id INTEGER
);

CREATE TABLE client_payment_method (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    client_id INTEGER,
    payment_method_id INTEGER
);

CREATE TABLE competition (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    address TEXT,
    city TEXT,
    code TEXT,
    competition_id INTEGER,
    country_id INTEGER,
    description TEXT,
    doe INTEGER,
    email_address TEXT,
    fax TEXT,
    id_number TEXT,
    latitude INTEGER,
    longitude INTEGER,
    mobile TEXT,
    name TEXT,
    owner TEXT,
    pdv_number TEXT,
    sync INTEGER,
    telephone TEXT,
    wat_number TEXT,
    wat_type INTEGER,
    website TEXT
);

CREATE TABLE competition_activity (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    competition_activity_id BIGINT NOT NULL,
    account_id BIGINT,
    name TEXT,
    description TEXT,
    active INTEGER,
    doe INTEGER
);

CREATE TABLE competition_item (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    barcode TEXT,
    code TEXT,
    competition_id INTEGER,
    data TEXT,
    description TEXT,
    doe INTEGER,
    item_id INTEGER,
    name TEXT,
    option_id INTEGER,
    sync INTEGER
);

CREATE TABLE competition_items_value (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    col_1 REAL,
    col_2 REAL,
    col_3 REAL,
    col_4 TEXT,
    col_5 TEXT,
    col_6 TEXT,
    data TEXT,
    delivery_place_id INTEGER,
    doe INTEGER,
    item_id INTEGER,
    note TEXT,
    sync INTEGER,
    user_id INTEGER,
    value REAL
);

CREATE TABLE contact (
    _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    contact_id BIGINT NOT NULL,
    account_id BIGINT NOT NULL,
    client_id BIGINT,
    delivery_place_id BIGINT,
    location_id BIGINT,
    contact_type_id BIGINT NOT NULL,
    contact_type TEXT,
    first_name TEXT NOT NULL,
    last_name TEXT,
    email TEXT,
    password TEXT,
    telephone TEXT,
    fax TEXT,
    mobile TEXT,
    website TEXT,
    address TEXT,
    region TEXT,
    postal_code TEXT,
    pobox TEXT,
    city TEXT,
    country_id INTEGER,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER,
    uid TEXT /* added by DBHelper ALTER TABLE */
);

CREATE TABLE contact_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    contact_type_id BIGINT NOT NULL,
    account_id BIGINT,
    name TEXT,
    description TEXT,
    active INTEGER,
    doe INTEGER
);

CREATE TABLE credit_limit (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    credit_limit_id INTEGER,
    account_id INTEGER,
    option_id INTEGER,
    item_id INTEGER,
    for_option_id INTEGER,
    for_item_id INTEGER,
    total REAL,
    data TEXT,
    doe INTEGER,
    sync INTEGER,
    UNIQUE ( credit_limit_id )
);

CREATE TABLE currency (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    currency_id TEXT,
    name TEXT,
    active INTEGER,
    sync INTEGER
);

CREATE TABLE delivery_place (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    address TEXT,
    city TEXT,
    client_id INTEGER,
    code TEXT,
    data TEXT,
    delivery_place_id INTEGER,
    description TEXT,
    doe INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    name TEXT,
    priority INTEGER,
    responsible_person TEXT,
    sync INTEGER,
    telephone TEXT,
    user_id INTEGER
);

CREATE TABLE delivery_place_placement_category (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    category_id INTEGER,
    account_id INTEGER,
    name TEXT,
    description TEXT,
    code TEXT,
    active INTEGER,
    doe INTEGER,
    data TEXT, /* added by DBHelper ALTER TABLE */
    type_id INTEGER, /* added by DBHelper ALTER TABLE */
    parent_id INTEGER /* added by DBHelper ALTER TABLE */
);

CREATE TABLE delivery_place_placement_category_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    type_id INTEGER,
    parent_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    UNIQUE ( type_id )
);

CREATE TABLE direction (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    code TEXT,
    data TEXT,
    direction_id INTEGER,
    name TEXT,
    user_id INTEGER
);

CREATE TABLE discount (
    discount_id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    product_id INTEGER NOT NULL,
    client_id INTEGER,
    user_id INTEGER,
    quantity_from REAL,
    quantity_to REAL,
    from_date INTEGER,
    to_date INTEGER,
    discount_from REAL NOT NULL,
    discount_to REAL,
    source INTEGER,
    potential_from REAL,
    potential_to REAL,
    branches TEXT,
    payment_delay_from INTEGER,
    payment_delay_to INTEGER,
    delivery_delay_from INTEGER,
    delivery_delay_to INTEGER,
    payment_method_id INTEGER, /* added by DBHelper ALTER TABLE */
    order_type_id INTEGER, /* added by DBHelper ALTER TABLE */
    calculation_mode INTEGER, /* added by DBHelper ALTER TABLE */
    priority INTEGER, /* added by DBHelper ALTER TABLE */
    product_category_id INTEGER, /* added by DBHelper ALTER TABLE */
    product_brand_id INTEGER, /* added by DBHelper ALTER TABLE */
    client_category_id INTEGER, /* added by DBHelper ALTER TABLE */
    client_group_id INTEGER, /* added by DBHelper ALTER TABLE */
    data TEXT /* added by DBHelper ALTER TABLE */
);

CREATE TABLE discount_client_product (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    client_id INTEGER,
    discount_1 REAL,
    discount_2 REAL,
    discount_3 REAL,
    discount_4 REAL,
    discount_5 REAL,
    product_id INTEGER
);

CREATE TABLE discount_group (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    code TEXT,
    delivery_delay INTEGER,
    description TEXT,
    discount_group_id INTEGER,
    name TEXT,
    payment_delay INTEGER,
    percentage REAL
);

CREATE TABLE discount_group_action (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    delivery_delay INTEGER,
    description TEXT,
    discount_group_action_id INTEGER,
    end_date INTEGER,
    name TEXT,
    payment_delay INTEGER,
    percentage REAL,
    start_date INTEGER
);

CREATE TABLE discount_group_action_client (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    client_id INTEGER,
    delivery_place_id INTEGER,
    discount_group_action_id INTEGER
);

CREATE TABLE discount_group_action_product (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    delivery_delay INTEGER,
    discount_group_action_id INTEGER,
    payment_delay INTEGER,
    percentage REAL,
    product_brand_id INTEGER,
    product_group_id INTEGER,
    product_id INTEGER
);

CREATE TABLE discount_group_client (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    client_id INTEGER,
    delivery_place_id INTEGER,
    discount_group_id INTEGER
);

CREATE TABLE discount_group_product (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    delivery_delay INTEGER,
    discount_group_id INTEGER,
    payment_delay INTEGER,
    percentage REAL,
    product_brand_id INTEGER,
    product_group_id INTEGER,
    product_id INTEGER
);

CREATE TABLE discount_group_user (
    discount_group_id INTEGER,
    user_id INTEGER
);

CREATE TABLE discount_user_product (
    discount_user_product_id INTEGER PRIMARY KEY,
    account_id INTEGER,
    name TEXT,
    description TEXT,
    users TEXT,
    products TEXT,
    start_date INTEGER,
    end_date INTEGER,
    active INTEGER,
    doe INTEGER
);

CREATE TABLE distribution_product_association (
    distributor_id INTEGER,
    product_id INTEGER,
    priority INTEGER
);

CREATE TABLE distributor (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    distributor_id INTEGER,
    account_id INTEGER,
    user_id INTEGER,
    client_id INTEGER,
    code TEXT,
    name TEXT,
    data TEXT,
    description TEXT,
    priority INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE document (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    data TEXT,
    description TEXT,
    document_id INTEGER,
    document_type INTEGER,
    dt INTEGER,
    file_content_type TEXT,
    file_name TEXT,
    file_size INTEGER,
    image BLOB,
    is_deleted INTEGER,
    item_id INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    name TEXT,
    option_id INTEGER,
    sync INTEGER,
    type INTEGER,
    uid TEXT,
    url TEXT,
    user_id INTEGER
);

CREATE TABLE document_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    document_type_id INTEGER,
    name TEXT,
    description TEXT,
    data TEXT,
    code TEXT,
    color TEXT
);

CREATE TABLE event_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    type_id INTEGER,
    parent_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    UNIQUE ( type_id )
);

CREATE TABLE expense_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    expense_type_id INTEGER,
    account_id INTEGER,
    user_id INTEGER,
    name TEXT,
    description TEXT,
    parent_id INTEGER,
    code TEXT,
    active INTEGER,
    sync INTEGER,
    data TEXT /* added by DBHelper ALTER TABLE */
);

CREATE TABLE form (
    _id INTEGER PRIMARY KEY,
    form_id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    user_id INTEGER NOT NULL,
    option_id INTEGER NOT NULL,
    data TEXT NOT NULL,
    active INTEGER NOT NULL,
    sync INTEGER NOT NULL,
    doe INTEGER NOT NULL,
    uid TEXT, /* added by DBHelper ALTER TABLE */
    for_item_id INTEGER, /* used by code, not in DBHelper CREATE */
    for_option_id INTEGER, /* used by code, not in DBHelper CREATE */
    is_deleted INTEGER, /* used by code, not in DBHelper CREATE */
    latitude INTEGER, /* used by code, not in DBHelper CREATE */
    longitude INTEGER, /* used by code, not in DBHelper CREATE */
    modification_date INTEGER, /* used by code, not in DBHelper CREATE */
    note TEXT /* used by code, not in DBHelper CREATE */
);

CREATE VIRTUAL TABLE fts_product USING fts4 (_id, text_column);

CREATE TABLE gps (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    accuracy REAL,
    sync INTEGER,
    time INTEGER,
    user_id INTEGER
);

CREATE TABLE item_data (
    _id INTEGER PRIMARY KEY NOT NULL,
    account_id INTEGER NOT NULL,
    option_id INTEGER NOT NULL,
    item_id INTEGER NOT NULL,
    data TEXT NOT NULL,
    doe INTEGER NOT NULL,
    sync INTEGER NOT NULL
);

CREATE TABLE item_user_association (
    item_id INTEGER,
    option_id INTEGER,
    user_id INTEGER
);

CREATE TABLE location (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    location_id INTEGER,
    account_id INTEGER,
    user_id INTEGER,
    parent_id INTEGER,
    code TEXT,
    name TEXT,
    data TEXT,
    description TEXT,
    priority INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE login (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    access_level_id INTEGER,
    account_id INTEGER,
    account_name TEXT,
    account_settings TEXT,
    email_address TEXT,
    firstname TEXT,
    language TEXT,
    lastname TEXT,
    password TEXT,
    sign_out_date INTEGER,
    url TEXT,
    user_id INTEGER,
    user_settings TEXT
);

CREATE TABLE message (
    _id INTEGER PRIMARY KEY,
    message_id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    sender_id INTEGER NOT NULL,
    receiver_id INTEGER NOT NULL,
    group_id INTEGER NOT NULL,
    type_id INTEGER NOT NULL,
    option_id INTEGER NOT NULL,
    data TEXT NOT NULL,
    dos INTEGER NOT NULL,
    doe INTEGER NOT NULL,
    dou INTEGER NOT NULL,
    active INTEGER NOT NULL,
    sync INTEGER NOT NULL,
    uid TEXT /* added by DBHelper ALTER TABLE */
);

CREATE TABLE notification_event_log (
    _id INTEGER NOT NULL PRIMARY KEY,
    id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    user_id INTEGER NOT NULL,
    notification_event_id INTEGER NOT NULL,
    item_id INTEGER NOT NULL,
    notification_importance_level INTEGER NOT NULL,
    notification_type_id INTEGER NOT NULL,
    dt INTEGER NOT NULL,
    data TEXT NOT NULL,
    sync INTEGER NOT NULL DEFAULT (1)
);

CREATE TABLE notification_message (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    message TEXT,
    message_id INTEGER,
    type INTEGER
);

CREATE TABLE order_item (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    _order_id INTEGER,
    order_id INTEGER,
    product_id INTEGER,
    product_name TEXT,
    quantity REAL,
    price_rt REAL,
    price_ws REAL,
    tax REAL,
    discount_percentage REAL,
    client_discount_percentage REAL,
    user_discount_percentage REAL,
    total REAL,
    tax_total REAL,
    discount_total REAL,
    grand_total REAL,
    note TEXT,
    discount_group_percentage REAL,
    discount_group_action_percentage REAL,
    discount_product_percentage REAL
);

CREATE TABLE order_status (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    color TEXT,
    name TEXT,
    order_status_id INTEGER
);

CREATE TABLE order_template (
    _id INTEGER PRIMARY KEY,
    id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    data TEXT NOT NULL,
    active INTEGER NOT NULL,
    doe INTEGER NOT NULL
);

CREATE TABLE order_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    order_type_id INTEGER,
    account_id INTEGER,
    name TEXT,
    description TEXT,
    code TEXT,
    color TEXT,
    data TEXT /* added by DBHelper ALTER TABLE */
);

CREATE TABLE orders (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    client_id INTEGER,
    deliver_date INTEGER,
    delivery_place_id INTEGER,
    discount_percentage REAL,
    discount_total REAL,
    doe INTEGER,
    grand_total REAL,
    is_deleted INTEGER,
    item_id INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    modification_date INTEGER,
    note TEXT,
    option_id INTEGER,
    order_date INTEGER,
    order_id INTEGER,
    order_reference TEXT,
    order_status_id INTEGER,
    payment_date INTEGER,
    payment_method_id INTEGER,
    relation TEXT,
    server_attempts INTEGER,
    source INTEGER,
    status INTEGER,
    sync INTEGER,
    tax_total REAL,
    total REAL,
    uid TEXT,
    user_id INTEGER
);

CREATE TABLE package (
    package_id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    product_id INTEGER NOT NULL,
    quantity REAL,
    code TEXT,
    barcode TEXT
);

CREATE TABLE payment_date (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    data TEXT,
    delay INTEGER,
    description TEXT,
    name TEXT,
    payment_date_id INTEGER
);

CREATE TABLE payment_method (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    data TEXT,
    description TEXT,
    name TEXT,
    payment_method_id INTEGER
);

CREATE TABLE placement (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    delivery_place_id INTEGER,
    user_id INTEGER,
    data TEXT,
    active INTEGER,
    sync INTEGER,
    doe INTEGER,
    placement_id INTEGER /* used by code, not in DBHelper CREATE */
);

CREATE TABLE placement_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    placement_type_id INTEGER,
    name TEXT,
    description TEXT,
    code TEXT,
    color TEXT
);

CREATE TABLE planogram (
    _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    id BIGINT NOT NULL,
    account_id BIGINT NOT NULL,
    name TEXT,
    code TEXT,
    description TEXT,
    start_date INTEGER,
    end_date INTEGER,
    placement_category_id BIGINT,
    placement_type_id BIGINT,
    data TEXT,
    uid TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE poll (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    data TEXT,
    doe INTEGER,
    drc INTEGER,
    is_deleted INTEGER,
    name TEXT,
    poll_id INTEGER,
    sync INTEGER,
    user_id INTEGER
);

CREATE TABLE poll_answer (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    active INTEGER,
    answer_id INTEGER,
    free_text INTEGER,
    is_deleted INTEGER,
    priority INTEGER,
    question_id INTEGER,
    sync INTEGER,
    text TEXT
);

CREATE TABLE poll_answer_log (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    answer_id INTEGER,
    answer_log_id INTEGER,
    client_id INTEGER,
    drc INTEGER,
    free_txt TEXT,
    object_id INTEGER,
    poll_id INTEGER,
    question_id INTEGER,
    sync INTEGER,
    user_id INTEGER
);

CREATE TABLE poll_question (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    active INTEGER,
    data TEXT,
    is_deleted INTEGER,
    poll_id INTEGER,
    priority INTEGER,
    question_id INTEGER,
    sync INTEGER,
    text TEXT,
    type INTEGER
);

CREATE TABLE price_list (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    client_id INTEGER,
    delivery_delay REAL,
    delivery_place_id INTEGER,
    discount_percentage REAL,
    doe INTEGER,
    from_date INTEGER,
    group_delivery_delay REAL,
    group_discount_percentage REAL,
    group_payment_delay REAL,
    payment_delay REAL,
    price_date INTEGER,
    price_rt REAL,
    price_ws REAL,
    product_id INTEGER,
    rt_base REAL,
    rt_tax_id INTEGER,
    rt_tax_value REAL,
    to_date INTEGER,
    warehouse_id INTEGER,
    ws_base REAL,
    ws_tax_id INTEGER,
    ws_tax_value REAL
);

CREATE TABLE process (
    _id INTEGER PRIMARY KEY,
    process_id INTEGER NOT NULL,
    account_id INTEGER NOT NULL,
    user_id INTEGER NOT NULL,
    name TEXT,
    code TEXT,
    description TEXT,
    data TEXT NOT NULL,
    active INTEGER NOT NULL,
    sync INTEGER NOT NULL,
    doe INTEGER NOT NULL
);

CREATE TABLE product (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    barcode TEXT,
    code TEXT,
    content TEXT,
    data TEXT,
    delivery_delay INTEGER,
    description TEXT,
    discount_percentage REAL,
    doe INTEGER,
    min_amount REAL,
    name TEXT,
    payment_delay INTEGER,
    priority INTEGER,
    product_id INTEGER,
    type_id INTEGER,
    units_in_stock REAL,
    uom_id INTEGER
);

CREATE TABLE product_assortment (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    assortment_id INTEGER,
    description TEXT,
    doe INTEGER,
    name TEXT,
    parameters TEXT
);

CREATE TABLE product_brand (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    brand_id INTEGER,
    code TEXT,
    doe INTEGER,
    name TEXT,
    parent_id INTEGER,
    user_id INTEGER
);

CREATE TABLE product_brand_association (
    account_id INTEGER,
    brand_id INTEGER,
    product_id INTEGER
);

CREATE TABLE product_category (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    category_id INTEGER,
    code TEXT,
    data TEXT,
    doe INTEGER,
    name TEXT,
    parent_id INTEGER,
    type_id INTEGER,
    user_id INTEGER
);

CREATE TABLE product_category_association (
    account_id INTEGER,
    category_id INTEGER,
    product_id INTEGER
);

CREATE TABLE product_category_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    type_id INTEGER,
    parent_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    UNIQUE ( type_id )
);

CREATE TABLE product_free_action (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    action_id INTEGER,
    data TEXT,
    object_id INTEGER,
    option_id INTEGER,
    sync INTEGER
);

CREATE TABLE product_free_action_rules (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    name TEXT,
    description TEXT,
    code TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER
);

CREATE TABLE product_related (
    account_id INTEGER NOT NULL,
    product_id INTEGER NOT NULL,
    product_related_id INTEGER NOT NULL,
    data TEXT,
    PRIMARY KEY ( account_id, product_id, product_related_id )
);

CREATE TABLE product_replacement (
    account_id INTEGER NOT NULL,
    product_id INTEGER NOT NULL,
    product_replacement_id INTEGER NOT NULL,
    data TEXT,
    PRIMARY KEY ( account_id, product_id, product_replacement_id )
);

CREATE TABLE product_similar (
    account_id INTEGER NOT NULL,
    product_id INTEGER NOT NULL,
    product_similar_id INTEGER NOT NULL,
    data TEXT,
    PRIMARY KEY ( account_id, product_id, product_similar_id )
);

CREATE TABLE product_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    data TEXT,
    description TEXT,
    doe INTEGER,
    name TEXT,
    product_type_id INTEGER
);

CREATE TABLE project (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    billable TEXT,
    description TEXT,
    doe INTEGER,
    duration INTEGER,
    mandatory_option TEXT,
    name TEXT,
    parent_id INTEGER,
    priority INTEGER,
    project_id INTEGER,
    prolific INTEGER,
    public TEXT,
    reminder INTEGER,
    sync INTEGER
);

CREATE TABLE project_team (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    project_id INTEGER,
    sync INTEGER,
    user_id INTEGER
);

CREATE TABLE promotion (
    _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    id BIGINT NOT NULL,
    account_id BIGINT NOT NULL,
    name TEXT,
    code TEXT,
    description TEXT,
    start_date INTEGER,
    end_date INTEGER,
    data TEXT,
    uid TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE purchase_price_list (
    product_id [INTEGER PRIMARYKEY] REFERENCES product (product_id) ON DELETE CASCADE,
    account_id INTEGER,
    price_date INTEGER,
    price REAL,
    price_base REAL,
    price_tax_id INTEGER,
    price_tax_value REAL,
    warehouse_id INTEGER,
    data TEXT,
    doe INTEGER
);

CREATE TABLE record_cause (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    record_cause_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    description TEXT,
    data TEXT,
    active INTEGER,
    sync INTEGER
);

CREATE TABLE record_type (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    record_type_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    description TEXT,
    data TEXT,
    active INTEGER,
    sync INTEGER
);

CREATE TABLE report (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    data TEXT,
    type_id INTEGER,
    user_id INTEGER
);

CREATE TABLE resource (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    c_id INTEGER,
    code TEXT,
    description TEXT,
    doe INTEGER,
    name TEXT,
    optimus_gps_host INTEGER,
    resource_id INTEGER,
    sync INTEGER
);

CREATE TABLE retail_product_activity (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    description TEXT,
    priority INTEGER,
    end_point TEXT,
    select_all INTEGER,
    data TEXT,
    uid TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE route (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    route_id INTEGER,
    account_id INTEGER,
    name TEXT,
    code TEXT,
    description TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE supplier (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    supplier_id INTEGER,
    account_id INTEGER,
    user_id INTEGER,
    name TEXT,
    description TEXT,
    email_address TEXT,
    website TEXT,
    address TEXT,
    pobox TEXT,
    postal_code TEXT,
    telephone TEXT,
    fax TEXT,
    mobile TEXT,
    city TEXT,
    region TEXT,
    area TEXT,
    country_id INTEGER,
    active INTEGER,
    sync INTEGER
);

CREATE TABLE sync_register (
    option_id INTEGER NOT NULL,
    dt INTEGER NOT NULL,
    user_id INTEGER NOT NULL
);

CREATE TABLE tag (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    tag_id INTEGER,
    account_id INTEGER,
    name TEXT,
    description TEXT,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER,
    option_id INTEGER /* added by DBHelper ALTER TABLE */
);

CREATE TABLE tag_log (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    tag_log_id BIGINT NOT NULL,
    tag_id INTEGER CONSTRAINT tag_id_fkey REFERENCES tag (tag_id) ON DELETE CASCADE,
    item_id INTEGER,
    data TEXT,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE task (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    task_id INTEGER,
    account_id INTEGER,
    user_id INTEGER,
    status_id INTEGER,
    name TEXT,
    description TEXT,
    data TEXT,
    drc BIGINT,
    doe INTEGER,
    is_deleted INTEGER,
    active INTEGER,
    sync INTEGER,
    uid TEXT,
    UNIQUE ( task_id )
);

CREATE TABLE task_log (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    task_log_id INTEGER,
    task_id INTEGER,
    task_status_id INTEGER,
    account_id INTEGER,
    user_id INTEGER,
    note TEXT,
    latitude INTEGER,
    longitude INTEGER,
    data TEXT,
    doe INTEGER,
    active INTEGER,
    sync INTEGER
);

CREATE TABLE tax (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    description TEXT,
    name TEXT,
    percentage REAL,
    tax_id INTEGER
);

CREATE TABLE uom (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    uom_id INTEGER
);

CREATE TABLE [user] (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    access_level_id INTEGER,
    account_id INTEGER,
    active INTEGER,
    data TEXT,
    doe INTEGER,
    email_address TEXT,
    firstname TEXT,
    lastname TEXT,
    sync INTEGER,
    user_id INTEGER
);

CREATE TABLE user_activity_log (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    activity_id INTEGER,
    billable INTEGER,
    data TEXT,
    deviation INTEGER,
    doe INTEGER,
    duration INTEGER,
    end_latitude INTEGER,
    end_longitude INTEGER,
    end_time INTEGER,
    group_id INTEGER,
    group_name TEXT,
    id INTEGER,
    inventory_item_id INTEGER,
    inventory_option_id INTEGER,
    ip TEXT,
    is_deleted INTEGER,
    item_id INTEGER,
    item_name TEXT,
    licence TEXT,
    locked INTEGER,
    media_id INTEGER,
    modification_date INTEGER,
    note TEXT,
    option_id INTEGER,
    project_id INTEGER,
    prolific INTEGER,
    start_latitude INTEGER,
    start_longitude INTEGER,
    start_time INTEGER,
    sync INTEGER,
    travel_order_id INTEGER,
    uid TEXT,
    user_id INTEGER,
    user_name TEXT,
    version INTEGER
);

CREATE TABLE visit (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER,
    active INTEGER,
    data TEXT,
    dt INTEGER,
    end_dt INTEGER,
    is_deleted INTEGER,
    item_id INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    modification_date INTEGER,
    note TEXT,
    option_id INTEGER,
    start_dt INTEGER,
    sync INTEGER,
    uid TEXT,
    user_id INTEGER,
    visit_id INTEGER
);

CREATE TABLE warehouse (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    warehouse_id INTEGER,
    account_id INTEGER,
    code TEXT,
    name TEXT,
    address TEXT,
    city TEXT,
    responsible_person TEXT,
    telephone TEXT,
    priority INTEGER,
    latitude INTEGER,
    longitude INTEGER,
    active INTEGER,
    doe INTEGER,
    sync INTEGER
);

CREATE TABLE warehouse_product (
    warehouse_id INTEGER,
    product_id INTEGER,
    units_in_stock INTEGER,
    data TEXT
);

CREATE TABLE warehouse_user (
    warehouse_id INTEGER,
    user_id INTEGER,
    priority INTEGER
);

-- Indexes named in DBHelper (final definitions)
CREATE INDEX IF NOT EXISTS competition_item_ix_competition_id_item_id ON competition_item (item_id, competition_id);
CREATE INDEX IF NOT EXISTS discount_client_product_product_id_client_id_ix ON discount_client_product (client_id, product_id);
CREATE INDEX IF NOT EXISTS discount_group_action_ix_discount_group_action_id ON discount_group_action (discount_group_action_id, account_id);
CREATE INDEX IF NOT EXISTS discount_group_ix_discount_group_id ON discount_group (discount_group_id, account_id);
CREATE INDEX IF NOT EXISTS idx_credit_limit_account_id_item_id ON credit_limit (account_id, item_id);
CREATE INDEX IF NOT EXISTS idx_discount_product_id ON discount (product_id, client_id, product_category_id);
CREATE INDEX IF NOT EXISTS idx_distribution_product ON distribution_product_association (distributor_id, product_id);
CREATE INDEX IF NOT EXISTS idx_form ON form (form_id);
CREATE INDEX IF NOT EXISTS idx_location ON location (location_id, parent_id);
CREATE INDEX IF NOT EXISTS idx_order_client_id_user_id ON orders (order_id, client_id, user_id, delivery_place_id);
CREATE INDEX IF NOT EXISTS idx_order_item_sort ON order_item (order_id, product_id);
CREATE INDEX IF NOT EXISTS idx_order_sort ON orders (order_date);
CREATE INDEX IF NOT EXISTS idx_process ON process (process_id);
CREATE INDEX IF NOT EXISTS idx_product_category_category_id ON product_category (category_id, parent_id, account_id);
CREATE INDEX IF NOT EXISTS idx_product_sort ON product (name, priority, units_in_stock);
CREATE INDEX IF NOT EXISTS item_data_account_id_option_id_item_id_ix ON item_data (account_id, option_id, item_id);
CREATE INDEX IF NOT EXISTS message_ix ON message (sender_id, receiver_id);
CREATE INDEX IF NOT EXISTS notification_event_log_account_id_user_id_ix ON notification_event_log (account_id, user_id);
CREATE INDEX IF NOT EXISTS order_item_ix_order_id_product_id ON order_item (order_id, product_id);
CREATE INDEX IF NOT EXISTS order_item_product_id_ix ON order_item (product_id);
CREATE INDEX IF NOT EXISTS polls_account_id_ix ON poll (account_id);
CREATE INDEX IF NOT EXISTS product_category_association_ix_product_id_category_id ON product_category_association (product_id, category_id);
CREATE INDEX IF NOT EXISTS purchase_price_list_ix_product_id ON purchase_price_list (product_id);
CREATE INDEX IF NOT EXISTS user_activity_log_ix ON user_activity_log (id);
CREATE INDEX IF NOT EXISTS visit_id_ix ON visit (visit_id);
