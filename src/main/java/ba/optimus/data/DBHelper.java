/*
 * Keeps the app's SQLite file optimus.db at schema version 70 on top of SQLiteAssetHelper. It
 * hands out one shared helper, one cached writable handle and one cached read-only handle. Callers
 * get the helper from getHelper and then a connection from getDB or get_db_readonly. Both handles
 * sit in static fields, so after the first open every helper object returns the same ones.
 * onUpgrade brings an older database forward through a chain of steps keyed on oldVersion, each
 * creating or altering tables and indexes with raw SQL. Most steps catch their own errors, so one
 * failing statement does not stop the steps after it.
 */
package ba.optimus.data;

import android.content.Context;
import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.SqliteAsset.SQLiteAssetHelper;
import ba.optimus.helpers.optimus;

import io.requery.android.database.sqlite.SQLiteDatabase;

/**
 * The open methods getWritableDatabase_2 and getReadableDatabase_2 are not declared here, so they
 * come from SQLiteAssetHelper or one of its ancestors. This class adds the version steps in
 * onUpgrade and the two cached handles.
 */
public class DBHelper  extends SQLiteAssetHelper {
    /**
     * The single helper returned by getHelper. It is built on the first call, and no code here
     * sets it back to null, so every later call gets the same object.
     */
    private static DBHelper instance;

    /**
     * The writable handle that getDB opens on first use. It is static, so every DBHelper object
     * shares it, including one built with the public constructor instead of getHelper. Inside
     * onUpgrade a parameter also named db hides this field, so the upgrade steps run on the
     * connection passed in, not on this handle.
     */
    private static SQLiteDatabase db;

    /**
     * Read-only handle cached by get_db_readonly. The column checks in the steps for 41 and 45
     * read the schema through the connection passed to onUpgrade, not through it.
     */
    private static SQLiteDatabase db_readonly;

    /**
     * Sets the file name optimus.db and schema version 70, and leaves the cursor factory unset.
     * The highest step in onUpgrade is keyed on 70, the same as this version. A new step keyed on
     * a higher number also needs this value raised to at least that number.
     */
    public DBHelper(Context context) {
        super(context, "optimus.db", null, 70);
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot both see null and build two
     * helpers. Only the first call uses its context. Later calls return the existing helper and
     * ignore the argument.
     */
    public static synchronized DBHelper getHelper(Context context) {
        if (instance == null)
            instance = new DBHelper(context);

        return instance;
    }

    /**
     * Each step is keyed on oldVersion alone, and newVersion is never read, so the steps add up.
     * Upgrading from 40 runs the steps for 41 through 70 in file order. A database at 5 starts
     * with the step for 7, because no step is keyed on 6, and one at 16 or 17 starts with 18.
     * Order matters, since later steps alter or index tables that earlier steps create.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This outer try catches only what is not inside a step's own try. That means the steps
        // for 69 and 70, plus anything thrown from inside one of the inner catch blocks.
        try
        {
            // Both tables are created inside one try. If the first CREATE throws, for example
            // because warehouse already exists, warehouse_user is skipped as well. The exception
            // goes to optimus.AddError and the upgrade carries on with the next step. Every step
            // below follows this pattern unless its catch is empty.
            if(oldVersion<2){
                try {
                    // _id is a local autoincrement key kept apart from warehouse_id, so nothing
                    // here stops the same warehouse_id from appearing in several rows. latitude
                    // and longitude have INTEGER affinity, and SQLite converts a REAL only when no
                    // precision is lost. A value such as 43.85 is therefore stored as REAL, while
                    // 44.0 becomes the integer 44.
                    db.execSQL("CREATE TABLE warehouse (" +
                            "    _id                INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    warehouse_id       INTEGER," +
                            "    account_id         INTEGER," +
                            "    code               TEXT," +
                            "    name               TEXT," +
                            "    address            TEXT," +
                            "    city               TEXT," +
                            "    responsible_person TEXT," +
                            "    telephone          TEXT," +
                            "    priority           INTEGER," +
                            "    latitude           INTEGER," +
                            "    longitude          INTEGER," +
                            "    active             INTEGER," +
                            "    doe                INTEGER," +
                            "    sync               INTEGER" +
                            ");");
                    // There is no primary key or unique constraint, so the same warehouse_id and
                    // user_id pair can be stored more than once. Rows are told apart only by the
                    // hidden rowid.
                    db.execSQL("CREATE TABLE warehouse_user (" +
                            "    warehouse_id INTEGER," +
                            "    user_id      INTEGER," +
                            "    priority     INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Creates an FTS4 virtual table. Both declared columns are full-text indexed, carry no
            // type, and are searched with MATCH rather than through ordinary indexes. A failure
            // here reaches only this one statement, because it has a try of its own.
            if(oldVersion<3) {
                try {
                    db.execSQL("CREATE VIRTUAL TABLE fts_product USING fts4 (_id, text_column);");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Creates four tables in order in one try, so a failing CREATE leaves the tables after
            // it missing. Later steps that alter them then fail inside their own try. The step for
            // 5 adds data to delivery_place_placement_category, the step for 15 adds type_id and
            // parent_id to it, and the step for 29 adds data to order_type.
            if(oldVersion<4){
                try {
                    db.execSQL("CREATE TABLE delivery_place_placement_category (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    category_id INTEGER," +
                            "    account_id  INTEGER," +
                            "    name        TEXT," +
                            "    description TEXT," +
                            "    code        TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER" +
                            ");");

                    db.execSQL("CREATE TABLE placement (" +
                            "    _id               INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    account_id        INTEGER," +
                            "    delivery_place_id INTEGER," +
                            "    user_id           INTEGER," +
                            "    data              TEXT," +
                            "    active            INTEGER," +
                            "    sync              INTEGER," +
                            "    doe               INTEGER" +
                            ");");

                    db.execSQL("CREATE TABLE order_type (" +
                            "    _id           INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    order_type_id INTEGER," +
                            "    account_id    INTEGER," +
                            "    name          TEXT," +
                            "    description   TEXT," +
                            "    code          TEXT," +
                            "    color         TEXT" +
                            ");");

                    // Unlike the other three tables in this step, placement_type has no account_id
                    // column.
                    db.execSQL("CREATE TABLE placement_type (" +
                            "    _id               INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    placement_type_id INTEGER," +
                            "    name              TEXT," +
                            "    description       TEXT," +
                            "    code              TEXT," +
                            "    color             TEXT" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // ALTER TABLE ADD puts the new column at the end of the table and gives every existing
            // row NULL in it. If the ALTER on competition_items_value throws, the CREATE after it
            // is skipped too.
            if(oldVersion<5) {
                try {
                    db.execSQL("ALTER TABLE delivery_place_placement_category ADD data TEXT;");
                    db.execSQL("ALTER TABLE competition_items_value ADD data TEXT;");
                    // discount_user_product_id is INTEGER PRIMARY KEY, which makes it the rowid. A
                    // plain insert that repeats an id already stored fails with a constraint error
                    // instead of adding a second row.
                    db.execSQL("CREATE TABLE discount_user_product (" +
                            "    discount_user_product_id INTEGER PRIMARY KEY," +
                            "    account_id               INTEGER," +
                            "    name                     TEXT," +
                            "    description              TEXT," +
                            "    users                    TEXT," +
                            "    products                 TEXT," +
                            "    start_date               INTEGER," +
                            "    end_date                 INTEGER," +
                            "    active                   INTEGER," +
                            "    doe                      INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }

            }
            // No step is keyed on 6, so a database at version 5 or 6 enters here after the step
            // for 5 has run, or directly at 6.
            if(oldVersion<7) {
                try {
                    db.execSQL("CREATE TABLE discount_group_user (" +
                            "    discount_group_id INTEGER," +
                            "    user_id           INTEGER" +
                            ");");
                    // discount has no declared key. discount_id, account_id, product_id and
                    // discount_from are NOT NULL, so an insert that leaves any of them out fails.
                    // The steps for 12, 35, 66 and 69 add columns and an index to this table. The
                    // index from the step for 35 names product_category_id, which only the step
                    // for 12 adds.
                    db.execSQL("CREATE TABLE discount (" +
                            "    discount_id         INTEGER NOT NULL," +
                            "    account_id          INTEGER NOT NULL," +
                            "    product_id          INTEGER NOT NULL," +
                            "    client_id           INTEGER," +
                            "    user_id             INTEGER," +
                            "    quantity_from       REAL," +
                            "    quantity_to         REAL," +
                            "    from_date           INTEGER," +
                            "    to_date             INTEGER," +
                            "    discount_from       REAL    NOT NULL," +
                            "    discount_to         REAL," +
                            "    source              INTEGER," +
                            "    potential_from      REAL," +
                            "    potential_to        REAL," +
                            "    branches            TEXT," +
                            "    payment_delay_from  INTEGER," +
                            "    payment_delay_to    INTEGER," +
                            "    delivery_delay_from INTEGER," +
                            "    delivery_delay_to   INTEGER" +
                            ");");
                    // package has no key either, so the same package_id can be stored more than
                    // once.
                    db.execSQL("CREATE TABLE package (" +
                            "    package_id INTEGER NOT NULL," +
                            "    account_id INTEGER NOT NULL," +
                            "    product_id INTEGER NOT NULL," +
                            "    quantity   REAL," +
                            "    code       TEXT," +
                            "    barcode    TEXT" +
                            ");");
                    // Discards every stored route before the new definition is created. Without IF
                    // EXISTS, the DROP throws when route is absent, and the CREATE below is then
                    // skipped along with it.
                    db.execSQL("DROP TABLE route;");
                    db.execSQL("CREATE TABLE route (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    route_id    INTEGER," +
                            "    account_id  INTEGER," +
                            "    name        TEXT," +
                            "    code        TEXT," +
                            "    description TEXT," +
                            "    data        TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER," +
                            "    sync        INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // An index cannot be redefined in place, so the old idx_order_client_id_user_id is
            // dropped and recreated under the same name. If the DROP throws because the index is
            // missing, no index of that name is created in this step.
            if(oldVersion<8) {
                try {
                    db.execSQL("DROP INDEX idx_order_client_id_user_id;");
                    // The new column order is order_id, client_id, user_id, delivery_place_id.
                    // SQLite uses such an index mainly for lookups that constrain its leading
                    // column, here order_id.
                    db.execSQL("CREATE INDEX idx_order_client_id_user_id ON orders (" +
                            " order_id, " +
                            " client_id, " +
                            " user_id, " +
                            " delivery_place_id " +
                            " );");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }

            }
            // Four ALTERs in one try, so a missing payment_date table stops the other three as
            // well. The step for 47 later drops task and recreates it with its own data column.
            if(oldVersion<9) {
                try {
                    db.execSQL("ALTER TABLE payment_date ADD data TEXT;");
                    db.execSQL("ALTER TABLE payment_method ADD data TEXT;");
                    // The step for 64 later adds delivery_place_id to price_list as well.
                    db.execSQL("ALTER TABLE price_list ADD warehouse_id INTEGER;");
                    db.execSQL("ALTER TABLE task ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Existing product_category rows get NULL in data until they are written again.
            if(oldVersion<10) {
                try {
                    db.execSQL("ALTER TABLE product_category ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // These CREATE INDEX statements have no IF NOT EXISTS. If any name is already taken,
            // that statement throws and the indexes after it in this step are not created.
            if(oldVersion<11) {
                try {
                    db.execSQL("CREATE INDEX idx_order_sort ON orders (order_date);");
                    // The columns run name, priority, units_in_stock, which can serve an ORDER BY
                    // on name, or on name then priority, without a separate sort.
                    db.execSQL("CREATE INDEX idx_product_sort ON product (name, priority, units_in_stock);");
                    db.execSQL("CREATE INDEX idx_order_item_sort ON order_item (order_id, product_id );");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Adds five columns to the discount table from the step for 7. Existing discounts hold
            // NULL in all five until rewritten, so code reading calculation_mode or priority from
            // older rows sees NULL.
            if(oldVersion<12) {
                try {
                    db.execSQL("ALTER TABLE discount ADD payment_method_id INTEGER;");
                    db.execSQL("ALTER TABLE discount ADD order_type_id INTEGER;");
                    db.execSQL("ALTER TABLE discount ADD calculation_mode INTEGER;");
                    db.execSQL("ALTER TABLE discount ADD priority INTEGER;");
                    db.execSQL("ALTER TABLE discount ADD product_category_id INTEGER;");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Needs the poll table to exist already. The step for 39 later indexes poll by
            // account_id.
            if(oldVersion<13) {
                try {
                    db.execSQL("ALTER TABLE poll ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // All eight columns after _id are NOT NULL with no default, so every insert must
            // supply each of them. _id is INTEGER PRIMARY KEY without AUTOINCREMENT. After the row
            // with the highest _id is deleted, the next insert may reuse that value. The step for
            // 18 indexes form_id, and the step for 45 may add uid.
            if(oldVersion<14) {
                try {
                    db.execSQL("CREATE TABLE form (" +
                            "    _id        INTEGER PRIMARY KEY, " +
                            "\t form_id    INTEGER NOT NULL, " +
                            "    account_id INTEGER NOT NULL," +
                            "    user_id    INTEGER NOT NULL," +
                            "    option_id  INTEGER NOT NULL," +
                            "    data       TEXT    NOT NULL," +
                            "    active     INTEGER NOT NULL," +
                            "    sync       INTEGER NOT NULL," +
                            "    doe        INTEGER NOT NULL" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // The three ALTERs run first. If product_category or delivery_place_placement_category
            // is missing, none of the five new tables in this step is created.
            if(oldVersion<15) {
                try {
                    db.execSQL("ALTER TABLE product_category ADD type_id INTEGER;");
                    db.execSQL("ALTER TABLE delivery_place_placement_category ADD type_id INTEGER;");
                    db.execSQL("ALTER TABLE delivery_place_placement_category ADD parent_id INTEGER;");

                    // UNIQUE on type_id rejects a second row with the same non-null type_id. Two
                    // plain inserts with type_id 5, for example, make the second fail. Rows whose
                    // type_id is NULL never clash with each other. The two type tables that
                    // follow, and action_type in the step for 60, use the same rule.
                    db.execSQL("CREATE TABLE product_category_type (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    type_id     INTEGER," +
                            "    parent_id   INTEGER," +
                            "    account_id  INTEGER," +
                            "    name        TEXT," +
                            "    code        TEXT," +
                            "    data        TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER," +
                            "    UNIQUE (" +
                            "        type_id" +
                            "    )" +
                            ");");

                    db.execSQL("CREATE TABLE delivery_place_placement_category_type (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    type_id     INTEGER," +
                            "    parent_id   INTEGER," +
                            "    account_id  INTEGER," +
                            "    name        TEXT," +
                            "    code        TEXT," +
                            "    data        TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER," +
                            "    UNIQUE (" +
                            "        type_id" +
                            "    )" +
                            ");");

                    db.execSQL("CREATE TABLE event_type (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    type_id     INTEGER," +
                            "    parent_id   INTEGER," +
                            "    account_id  INTEGER," +
                            "    name        TEXT," +
                            "    code        TEXT," +
                            "    data        TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER," +
                            "    UNIQUE (" +
                            "        type_id" +
                            "    )" +
                            ");");

                    // Same layout as warehouse, plus user_id, parent_id, data and description. The
                    // step for 18 indexes location_id together with parent_id.
                    db.execSQL("CREATE TABLE location (" +
                            "    _id                INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    location_id        INTEGER," +
                            "    account_id         INTEGER," +
                            "    user_id            INTEGER, " +
                            "\t parent_id   \t\tINTEGER," +
                            "    code               TEXT," +
                            "    name               TEXT," +
                            "    data               TEXT, " +
                            "\t description \t\tTEXT, " +
                            "    priority           INTEGER," +
                            "    latitude           INTEGER," +
                            "    longitude          INTEGER," +
                            "    active             INTEGER," +
                            "    doe                INTEGER," +
                            "    sync               INTEGER" +
                            ");");

                    // Unlike most tables in this step, product_free_action_rules has no separate
                    // id column beyond _id, and no sync column.
                    db.execSQL("CREATE TABLE product_free_action_rules (" +
                            "    _id               INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    account_id        INTEGER," +
                            "    name              TEXT," +
                            "    description       TEXT," +
                            "    code              TEXT," +
                            "    data              TEXT," +
                            "    active            INTEGER," +
                            "    doe               INTEGER" +
                            ");");

                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // The tab characters inside the column list are ordinary whitespace to the SQL parser
            // and do not change the schema.
            if(oldVersion<16) {
                try {
                    db.execSQL(
                            "CREATE TABLE distributor (" +
                                    "_id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "distributor_id INTEGER," +
                                    "account_id  \tINTEGER," +
                                    "user_id     \tINTEGER," +
                                    "client_id   \tINTEGER," +
                                    "code       \t TEXT," +
                                    "name       \t TEXT," +
                                    "data       \t TEXT," +
                                    "description\t TEXT," +
                                    "priority    \tINTEGER," +
                                    "latitude    \tINTEGER," +
                                    "longitude  \t INTEGER," +
                                    "active     \t INTEGER," +
                                    "doe        \t INTEGER," +
                                    "sync      \t\t  INTEGER" +
                                    ");"
                    );
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // No step is keyed on 17, so a database at 16 or 17 starts here. process is created
            // before the index on it. The three indexes are built in order, so if idx_form fails,
            // for example because form is missing, idx_location and idx_process are skipped as
            // well.
            if(oldVersion<18) {
                try {
                    db.execSQL("CREATE TABLE process (" +
                            "    _id         INTEGER PRIMARY KEY," +
                            "    process_id  INTEGER NOT NULL," +
                            "    account_id  INTEGER NOT NULL," +
                            "    user_id     INTEGER NOT NULL," +
                            "    name        TEXT," +
                            "    code        TEXT," +
                            "    description TEXT," +
                            "    data        TEXT    NOT NULL," +
                            "    active      INTEGER NOT NULL," +
                            "    sync        INTEGER NOT NULL," +
                            "    doe         INTEGER NOT NULL" +
                            ");");
                    db.execSQL("CREATE INDEX idx_form ON form (form_id);");
                    // A two-column index led by location_id. It helps lookups by location_id, or
                    // by location_id together with parent_id.
                    db.execSQL("CREATE INDEX idx_location ON location (location_id, parent_id);");
                    db.execSQL("CREATE INDEX idx_process ON process (process_id);");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // The association table has no key, so repeated distributor and product pairs are
            // kept. The composite index below is led by distributor_id.
            if(oldVersion<19) {
                try {
                    db.execSQL("CREATE TABLE distribution_product_association (" +
                            "    distributor_id INTEGER," +
                            "    product_id     INTEGER," +
                            "    priority       INTEGER" +
                            ");");
                    db.execSQL("CREATE INDEX idx_distribution_product ON distribution_product_association (distributor_id, product_id);");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Every column of message is NOT NULL with no default, including dos, doe and dou. An
            // insert must therefore supply all of them. The step for 43 later adds uid.
            if(oldVersion<20) {
                try {
                    db.execSQL("CREATE TABLE message (" +
                            "    _id        INTEGER PRIMARY KEY," +
                            "    message_id INTEGER NOT NULL," +
                            "    account_id INTEGER NOT NULL," +
                            "\t sender_id   INTEGER NOT NULL, " +
                            "\t receiver_id INTEGER NOT NULL," +
                            "    group_id   INTEGER NOT NULL," +
                            "    type_id    INTEGER NOT NULL," +
                            "    option_id  INTEGER NOT NULL," +
                            "    data       TEXT    NOT NULL," +
                            "    dos        INTEGER NOT NULL," +
                            "    doe        INTEGER NOT NULL," +
                            "    dou        INTEGER NOT NULL," +
                            "    active     INTEGER NOT NULL," +
                            "    sync       INTEGER NOT NULL" +
                            ");");
                    // Led by sender_id, so this index serves lookups by sender, or by sender and
                    // receiver together, more than lookups by receiver alone.
                    db.execSQL("CREATE INDEX message_ix ON message (sender_id, receiver_id);");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // ACTION is an SQL keyword, used in clauses such as ON DELETE NO ACTION, so the table
            // name is put in square brackets. Queries against this table need the same quoting.
            if(oldVersion<21) {
                try {
                    //action
                    db.execSQL("CREATE TABLE [action] (" +
                            "    _id        INTEGER PRIMARY KEY," +
                            "    id         INTEGER NOT NULL," +
                            "    account_id INTEGER NOT NULL," +
                            "    data       TEXT    NOT NULL," +
                            "    active     INTEGER NOT NULL," +
                            "    doe        INTEGER NOT NULL" +
                            ");");
                    //order template
                    db.execSQL("CREATE TABLE order_template (" +
                            "    _id        INTEGER PRIMARY KEY," +
                            "    id         INTEGER NOT NULL," +
                            "    account_id INTEGER NOT NULL," +
                            "    data       TEXT    NOT NULL," +
                            "    active     INTEGER NOT NULL," +
                            "    doe        INTEGER NOT NULL" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // BIGINT contains INT, so SQLite gives those columns INTEGER affinity, the same
            // storage as INTEGER. contact_type_id and first_name are NOT NULL. The steps for 24
            // and 28 add contact_type and the uid column.
            if(oldVersion<22) {
                try {
                    db.execSQL("CREATE TABLE contact (" +
                            "    _id               INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                            "    contact_id        BIGINT  NOT NULL," +
                            "    account_id        BIGINT  NOT NULL," +
                            "    client_id         BIGINT," +
                            "    delivery_place_id BIGINT," +
                            "    location_id       BIGINT," +
                            "    contact_type_id   BIGINT NOT NULL," +
                            "    contact_type      TEXT," +
                            "    first_name        TEXT NOT NULL," +
                            "    last_name         TEXT," +
                            "    email             TEXT," +
                            "    password          TEXT," +
                            "    telephone         TEXT," +
                            "    fax               TEXT," +
                            "    mobile            TEXT," +
                            "    website           TEXT," +
                            "    address           TEXT," +
                            "    region            TEXT," +
                            "    postal_code       TEXT," +
                            "    pobox             TEXT," +
                            "    city              TEXT," +
                            "    country_id        INTEGER," +
                            "    data              TEXT," +
                            "    active            INTEGER," +
                            "    doe               INTEGER," +
                            "    sync              INTEGER" +
                            ");");

                    // activity_purpose_id is NOT NULL but not unique, so the same server id can be
                    // stored in more than one row.
                    db.execSQL("CREATE TABLE activity_purpose (" +
                            "    _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "    activity_purpose_id BIGINT  NOT NULL," +
                            "    account_id          BIGINT," +
                            "    name                TEXT," +
                            "    description         TEXT," +
                            "    code                TEXT," +
                            "    active              INTEGER," +
                            "    doe                 INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Needs the visit table to exist already. The steps for 38 and 45 later index visit_id
            // and may add uid.
            if(oldVersion<23) {
                try {
                    db.execSQL("ALTER TABLE visit ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Holds the same contact_type_id that contact stores per row. Nothing in the schema
            // ties the two together.
            if(oldVersion<24) {
                try {
                    db.execSQL("CREATE TABLE contact_type (" +
                            "    _id             INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    contact_type_id BIGINT  NOT NULL," +
                            "    account_id      BIGINT," +
                            "    name            TEXT," +
                            "    description     TEXT," +
                            "    active          INTEGER," +
                            "    doe             INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // sync_register has no key or unique constraint, so several rows for the same
            // option_id and user_id can be stored.
            if(oldVersion<25) {
                try {
                    db.execSQL("CREATE TABLE sync_register (" +
                            "     option_id INTEGER NOT NULL," +
                            "     dt        INTEGER NOT NULL," +
                            "     user_id   INTEGER NOT NULL" +
                            " );");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // sync defaults to 1, so an insert that leaves sync out stores 1 there. All other
            // columns are NOT NULL and must be supplied.
            if(oldVersion<26) {
                try {
                    db.execSQL("CREATE TABLE notification_event_log (" +
                            "    _id                           INTEGER NOT NULL PRIMARY KEY," +
                            "     id                            INTEGER NOT NULL," +
                            "     account_id                    INTEGER NOT NULL," +
                            "     user_id                       INTEGER NOT NULL," +
                            "     notification_event_id         INTEGER NOT NULL," +
                            "     item_id                       INTEGER NOT NULL," +
                            "     notification_importance_level INTEGER NOT NULL," +
                            "     notification_type_id          INTEGER NOT NULL," +
                            "     dt                            INTEGER NOT NULL," +
                            "     data                          TEXT    NOT NULL," +
                            "     sync                          INTEGER NOT NULL DEFAULT (1)" +
                            " );");

                    // Led by account_id, so it serves lookups by account, or by account and user
                    // together.
                    db.execSQL("CREATE INDEX notification_event_log_account_id_user_id_ix ON notification_event_log (" +
                            "                            account_id," +
                            "                            user_id" +
                            "                    );");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // Creates attribute first, then attribute_value, attribute_value_log and tag in that
            // order. The later tables name the earlier ones in REFERENCES clauses. A failing
            // CREATE skips every table after it in this step.
            if(oldVersion<27) {
                try {
                    db.execSQL("CREATE TABLE attribute (" +
                            "    _id          INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    attribute_id INTEGER," +
                            "\t account_id   INTEGER," +
                            "    name         TEXT," +
                            "    description  TEXT," +
                            "    option_id    INTEGER," +
                            "    data         TEXT," +
                            "    active       INTEGER," +
                            "    doe          INTEGER," +
                            "    sync         INTEGER" +
                            ");");

                    // The REFERENCES clause with ON DELETE CASCADE takes effect only on
                    // connections where SQLite foreign-key enforcement is switched on. Without it,
                    // deleting an attribute leaves its values in place.
                    db.execSQL("CREATE TABLE attribute_value (" +
                            "    _id                INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    attribute_value_id INTEGER," +
                            "    attribute_id       INTEGER CONSTRAINT attribute_id_fkey REFERENCES attribute (" +
                            "attribute_id" +
                            ") ON DELETE CASCADE," +
                            "    name               TEXT," +
                            "    description        TEXT," +
                            "    data               TEXT," +
                            "    active             INTEGER," +
                            "    doe                INTEGER," +
                            "    sync               INTEGER" +
                            ");");

                    // attribute_id is already declared here, next to attribute_value_id. The step
                    // for 48 runs an ALTER for the same column name.
                    db.execSQL("CREATE TABLE attribute_value_log (" +
                            "    _id                    INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "\t attribute_value_log_id BIGINT  NOT NULL," +
                            "    attribute_value_id  \tINTEGER CONSTRAINT attribute_value_id_fkey REFERENCES " +
                            "attribute_value (attribute_value_id) ON DELETE CASCADE," +
                            " \t attribute_id           INTEGER," +
                            "    item_id            \tINTEGER," +
                            "    data               \tTEXT," +
                            "    active             \tINTEGER," +
                            "    doe                \tINTEGER," +
                            "    sync              \t    INTEGER" +
                            ");");

                    // The step for 28 adds option_id to tag, and tag_log then references tag_id.
                    db.execSQL("CREATE TABLE tag (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    tag_id      INTEGER," +
                            "    account_id  INTEGER," +
                            "    name        TEXT," +
                            "    description TEXT," +
                            "    data        TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER," +
                            "    sync        INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
                }
            }
            // From this step on, most catches pass an empty first argument to optimus.AddError
            // instead of the "dbHelper onUpgrade" tag. The ALTER on contact needs the step for 22,
            // and the ALTER on tag needs the step for 27.
            if(oldVersion<28) {
                try {
                    db.execSQL("ALTER TABLE contact ADD uid TEXT;");
                    db.execSQL("ALTER TABLE tag ADD option_id INTEGER;");

                    db.execSQL("CREATE TABLE tag_log (" +
                            "    _id                    INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    tag_log_id             BIGINT  NOT NULL," +
                            "    tag_id                 INTEGER CONSTRAINT tag_id_fkey REFERENCES tag (tag_id) ON " +
                            "DELETE CASCADE," +
                            "    item_id                INTEGER," +
                            "    data                   TEXT," +
                            "    active                 INTEGER," +
                            "    doe                    INTEGER," +
                            "    sync                   INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Adds data to order_type from the step for 4, then creates competition_activity. If
            // the ALTER throws, competition_activity is not created.
            if(oldVersion<29) {
                try {
                    db.execSQL("ALTER TABLE order_type ADD data TEXT;");
                    db.execSQL("CREATE TABLE competition_activity (" +
                            "     _id                         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    competition_activity_id     BIGINT  NOT NULL," +
                            "    account_id                  BIGINT," +
                            "    name                        TEXT," +
                            "    description                 TEXT," +
                            "    active                      INTEGER," +
                            "    doe                         INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Existing client rows get NULL in data. The step for 31 adds four more client
            // columns.
            if(oldVersion<30) {
                try {
                    db.execSQL("ALTER TABLE client ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Four ALTERs in one try. If category_id already exists, the other three columns are
            // not added either.
            if(oldVersion<31) {
                try {
                    db.execSQL("ALTER TABLE client ADD category_id INTEGER;");
                    db.execSQL("ALTER TABLE client ADD category_name TEXT;");
                    db.execSQL("ALTER TABLE client ADD group_id INTEGER;");
                    db.execSQL("ALTER TABLE client ADD group_name TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Needs the direction table to exist already.
            if(oldVersion<32) {
                try {
                    db.execSQL("ALTER TABLE direction ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // _id is declared INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT. id is the BIGINT, NOT
            // NULL server id and is not unique.
            if(oldVersion<33) {
                try {
                    db.execSQL("CREATE TABLE promotion (" +
                            "    _id         INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                            "    id          BIGINT  NOT NULL," +
                            "    account_id  BIGINT  NOT NULL," +
                            "    name        TEXT," +
                            "    code        TEXT," +
                            "    description TEXT," +
                            "    start_date  INTEGER," +
                            "    end_date    INTEGER," +
                            "    data        TEXT," +
                            "    uid         TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER," +
                            "    sync        INTEGER" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Each of the three tables keys on the triple of account_id, product_id and the
            // related, replacement or similar id. Storing the same pair twice for one account
            // therefore fails with a constraint error unless the insert uses a conflict clause.
            // The key is not a single INTEGER column, so each table keeps its own hidden rowid.
            if(oldVersion<34) {
                try {
                    //product recommendations
                    db.execSQL("CREATE TABLE product_related (" +
                            "    account_id         INTEGER NOT NULL," +
                            "    product_id         INTEGER NOT NULL," +
                            "    product_related_id INTEGER NOT NULL," +
                            "    data               TEXT," +
                            "    PRIMARY KEY (" +
                            "        account_id," +
                            "        product_id," +
                            "        product_related_id" +
                            "    )" +
                            ");");

                    db.execSQL("CREATE TABLE product_replacement (" +
                            "    account_id             INTEGER NOT NULL," +
                            "    product_id             INTEGER NOT NULL," +
                            "    product_replacement_id INTEGER NOT NULL," +
                            "    data                   TEXT," +
                            "    PRIMARY KEY (" +
                            "        account_id," +
                            "        product_id," +
                            "        product_replacement_id" +
                            "    )" +
                            ");");

                    db.execSQL("CREATE TABLE product_similar (" +
                            "    account_id         INTEGER NOT NULL," +
                            "    product_id         INTEGER NOT NULL," +
                            "    product_similar_id INTEGER NOT NULL," +
                            "    data               TEXT," +
                            "    PRIMARY KEY (" +
                            "        account_id," +
                            "        product_id," +
                            "        product_similar_id" +
                            "    )" +
                            ");");

                    // The column ALTER runs before the index, so a missing competition_item table
                    // stops both.
                    db.execSQL("ALTER TABLE competition_item ADD data TEXT;");

                    // Despite its name, the index lists item_id before competition_id, so it
                    // serves lookups that constrain item_id.
                    db.execSQL("CREATE INDEX competition_item_ix_competition_id_item_id ON competition_item (item_id, competition_id);");

                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // The new index on product_category_association is created first. If either DROP INDEX
            // then throws because that index is absent, the index that follows it in this step is
            // not rebuilt.
            if(oldVersion<35) {
                try {
                    db.execSQL("CREATE INDEX product_category_association_ix_product_id_category_id ON product_category_association (" +
                            "    product_id," +
                            "     category_id" +
                            " );");
                    db.execSQL("DROP INDEX idx_product_category_category_id;");
                    // Rebuilt with category_id first, then parent_id and account_id. Lookups by
                    // category_id can use it.
                    db.execSQL("CREATE INDEX idx_product_category_category_id ON product_category (" +
                            "    category_id," +
                            "     parent_id," +
                            "     account_id" +
                            " );");
                    db.execSQL("DROP INDEX idx_discount_product_id;");
                    // Names product_category_id, which the step for 12 adds. If that column is
                    // missing the CREATE throws, and the old index has already been dropped.
                    db.execSQL("CREATE INDEX idx_discount_product_id ON discount (" +
                            "    product_id," +
                            "    client_id," +
                            "    product_category_id" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            if(oldVersion<36) {
                try {
                    // product_id REFERENCES product with ON DELETE CASCADE. The cascade applies
                    // only where foreign-key enforcement is on for the connection. The index built
                    // next is what keeps lookups by product_id indexed.
                    db.execSQL("CREATE TABLE purchase_price_list (" +
                            "    product_id                [INTEGER PRIMARYKEY] REFERENCES product (product_id) ON " +
                            "DELETE CASCADE," +
                            "    account_id                INTEGER," +
                            "    price_date                INTEGER," +
                            "    price                     REAL," +
                            "    price_base                REAL," +
                            "    price_tax_id              INTEGER," +
                            "    price_tax_value           REAL," +
                            "    warehouse_id              INTEGER," +
                            "    data                      TEXT," +
                            "    doe                       INTEGER" +
                            ");");
                    db.execSQL("CREATE INDEX purchase_price_list_ix_product_id ON purchase_price_list (product_id);");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Three indexes in order, all led by the id column of each table.
            // order_item_ix_order_id_product_id is dropped and rebuilt by the step for 41 when
            // order_item is restructured.
            if(oldVersion<37) {
                try {
                    db.execSQL("CREATE INDEX discount_group_action_ix_discount_group_action_id ON discount_group_action (" +
                            "    discount_group_action_id," +
                            "    account_id" +
                            ");");
                    db.execSQL("CREATE INDEX discount_group_ix_discount_group_id ON discount_group (" +
                            "    discount_group_id," +
                            "    account_id" +
                            ");");
                    db.execSQL("CREATE INDEX order_item_ix_order_id_product_id ON order_item (" +
                            "    order_id," +
                            "    product_id " +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Creates item_data and four indexes in one try, so a missing visit or
            // user_activity_log table leaves the indexes after it unbuilt. The step for 41 drops
            // and rebuilds order_item_product_id_ix.
            if(oldVersion<38) {
                try {
                    // Every column is NOT NULL. _id is the rowid alias without AUTOINCREMENT, and
                    // rows are looked up through the index below rather than by a unique key.
                    db.execSQL("CREATE TABLE item_data (" +
                            "    _id        INTEGER PRIMARY KEY                       NOT NULL," +
                            "    account_id INTEGER NOT NULL," +
                            "    option_id  INTEGER NOT NULL," +
                            "    item_id    INTEGER NOT NULL," +
                            "    data       TEXT    NOT NULL," +
                            "    doe        INTEGER NOT NULL," +
                            "    sync       INTEGER NOT NULL" +
                            ");");
                    db.execSQL("CREATE INDEX item_data_account_id_option_id_item_id_ix ON item_data (" +
                            "    account_id," +
                            "    option_id," +
                            "    item_id" +
                            ");");
                    db.execSQL("CREATE INDEX visit_id_ix ON visit (" +
                            "    visit_id" +
                            ");");
                    db.execSQL("CREATE INDEX user_activity_log_ix ON user_activity_log (" +
                            "    id" +
                            ");");
                    db.execSQL("CREATE INDEX order_item_product_id_ix ON order_item (product_id);");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Adds an index on poll by account_id. Needs the poll table to exist already.
            if(oldVersion<39) {
                try {
                    db.execSQL("CREATE INDEX polls_account_id_ix ON poll (" +
                            "    account_id" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Despite its name, the index leads with client_id, then product_id.
            if(oldVersion<40) {
                try {
                    db.execSQL("CREATE INDEX discount_client_product_product_id_client_id_ix ON discount_client_product (" +
                            "                    client_id," +
                            "                    product_id" +
                            "            );");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // The column check means the rebuild runs only when order_item has no _id column. A
            // table that already has one passes through this step unchanged.
            if(oldVersion<41) {
                try {
                    // rebuild order_item with an _id column when the existing table lacks one
                    Boolean hasId = false;

                    Cursor cursor = db.rawQuery("PRAGMA table_info(\"order_item\")", null);

                    while (cursor.moveToNext()) {
                        String val = cursor.getString(cursor.getColumnIndex("name"));
                        if (val.equals("_id")) {
                            hasId = true;
                        }
                    }
                    // Closed before any schema change below runs on the same connection.
                    cursor.close();

                    if(!hasId){
                        // SQLite index names are global, and ALTER TABLE RENAME keeps these two
                        // indexes attached to order_item_temp under their own names. Recreating
                        // them on the new table would clash unless they are dropped first. Without
                        // IF EXISTS, a missing index throws here and ends the step before the
                        // table is touched.
                        db.execSQL(
                                "DROP INDEX order_item_ix_order_id_product_id;"
                        );
                        db.execSQL(
                                "DROP INDEX order_item_product_id_ix;"
                        );

                        // Renaming keeps every existing row and frees the name order_item for the
                        // new definition below.
                        db.execSQL(
                                "ALTER TABLE order_item RENAME TO order_item_temp;"
                        );
                        // The new table has 20 columns, with _id first as an autoincrement key, so
                        // it can take rows whose order_id or product_id repeat.
                        db.execSQL("CREATE TABLE order_item (" +
                                "    _id                              INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "    _order_id                        INTEGER," +
                                "    order_id                         INTEGER," +
                                "    product_id                       INTEGER," +
                                "    product_name                     TEXT," +
                                "    quantity                         REAL," +
                                "    price_rt                         REAL," +
                                "    price_ws                         REAL," +
                                "    tax                              REAL," +
                                "    discount_percentage              REAL," +
                                "    client_discount_percentage       REAL," +
                                "    user_discount_percentage         REAL," +
                                "    total                            REAL," +
                                "    tax_total                        REAL," +
                                "    discount_total                   REAL," +
                                "    grand_total                      REAL," +
                                "    note                             TEXT," +
                                "    discount_group_percentage        REAL," +
                                "    discount_group_action_percentage REAL," +
                                "    discount_product_percentage      REAL" +
                                ");");

                        // The copy is positional: the first column of order_item_temp fills
                        // _order_id, the second fills order_id, and so on; _id is assigned anew.
                        db.execSQL(
                                "INSERT INTO order_item (_order_id, order_id, product_id, product_name, quantity, price_rt, price_ws, tax, discount_percentage, client_discount_percentage, user_discount_percentage, total, tax_total, discount_total, grand_total, note, discount_group_percentage, discount_group_action_percentage, discount_product_percentage) SELECT * FROM order_item_temp;"
                        );

                        // Reached only after the INSERT succeeds, since a failing INSERT jumps to
                        // the catch. Dropping the temporary table also removes anything still
                        // attached to it.
                        db.execSQL(
                                "DROP TABLE order_item_temp;"
                        );
                        // Recreates both indexes under their former names, with the same columns
                        // as the steps for 37 and 38, now on the rebuilt table.
                        db.execSQL("CREATE INDEX order_item_ix_order_id_product_id ON order_item (" +
                                "    order_id," +
                                "    product_id" +
                                ");");
                        db.execSQL("CREATE INDEX order_item_product_id_ix ON order_item (" +
                                "    product_id" +
                                ");");
                    }

                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // The catch here is empty, so a failure leaves no report. The same holds for the steps
            // for 44, 45, 49, 50, 51, 52, 56, 57, 65, 66, 67 and 68.
            if(oldVersion<42) {
                try {
                    db.execSQL("CREATE TABLE bluetooth_scanner (" +
                            "    _id  INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    name TEXT    NOT NULL," +
                            "    uid  TEXT," +
                            "    drc  INTEGER" +
                            ");");
                }catch (Exception ex){
                }
            }
            // Needs the message table from the step for 20. Existing messages get NULL in uid.
            if(oldVersion<43) {
                try {
                    db.execSQL("ALTER TABLE message ADD uid TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Three tables in one try with an empty catch. If supplier fails, expense_type and
            // currency are skipped without any report. The step for 46 adds data to expense_type.
            if (oldVersion < 44) {
                try {
                    db.execSQL("CREATE TABLE supplier (" +
                            "    _id          INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    supplier_id  INTEGER," +
                            "    account_id   INTEGER," +
                            "    user_id      INTEGER," +
                            "    name         TEXT," +
                            "    description  TEXT," +
                            "    email_address TEXT," +
                            "    website      TEXT," +
                            "    address      TEXT," +
                            "    pobox        TEXT," +
                            "    postal_code   TEXT," +
                            "    telephone    TEXT," +
                            "    fax          TEXT," +
                            "    mobile       TEXT," +
                            "    city         TEXT," +
                            "    region       TEXT," +
                            "    area         TEXT," +
                            "    country_id    INTEGER," +
                            "    active       INTEGER," +
                            "    sync         INTEGER" +
                            ");");
                    db.execSQL("CREATE TABLE expense_type (" +
                            "    _id             INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    expense_type_id INTEGER," +
                            "    account_id      INTEGER," +
                            "    user_id         INTEGER," +
                            "    name            TEXT," +
                            "    description     TEXT," +
                            "    parent_id       INTEGER," +
                            "    code            TEXT," +
                            "    active          INTEGER," +
                            "    sync            INTEGER" +
                            ");");
                    // currency_id is TEXT here, while the id columns of the other tables are
                    // numeric.
                    db.execSQL("CREATE TABLE currency (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    currency_id TEXT," +
                            "    name        TEXT," +
                            "    active      INTEGER," +
                            "    sync        INTEGER" +
                            ");");
                }catch (Exception ex){
                }
            }
            // Each ADD here is guarded by a column check, so a table that already has uid is left
            // alone instead of throwing. All three checks share one try with an empty catch. A
            // failure on orders, for instance a missing table, skips visit and form without any
            // report.
            if (oldVersion < 45) {
                try {
                    // add a uid column to orders, visit and form where it is still missing
                    Boolean hasUid = false;

                    Cursor cursor = db.rawQuery("PRAGMA table_info(\"orders\")", null);

                    while (cursor.moveToNext()) {
                        String val = cursor.getString(cursor.getColumnIndex("name"));
                        if (val.equals("uid")) {
                            hasUid = true;
                        }
                    }
                    cursor.close();

                    if (!hasUid) {
                        db.execSQL(
                                "ALTER TABLE orders ADD uid TEXT;"
                        );
                    }

                    // The cursor variable is reused. The cursor for orders has already been closed
                    // above, before this reassignment.
                    cursor = db.rawQuery("PRAGMA table_info(\"visit\")", null);

                    Boolean hasVisitUid = false;

                    while (cursor.moveToNext()) {
                        String val = cursor.getString(cursor.getColumnIndex("name"));
                        if (val.equals("uid")) {
                            hasVisitUid = true;
                        }
                    }
                    cursor.close();

                    if (!hasVisitUid) {
                        db.execSQL(
                                "ALTER TABLE visit ADD uid TEXT;"
                        );
                    }

                    // form comes from the step for 14, which created it without uid. A database
                    // that passed through that step therefore gets the column here.
                    cursor = db.rawQuery("PRAGMA table_info(\"form\")", null);

                    Boolean hasFormUid = false;

                    while (cursor.moveToNext()) {
                        String val = cursor.getString(cursor.getColumnIndex("name"));
                        if (val.equals("uid")) {
                            hasFormUid = true;
                        }
                    }
                    cursor.close();

                    if (!hasFormUid) {
                        db.execSQL(
                                "ALTER TABLE form ADD uid TEXT;"
                        );
                    }

                }catch (Exception ex){
                }
            }
            // Needs expense_type from the step for 44. If that step failed silently, this ALTER
            // throws and the catch reports it.
            if (oldVersion < 46) {
                try {
                    db.execSQL("ALTER TABLE expense_type ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // DROP TABLE discards every stored task before the new definition is created. Without
            // IF EXISTS it throws when task is absent, and nothing after it in this step runs,
            // including the task_log rebuild and the user_activity_log ALTER.
            if (oldVersion < 47) {
                try {
                    db.execSQL("DROP TABLE task;");
                    // task_id is UNIQUE, so a second row with the same non-null task_id is
                    // rejected. uid and drc are part of the table from the start.
                    db.execSQL("CREATE TABLE task (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    task_id     INTEGER," +
                            "    account_id  INTEGER," +
                            "    user_id     INTEGER," +
                            "    status_id   INTEGER," +
                            "    name        TEXT," +
                            "    description TEXT," +
                            "    data        TEXT," +
                            "    drc         BIGINT," +
                            "    doe         INTEGER," +
                            "    is_deleted  INTEGER," +
                            "    active      INTEGER," +
                            "    sync        INTEGER," +
                            "    uid         TEXT," +
                            "    UNIQUE (" +
                            "        task_id" +
                            "    )" +
                            ");");
                    // Runs only after task has been rebuilt. Every stored task_log row is
                    // discarded the same way.
                    db.execSQL("DROP TABLE task_log;");
                    db.execSQL("CREATE TABLE task_log (" +
                            "    _id            INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    task_log_id    INTEGER," +
                            "    task_id        INTEGER," +
                            "    task_status_id INTEGER," +
                            "    account_id     INTEGER," +
                            "    user_id        INTEGER," +
                            "    note           TEXT," +
                            "    latitude       INTEGER," +
                            "    longitude      INTEGER," +
                            "    data           TEXT," +
                            "    doe            INTEGER," +
                            "    active         INTEGER," +
                            "    sync           INTEGER" +
                            ");");
                    // Comes last in the step, so it runs only when both rebuilds succeed.
                    db.execSQL("ALTER TABLE user_activity_log ADD uid TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // ADD COLUMN throws when the column already exists. The catch then reports the error
            // and the upgrade continues.
            if (oldVersion < 48) {
                try {
                    db.execSQL("ALTER TABLE attribute_value_log ADD attribute_id INTEGER;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // warehouse_product has no key, so the same warehouse and product pair can be stored
            // more than once.
            if(oldVersion<49) {
                try {
                    db.execSQL("CREATE TABLE warehouse_product (" +
                            "    warehouse_id   INTEGER," +
                            "    product_id     INTEGER," +
                            "    units_in_stock INTEGER," +
                            "    data           TEXT" +
                            ");");
                }catch (Exception ex){
                }
            }
            // Changes no schema. It clears every key in the optimusprefs preferences with a
            // synchronous commit, calls Common.deleteCache, deletes the optimus.db file and calls
            // Common.LogOut with true, all through the context from optimus.getInstance(). Any
            // database older than 50 passes through here. No return follows, so the steps for 51
            // to 70 still run on the connection passed in.
            if(oldVersion<50) {
                try {
                // obrisati bazu
                    optimus.getInstance().getSharedPreferences(
                            "optimusprefs",
                            Context.MODE_PRIVATE)
                            .edit()
                            .clear().commit();

                    // Runs only after the preferences commit. If an earlier call throws, the empty
                    // catch skips this call and the ones after it without any report.
                    Common.deleteCache(optimus.getInstance());

                    // deleteDatabase removes the optimus.db file by name through the application
                    // context. It does not touch the db parameter that this method keeps using.
                    optimus.getInstance().deleteDatabase("optimus.db");

                    // Called last, after the preferences, the cache and the file have been
                    // cleared.
                    Common.LogOut(optimus.getInstance(), true);

                }catch (Exception ex){
                }
            }
            // record_type_id is not unique, and the empty catch hides any failure.
            if(oldVersion<51) {
                try {
                    db.execSQL("CREATE TABLE record_type (" +
                            "                        _id             INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "                        record_type_id INTEGER," +
                            "                        account_id      INTEGER," +
                            "                        name            TEXT," +
                            "                        code            TEXT," +
                            "                        description     TEXT," +
                            "                        data            TEXT," +
                            "                        active          INTEGER," +
                            "                        sync            INTEGER" +
                            "                );");
                }catch (Exception ex){
                }
            }
            // Same layout as record_type. record_cause_id is not unique either.
            if(oldVersion<52) {
                try {
                    db.execSQL("CREATE TABLE record_cause (" +
                            "                        _id             INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "                        record_cause_id INTEGER," +
                            "                        account_id      INTEGER," +
                            "                        name            TEXT," +
                            "                        code            TEXT," +
                            "                        description     TEXT," +
                            "                        data            TEXT," +
                            "                        active          INTEGER," +
                            "                        sync            INTEGER" +
                            "                );");
                }catch (Exception ex){
                }
            }
            // Adds barcode to competition_item, which already got data in the step for 34.
            if(oldVersion<53) {
                try {
                    db.execSQL("ALTER TABLE competition_item ADD barcode TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Needs the product_type table to exist already. Existing rows get NULL in data.
            if(oldVersion<54) {
                try {
                    db.execSQL("ALTER TABLE product_type ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Adds data to product. The index on name, priority and units_in_stock from the step
            // for 11 is unaffected.
            if(oldVersion<55) {
                try {
                    db.execSQL("ALTER TABLE product ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // id is the BIGINT, NOT NULL server id. placement_category_id and placement_type_id
            // are stored as plain columns with no REFERENCES clause.
            if(oldVersion<56) {
                try {
                db.execSQL("CREATE TABLE planogram (" +
                        "    _id                   INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "    id                    BIGINT  NOT NULL," +
                        "    account_id            BIGINT  NOT NULL," +
                        "    name                  TEXT," +
                        "    code                  TEXT," +
                        "    description           TEXT," +
                        "    start_date            INTEGER," +
                        "    end_date              INTEGER," +
                        "    placement_category_id BIGINT," +
                        "    placement_type_id     BIGINT," +
                        "    data                  TEXT," +
                        "    uid                   TEXT," +
                        "    active                INTEGER," +
                        "    doe                   INTEGER," +
                        "    sync                  INTEGER" +
                        ");");
                }catch (Exception ex){
                }
            }
            // Stores end_point and select_all next to the usual name, code and data columns. The
            // id column is nullable and not unique.
            if(oldVersion<57) {
                try {
                    db.execSQL("CREATE TABLE retail_product_activity (" +
                            "    _id         INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    id          INTEGER," +
                            "    account_id  INTEGER," +
                            "    name        TEXT," +
                            "    code        TEXT," +
                            "    description TEXT," +
                            "    priority    INTEGER," +
                            "    end_point   TEXT," +
                            "    select_all  INTEGER," +
                            "    data        TEXT," +
                            "    uid         TEXT," +
                            "    active      INTEGER," +
                            "    doe         INTEGER," +
                            "    sync        INTEGER" +
                            ");");
                }catch (Exception ex){
                }
            }
            // The step for 61 adds description to delivery_place as well.
            if(oldVersion<58) {
                try {
                    db.execSQL("ALTER TABLE delivery_place ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Needs the poll_question table to exist already. Existing rows get NULL in data.
            if(oldVersion<59) {
                try {
                    db.execSQL("ALTER TABLE poll_question ADD data TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // type_id is UNIQUE, so the same rule as the type tables from the step for 15 applies:
            // one row per non-null type_id.
            if(oldVersion<60) {
                try {
                    db.execSQL("CREATE TABLE action_type (" +
                            "    _id        INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    type_id    INTEGER," +
                            "    account_id INTEGER," +
                            "    name       TEXT," +
                            "    code       TEXT," +
                            "    data       TEXT," +
                            "    active     INTEGER," +
                            "    doe        INTEGER," +
                            "    UNIQUE (" +
                            "        type_id" +
                            "    )" +
                            ");");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // A second ADD on delivery_place, in its own try. It still runs when the step for 58
            // failed.
            if (oldVersion < 61) {
                try {
                    db.execSQL("ALTER TABLE delivery_place ADD description TEXT;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // The steps for 62 and 63 each add delivery_place_id to a different discount group
            // table, each in its own try.
            if (oldVersion < 62) {
                try {
                    db.execSQL("ALTER TABLE discount_group_client ADD delivery_place_id INTEGER;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            if (oldVersion < 63) {
                try {
                    db.execSQL("ALTER TABLE discount_group_action_client ADD delivery_place_id INTEGER;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Needs price_list, which already has warehouse_id from the step for 9.
            if (oldVersion < 64) {
                try {
                    db.execSQL("ALTER TABLE price_list ADD delivery_place_id INTEGER;");
                }catch (Exception ex){
                    optimus.AddError("", ex.getMessage(), ex);
                }
            }
            // Same layout as order_type from the step for 4, plus data. document_type_id is not
            // unique.
            if(oldVersion<65) {
                try {
                    db.execSQL("CREATE TABLE document_type (" +
                            "     _id           INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "     account_id       INTEGER," +
                            "     document_type_id INTEGER," +
                            "     name          TEXT," +
                            "     description   TEXT," +
                            "     data          TEXT," +
                            "     code          TEXT," +
                            "     color         TEXT" +
                            " );");
                }catch (Exception ex){
                }
            }
            // Five ALTERs in one try with an empty catch. If discount_group_product is missing,
            // none of the discount columns is added and nothing is reported.
            if(oldVersion<66) {
                try {
                    db.execSQL("ALTER TABLE discount_group_product ADD product_brand_id INTEGER;");
                    db.execSQL("ALTER TABLE discount_group_action_product ADD product_brand_id INTEGER;");
                    db.execSQL("ALTER TABLE discount ADD product_brand_id INTEGER;");
                    db.execSQL("ALTER TABLE discount ADD client_category_id INTEGER;");
                    db.execSQL("ALTER TABLE discount ADD client_group_id INTEGER;");
                }catch (Exception ex){
                }
            }
            // approvement_type_id is nullable and not unique.
            if(oldVersion<67) {
                try {
                    db.execSQL("CREATE TABLE approvement_type (" +
                            "     _id           INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "     approvement_type_id INTEGER," +
                            "     account_id       INTEGER," +
                            "     name          TEXT," +
                            "     code          TEXT," +
                            "     description   TEXT," +
                            "     data          TEXT," +
                            "     active         INTEGER," +
                            "     sync         INTEGER" +
                            " );");
                }catch (Exception ex){
                }
            }
            if(oldVersion<68) {
                try {
                    // credit_limit_id is UNIQUE, so a second row with the same non-null id is
                    // rejected. A NULL id never clashes.
                    db.execSQL("CREATE TABLE credit_limit (" +
                            "    _id             INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "    credit_limit_id INTEGER," +
                            "    account_id      INTEGER," +
                            "    option_id       INTEGER," +
                            "    item_id         INTEGER," +
                            "    for_option_id   INTEGER," +
                            "    for_item_id     INTEGER," +
                            "    total           REAL," +
                            "    data            TEXT," +
                            "    doe             INTEGER," +
                            "    sync            INTEGER," +
                            "    UNIQUE (" +
                            "        credit_limit_id" +
                            "    )" +
                            ");");
                    // Led by account_id, then item_id, for lookups of an account's limits on one
                    // item.
                    db.execSQL("CREATE INDEX idx_credit_limit_account_id_item_id ON credit_limit (" +
                            "    account_id," +
                            "    item_id" +
                            ");");
                }catch (Exception ex){
                }
            }
            // This step has no try of its own. If the ALTER throws, control goes straight to the
            // outer catch, and the step for 70 is skipped.
            if(oldVersion<69) {
                db.execSQL("ALTER TABLE discount ADD data TEXT;");
            }
            // Also outside an inner try. Its failure reaches the outer catch, which reports it and
            // lets onUpgrade return normally.
            if(oldVersion<70) {
                db.execSQL("ALTER TABLE user ADD data TEXT;");
            }
        }catch (Exception ex){
            // After the report, onUpgrade returns without rethrowing, so its caller sees no
            // exception.
            optimus.AddError("dbHelper onUpgrade", ex.getMessage(), ex);
        }
    }

    /**
     * Opens the writable handle on the first call and caches it in the static field. Later calls
     * on any DBHelper return the same connection. If getWritableDatabase_2 throws, db stays null
     * and the next call tries again.
     */
    public SQLiteDatabase getDB() {
        if(db==null){
            db=getWritableDatabase_2();
            // Runs only when the handle is first opened. Write-ahead logging lets readers on other
            // connections, such as the one from get_db_readonly, go on while this connection
            // writes.
            db.enableWriteAheadLogging();
        }
        return db;
    }

    /**
     * Opens the read-only handle on first use and caches it in its own static field, apart from
     * the writable one. If getReadableDatabase_2 throws, the field stays null and the next call
     * tries again. Unlike getDB, it does not turn on write-ahead logging.
     */
    public SQLiteDatabase get_db_readonly() {
        if(db_readonly==null){
            db_readonly=getReadableDatabase_2();
        }

        return db_readonly;
    }
}
