/*
 * Provides local SQLite data access for clients, delivery places, locations and contacts. Static
 * methods build SQL against the read-only handle and either return live cursors for list screens
 * or map one row into a model object. Most list queries are scoped to the current user's
 * account_id from optimus.getUser_2(). When that user's AccessLevelID_MB is above 1, they are also
 * scoped to the user's own id. Process data (its delivery_places array) and per-day ordering
 * restrictions narrow client and delivery-place lists further. Writes go through a separate
 * writable handle and set sync to 0, which Sync_Contacts later uses to push pending contacts to
 * the server and mark them synced.
 */
package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.Contact;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Document;
import ba.optimus.models.PaymentDate;
import ba.optimus.models.PaymentMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class DL_Clients {
    /**
     * Prefix for error-log tags, joined with methodName in catch blocks.
     */
    private static String className = "DL_Clients";
    /**
     * Static and shared by every method, so the tag read in a catch block is whatever name was
     * most recently assigned here by any method.
     */
    private static String methodName = "";
    /**
     * Writable handle, used only by the update and insert methods. Both handles are fetched once
     * when the class is first loaded, so optimus.dbHelper must be ready before any method here is
     * called.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    /**
     * Read-only handle used by every query in this class.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    /**
     * Returns the account's active clients with a non-empty name whose name or code contains
     * SearchString, sorted by name. The same string fills both placeholders, so "ab" matches a
     * name "Lab One" or a code "AB-12" regardless of case. The caller owns the returned cursor and
     * must close it.
     */
    public static Cursor GET(String SearchString) {
        String query = "SELECT _id, client_id, name, code, address, latitude, longitude, data  FROM client  WHERE (name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) AND active = 1  AND account_id = " + optimus.getUser_2().account_id;
        // Users whose AccessLevelID_MB is greater than 1 see only clients assigned to their user
        // id. At level 1 or below the whole account is visible.
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
        query += " AND name <> ''";
        query += "  ORDER BY name";
        // String.valueOf turns a null SearchString into the text "null". A null search therefore
        // matches only names or codes containing that word rather than everything.
        Cursor cursor = db_readonly.rawQuery(query, new String[]{String.valueOf(SearchString), String.valueOf(SearchString)});
        // Calling getCount makes the cursor run the query and fill its first window here, so a
        // failing query surfaces inside this method rather than later in whatever reads the
        // cursor.
        cursor.getCount();
        return cursor;
    }

    /**
     * Client picker variant that also honours the current process and today's ordering
     * restrictions, and can be narrowed to the client of one contact. Any failure is swallowed and
     * null is returned, so callers must handle a null cursor.
     */
    public static Cursor GET(String SearchString, long contact_id) {
        Cursor cursor = null;
        try {
            // Collects the client ids that own at least one of the process's delivery places. It
            // stays empty when there is no process or no delivery_places entry, and then no filter
            // is added.
            ArrayList<Long> _d_list = new ArrayList<>();
            if (optimus.getProcess() != null && optimus.getProcess().data.get("delivery_places") != null) {
                JsonNode delivery_places = optimus.getProcess().data.get("delivery_places");
                // The JSON array is joined element by element, so [12, 15] becomes "12,15" inside
                // IN (...). GROUP BY yields each owning client once.
                String delivery_places_list = "SELECT client_id  FROM delivery_place WHERE account_id = " + optimus.getUser_2().account_id + " AND delivery_place_id IN (" + TextUtils.join(",", delivery_places) + ")  GROUP BY client_id ";
                Cursor cursor0 = db_readonly.rawQuery(delivery_places_list, null);
                while (cursor0.moveToNext()) {
                    _d_list.add(cursor0.getLong(0));
                }
                cursor0.close();
            }
            // Empty unless the user has ordering restrictions switched on and some delivery place
            // is restricted today; see get_clients_by_ordering_restrictions.
            ArrayList<Long> _order_restrictions = get_clients_by_ordering_restrictions();
            String query = "SELECT client._id,client.client_id, client.name, client.code, client.address, client.latitude, client.longitude FROM client";
            // The contact join is added only for a positive contact_id. Together with the
            // contact._id condition below, it narrows the result to the client that owns that
            // contact.
            query += contact_id > 0 ? " LEFT JOIN contact ON client.client_id = contact.client_id " : "";
            query += " WHERE (client.name LIKE '%' || ? || '%'";
            query += " COLLATE NOCASE OR client.code LIKE '%' || ? || '%'";
            query += " COLLATE NOCASE ) AND client.active = 1  AND client.account_id = " + optimus.getUser_2().account_id;
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND client.user_id = " + optimus.getUser_2().id : "";
            query += contact_id > 0 ? " AND contact._id = " + contact_id : "";
            // Both IN filters are ANDed, so when both lists are non-empty a client must appear in
            // each. An empty list means that filter is skipped, not that nothing matches.
            query += _d_list.size() > 0 ? " AND client.client_id IN (" + TextUtils.join(",", _d_list) + ") " : "";
            query += _order_restrictions.size() > 0 ? " AND client.client_id IN (" + TextUtils.join(",", _order_restrictions) + ") " : "";
            query += " AND client.name <> ''";
            query += "  ORDER BY client.name";
            cursor = db_readonly.rawQuery(query, new String[]{String.valueOf(SearchString), String.valueOf(SearchString)});
            cursor.getCount();
        } catch (Exception e) {

        }
        return cursor;
    }

    /**
     * Loads the client with this local _id together with its payment methods, its payment dates
     * and a flag for restricted assortments. Any exception is logged and null is returned.
     */
    public static Client GET(long _id) {
        methodName = "GET";
        Client oResult = null;
        try {
            Cursor cur = db_readonly.rawQuery("select * from client where _id = " + _id, null);
            if (cur.moveToFirst()) {
                // Uses double-brace initialisation: an anonymous Client subclass whose instance
                // initializer reads the current row. This is why cur is captured and must stay
                // effectively final.
                oResult = new Client() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Address = cur.getString(cur.getColumnIndex("address"));
                    Telephone = cur.getString(cur.getColumnIndex("telephone"));
                    Mobile = cur.getString(cur.getColumnIndex("mobile"));
                    Fax = cur.getString(cur.getColumnIndex("fax"));
                    City = cur.getString(cur.getColumnIndex("city"));
                    Description = cur.getString(cur.getColumnIndex("description"));
                    // Coordinates are read as scaled integers, the same units that
                    // UpdateClientLocation and UpdateDeliveryPlaceLocation store.
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    cur.getInt(cur.getColumnIndex("latitude"));
                    cur.getString(cur.getColumnIndex("wat_number"));
                    cur.getInt(cur.getColumnIndex("wat_type"));
                    WebSite = cur.getString(cur.getColumnIndex("website"));
                    EmailAddress = cur.getString(cur.getColumnIndex("email_address"));
                    IDNumber = cur.getString(cur.getColumnIndex("id_number"));
                    cur.getString(cur.getColumnIndex("pdv_number"));
                    cur.getString(cur.getColumnIndex("owner"));
                    code = cur.getString(cur.getColumnIndex("code"));
                    DiscountPercentage = cur.getDouble(cur.getColumnIndex("discount_percentage"));
                    DeliveryDelay = cur.getInt(cur.getColumnIndex("delivery_delay"));
                    PaymentDelay = cur.getInt(cur.getColumnIndex("payment_delay"));
                    CurrentLimit = cur.getDouble(cur.getColumnIndex("current_limit"));
                    CheckCreditLimit = cur.getInt(cur.getColumnIndex("check_credit_limit"));
                    CreditLimit = cur.getDouble(cur.getColumnIndex("credit_limit"));
                    MaxOrderValue = cur.getDouble(cur.getColumnIndex("max_order_value"));
                    MaxOrderCount = cur.getDouble(cur.getColumnIndex("max_order_count"));
                    CategoryID = cur.getLong(cur.getColumnIndex("category_id"));
                    GroupID = cur.getLong(cur.getColumnIndex("group_id"));
                    try {
                        // Reads the optional JSON settings column. A flag is only overwritten when
                        // its key is present. Unparseable or missing data silently keeps the
                        // Client defaults, because the inner catch hides the error.
                        settings = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                        if (settings.get("ALLOW_REPORT_DEBTS") != null) {
                            this.ALLOW_REPORT_DEBTS = settings.get("ALLOW_REPORT_DEBTS").asBoolean();
                        }
                        if (settings.get("ORDERS_CODE_REQUIRED") != null) {
                            this.ORDERS_CODE_REQUIRED = settings.get("ORDERS_CODE_REQUIRED").asBoolean();
                        }
                    } catch (Exception e) {
                    }

                }};
                // Payment methods come from the link table client_payment_method, with a lookup in
                // payment_method for each link row. A link whose payment_method row is missing
                // adds nothing.
                Cursor c = db_readonly.rawQuery("SELECT * FROM client_payment_method WHERE client_id = " + cur.getLong(cur.getColumnIndex("client_id")), null);
                while (c.moveToNext()) {
                    Cursor _c = db_readonly.rawQuery("SELECT * FROM payment_method WHERE payment_method_id = " + c.getInt(c.getColumnIndex("payment_method_id")), null);
                    if (_c.moveToFirst()) {
                        PaymentMethod o = new PaymentMethod() {{
                            c.getInt(c.getColumnIndex("payment_method_id"));
                            _c.getString(_c.getColumnIndex("name"));
                            _c.getString(_c.getColumnIndex("data"));
                        }};
                        oResult.PaymentMethods.add(o);
                    }
                    _c.close();
                }
                c.close();
                // Payment dates follow the same two-step pattern through client_payment_date and
                // payment_date, adding one PaymentDate per link row that resolves.
                Cursor curClientPaymentDates = db_readonly.rawQuery("SELECT * FROM client_payment_date WHERE client_id = " + cur.getLong(cur.getColumnIndex("client_id")), null);
                while (curClientPaymentDates.moveToNext()) {
                    Cursor curPaymentDates = db_readonly.rawQuery("SELECT * FROM payment_date WHERE payment_date_id = " + curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("payment_date_id")), null);
                    if (curPaymentDates.moveToFirst()) {
                        PaymentDate o = new PaymentDate() {{
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("payment_date_id"));
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("product_category_id"));
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("product_id"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("name"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("description"));
                            curPaymentDates.getInt(curPaymentDates.getColumnIndex("delay"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("data"));
                        }};
                        oResult.PaymentDates.add(o);
                    }
                    curPaymentDates.close();
                }
                curClientPaymentDates.close();
            }
            // When no client row matched, oResult is still null here. Reading oResult.ClientID
            // below then throws, and the catch logs it and returns null.
            cur.close();
            // Finds active assortments marked Restricted whose parameters.DeliveryPlaces array
            // names a delivery place of this client. json_each expands the array into one row per
            // entry, and each entry's dpID is joined to delivery_place. For example, an assortment
            // with [{"dpID":7}] counts when delivery place 7 has this client_id.
            String query = "SELECT assortment_id ";
            query += " FROM product_assortment, json_each(json_extract(product_assortment.parameters, '$.DeliveryPlaces')) ";
            query += " JOIN delivery_place ON delivery_place_id = json_extract(json_each.value, '$.dpID') ";
            query += " WHERE client_id = " + oResult.ClientID;
            query += " AND product_assortment.active = 1 ";
            query += " AND json_extract(product_assortment.parameters, '$.Restricted') = 1";

            Cursor cursor = db_readonly.rawQuery(query, null);
            // Only the row count matters; a single matching assortment sets
            // has_restricted_assortment to true.
            oResult.has_restricted_assortment = cursor.getCount() > 0;
            cursor.close();
            // A stored delay of 0 is reported as 1, so a payment_delay of 0 becomes 1 while 5
            // stays 5. The same rule applies to DeliveryDelay below.
            if (oResult.PaymentDelay == 0) {
                oResult.PaymentDelay = 1;
            }
            if (oResult.DeliveryDelay == 0) {
                oResult.DeliveryDelay = 1;
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return oResult;
    }

    /**
     * Same mapping as GET(long) but keyed by the server client_id, and it also reads the category
     * and group names. Returns null when the row is missing or when loading fails.
     */
    public static Client GetByClientID(long ClientID) {
        methodName = "GetByClientID";
        Client oResult = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM client WHERE client_id = " + ClientID, null);
            if (cur.moveToFirst()) {
                oResult = new Client() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Address = cur.getString(cur.getColumnIndex("address"));
                    Telephone = cur.getString(cur.getColumnIndex("telephone"));
                    Mobile = cur.getString(cur.getColumnIndex("mobile"));
                    Fax = cur.getString(cur.getColumnIndex("fax"));
                    City = cur.getString(cur.getColumnIndex("city"));
                    Description = cur.getString(cur.getColumnIndex("description"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    cur.getInt(cur.getColumnIndex("latitude"));
                    cur.getString(cur.getColumnIndex("wat_number"));
                    cur.getInt(cur.getColumnIndex("wat_type"));
                    WebSite = cur.getString(cur.getColumnIndex("website"));
                    EmailAddress = cur.getString(cur.getColumnIndex("email_address"));
                    IDNumber = cur.getString(cur.getColumnIndex("id_number"));
                    cur.getString(cur.getColumnIndex("pdv_number"));
                    cur.getString(cur.getColumnIndex("owner"));
                    code = cur.getString(cur.getColumnIndex("code"));
                    DiscountPercentage = cur.getDouble(cur.getColumnIndex("discount_percentage"));
                    DeliveryDelay = cur.getInt(cur.getColumnIndex("delivery_delay"));
                    PaymentDelay = cur.getInt(cur.getColumnIndex("payment_delay"));
                    CurrentLimit = cur.getDouble(cur.getColumnIndex("current_limit"));
                    CheckCreditLimit = cur.getInt(cur.getColumnIndex("check_credit_limit"));
                    CreditLimit = cur.getDouble(cur.getColumnIndex("credit_limit"));
                    MaxOrderValue = cur.getDouble(cur.getColumnIndex("max_order_value"));
                    MaxOrderCount = cur.getDouble(cur.getColumnIndex("max_order_count"));
                    CategoryID = cur.getInt(cur.getColumnIndex("category_id"));
                    Category = cur.getString(cur.getColumnIndex("category_name"));
                    GroupID = cur.getInt(cur.getColumnIndex("group_id"));
                    Group = cur.getString(cur.getColumnIndex("group_name"));
                    try {
                        settings = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                        if (settings.get("ALLOW_REPORT_DEBTS") != null) {
                            this.ALLOW_REPORT_DEBTS = settings.get("ALLOW_REPORT_DEBTS").asBoolean();
                        }
                        if (settings.get("ORDERS_CODE_REQUIRED") != null) {
                            this.ORDERS_CODE_REQUIRED = settings.get("ORDERS_CODE_REQUIRED").asBoolean();
                        }
                    } catch (Exception e) {
                    }

                }};
                Cursor c = db_readonly.rawQuery("SELECT * FROM client_payment_method WHERE client_id = " + cur.getLong(cur.getColumnIndex("client_id")), null);
                while (c.moveToNext()) {
                    Cursor _c = db_readonly.rawQuery("SELECT * FROM payment_method WHERE payment_method_id = " + c.getInt(c.getColumnIndex("payment_method_id")), null);
                    if (_c.moveToFirst()) {
                        PaymentMethod o = new PaymentMethod() {{
                            c.getInt(c.getColumnIndex("payment_method_id"));
                            _c.getString(_c.getColumnIndex("name"));
                            _c.getString(_c.getColumnIndex("data"));
                        }};
                        oResult.PaymentMethods.add(o);
                    }
                    _c.close();
                }
                c.close();
                Cursor curClientPaymentDates = db_readonly.rawQuery("SELECT * FROM client_payment_date WHERE client_id = " + cur.getLong(cur.getColumnIndex("client_id")), null);
                while (curClientPaymentDates.moveToNext()) {
                    Cursor curPaymentDates = db_readonly.rawQuery("SELECT * FROM payment_date WHERE payment_date_id = " + curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("payment_date_id")), null);
                    if (curPaymentDates.moveToFirst()) {
                        PaymentDate o = new PaymentDate() {{
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("payment_date_id"));
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("product_category_id"));
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("product_id"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("name"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("description"));
                            curPaymentDates.getInt(curPaymentDates.getColumnIndex("delay"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("data"));
                        }};
                        oResult.PaymentDates.add(o);
                    }
                    curPaymentDates.close();
                }
                curClientPaymentDates.close();

                // Here the assortment check and the delay defaults sit inside the found branch. A
                // missing client therefore just yields null, with no error logged.
                String query = "SELECT assortment_id ";
                query += " FROM product_assortment, json_each(json_extract(product_assortment.parameters, '$.DeliveryPlaces')) ";
                query += " JOIN delivery_place ON delivery_place_id = json_extract(json_each.value, '$.dpID') ";
                query += " WHERE client_id = " + oResult.ClientID;
                query += " AND product_assortment.active = 1 ";
                query += " AND json_extract(product_assortment.parameters, '$.Restricted') = 1";

                Cursor cursor = db_readonly.rawQuery(query, null);
                oResult.has_restricted_assortment = cursor.getCount() > 0;
                cursor.close();
                if (oResult.PaymentDelay == 0) {
                    oResult.PaymentDelay = 1;
                }
                if (oResult.DeliveryDelay == 0) {
                    oResult.DeliveryDelay = 1;
                }
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return oResult;
    }

    /**
     * Looks up an active client of the given account by id_number, which is bound as a parameter.
     * If several rows match, the first row SQLite returns is used.
     */
    public static Client GetByIDNumber(long acc_id, String id_number) {
        methodName = "GetByIDNumber";
        Client oResult = null;
        try {
            // A bare "active" in the WHERE clause is a truth test, so any non-zero value counts as
            // active.
            Cursor cur = db_readonly.rawQuery("SELECT * FROM client WHERE active AND account_id = " + acc_id + " AND id_number = ?", new String[]{String.valueOf(id_number)});
            if (cur.moveToFirst()) {
                oResult = new Client() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Address = cur.getString(cur.getColumnIndex("address"));
                    Telephone = cur.getString(cur.getColumnIndex("telephone"));
                    Mobile = cur.getString(cur.getColumnIndex("mobile"));
                    Fax = cur.getString(cur.getColumnIndex("fax"));
                    City = cur.getString(cur.getColumnIndex("city"));
                    Description = cur.getString(cur.getColumnIndex("description"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    cur.getInt(cur.getColumnIndex("latitude"));
                    cur.getString(cur.getColumnIndex("wat_number"));
                    cur.getInt(cur.getColumnIndex("wat_type"));
                    WebSite = cur.getString(cur.getColumnIndex("website"));
                    EmailAddress = cur.getString(cur.getColumnIndex("email_address"));
                    IDNumber = cur.getString(cur.getColumnIndex("id_number"));
                    cur.getString(cur.getColumnIndex("pdv_number"));
                    cur.getString(cur.getColumnIndex("owner"));
                    code = cur.getString(cur.getColumnIndex("code"));
                    DiscountPercentage = cur.getDouble(cur.getColumnIndex("discount_percentage"));
                    DeliveryDelay = cur.getInt(cur.getColumnIndex("delivery_delay"));
                    PaymentDelay = cur.getInt(cur.getColumnIndex("payment_delay"));
                    CurrentLimit = cur.getDouble(cur.getColumnIndex("current_limit"));
                    CheckCreditLimit = cur.getInt(cur.getColumnIndex("check_credit_limit"));
                    CreditLimit = cur.getDouble(cur.getColumnIndex("credit_limit"));
                    MaxOrderValue = cur.getDouble(cur.getColumnIndex("max_order_value"));
                    MaxOrderCount = cur.getDouble(cur.getColumnIndex("max_order_count"));
                    CategoryID = cur.getInt(cur.getColumnIndex("category_id"));
                    Category = cur.getString(cur.getColumnIndex("category_name"));
                    GroupID = cur.getInt(cur.getColumnIndex("group_id"));
                    Group = cur.getString(cur.getColumnIndex("group_name"));
                    try {
                        settings = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                        if (settings.get("ALLOW_REPORT_DEBTS") != null) {
                            this.ALLOW_REPORT_DEBTS = settings.get("ALLOW_REPORT_DEBTS").asBoolean();
                        }
                        if (settings.get("ORDERS_CODE_REQUIRED") != null) {
                            this.ORDERS_CODE_REQUIRED = settings.get("ORDERS_CODE_REQUIRED").asBoolean();
                        }
                    } catch (Exception e) {
                    }

                }};
                Cursor c = db_readonly.rawQuery("SELECT * FROM client_payment_method WHERE client_id = " + cur.getLong(cur.getColumnIndex("client_id")), null);
                while (c.moveToNext()) {
                    Cursor _c = db_readonly.rawQuery("SELECT * FROM payment_method WHERE payment_method_id = " + c.getInt(c.getColumnIndex("payment_method_id")), null);
                    if (_c.moveToFirst()) {
                        PaymentMethod o = new PaymentMethod() {{
                            c.getInt(c.getColumnIndex("payment_method_id"));
                            _c.getString(_c.getColumnIndex("name"));
                            _c.getString(_c.getColumnIndex("data"));
                        }};
                        oResult.PaymentMethods.add(o);
                    }
                    _c.close();
                }
                c.close();
                Cursor curClientPaymentDates = db_readonly.rawQuery("SELECT * FROM client_payment_date WHERE client_id = " + cur.getLong(cur.getColumnIndex("client_id")), null);
                while (curClientPaymentDates.moveToNext()) {
                    Cursor curPaymentDates = db_readonly.rawQuery("SELECT * FROM payment_date WHERE payment_date_id = " + curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("payment_date_id")), null);
                    if (curPaymentDates.moveToFirst()) {
                        PaymentDate o = new PaymentDate() {{
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("payment_date_id"));
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("product_category_id"));
                            curClientPaymentDates.getInt(curClientPaymentDates.getColumnIndex("product_id"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("name"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("description"));
                            curPaymentDates.getInt(curPaymentDates.getColumnIndex("delay"));
                            curPaymentDates.getString(curPaymentDates.getColumnIndex("data"));
                        }};
                        oResult.PaymentDates.add(o);
                    }
                    curPaymentDates.close();
                }
                curClientPaymentDates.close();

                String query = "SELECT assortment_id ";
                query += " FROM product_assortment, json_each(json_extract(product_assortment.parameters, '$.DeliveryPlaces')) ";
                query += " JOIN delivery_place ON delivery_place_id = json_extract(json_each.value, '$.dpID') ";
                query += " WHERE client_id = " + oResult.ClientID;
                query += " AND product_assortment.active = 1 ";
                query += " AND json_extract(product_assortment.parameters, '$.Restricted') = 1";

                Cursor cursor = db_readonly.rawQuery(query, null);
                oResult.has_restricted_assortment = cursor.getCount() > 0;
                cursor.close();
                if (oResult.PaymentDelay == 0) {
                    oResult.PaymentDelay = 1;
                }
                if (oResult.DeliveryDelay == 0) {
                    oResult.DeliveryDelay = 1;
                }
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return oResult;
    }

    /**
     * Searches the account's active, named delivery places by name or code, with optional exact
     * city and address filters. Empty or null filters are left out of both the SQL and the bind
     * list.
     */
    public static Cursor GET_DeliveryPlaces(String SearchString, String city, String address) {
        String query = "SELECT delivery_place._id, delivery_place.delivery_place_id, delivery_place.client_id, delivery_place.name, delivery_place.code, delivery_place.address, delivery_place.latitude, delivery_place.longitude ";
        query += " FROM delivery_place INNER JOIN client ON delivery_place.client_id = client.client_id ";
        query += " WHERE (delivery_place.name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR delivery_place.code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE ) AND delivery_place.active = 1  AND client.account_id = " + optimus.getUser_2().account_id;
        // Unlike the client queries, the per-user restriction here is on delivery_place.user_id
        // rather than client.user_id.
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND delivery_place.user_id = " + optimus.getUser_2().id : "";
        query += " AND delivery_place.name <> '' ";
        // The = comparison uses SQLite's default binary collation, so city and address must match
        // exactly, including case.
        query += TextUtils.isEmpty(city) ? "" : " AND delivery_place.city = ?";
        query += TextUtils.isEmpty(address) ? "" : " AND delivery_place.address = ?";
        query += " ORDER BY delivery_place.name";
        // Bind values are appended in placeholder order: two search copies, then city, then
        // address. City "X" with no address therefore binds three values.
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(SearchString));
        args.add(String.valueOf(SearchString));
        if (!TextUtils.isEmpty(city)) {
            args.add(city);
        }
        if (!TextUtils.isEmpty(address)) {
            args.add(address);
        }
        Cursor cursor = null;
        cursor = db_readonly.rawQuery(query, args.toArray(new String[0]));
        cursor.getCount();
        return cursor;
    }

    /**
     * Builds a routing list that merges delivery places and locations into one cursor with the
     * same eight columns, optionally limited to a direction's places and to one city.
     */
    public static Cursor GET_ItemsForRouting(String SearchString, long direction_id, String city) {
        ArrayList<Long> _d_list = new ArrayList<>();
        // For a positive direction_id, the direction's data.delivery_places array supplies the ids
        // to include. A missing row or bad JSON leaves the list empty, and then no id filter is
        // applied.
        if (direction_id > 0) {
            Cursor cursor2 = db_readonly.rawQuery("SELECT data FROM direction WHERE direction_id = ? AND account_id = ?", new String[]{Long.toString(direction_id), Long.toString(optimus.getUser_2().account_id)});
            if (cursor2.moveToFirst()) {
                try {
                    JsonNode data = optimus.mapperTemp.readTree(cursor2.getString(0));
                    for (JsonNode d : data.get("delivery_places")) {
                        _d_list.add(d.asLong());
                    }
                } catch (Exception e) {

                }
            }
            cursor2.close();
        }

        String query = "";
        query += "SELECT * FROM ";
        query += " ( ";
        query += "SELECT delivery_place._id, delivery_place.delivery_place_id, delivery_place.client_id, delivery_place.name, delivery_place.code, delivery_place.address, delivery_place.latitude, delivery_place.longitude ";
        query += " FROM delivery_place INNER JOIN client ON delivery_place.client_id = client.client_id ";
        query += " WHERE (delivery_place.name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR delivery_place.code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) AND delivery_place.active = 1  AND client.account_id = " + optimus.getUser_2().account_id;
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND delivery_place.user_id = " + optimus.getUser_2().id : "";
        query += _d_list.size() > 0 ? " AND delivery_place_id IN (" + TextUtils.join(",", _d_list) + ") " : "";
        query += " AND delivery_place.name <> ''";
        query += TextUtils.isEmpty(city) ? "" : " AND delivery_place.city = ?";
        // UNION drops rows that are identical in every column. The result's column names come from
        // the first SELECT, so location rows appear under _id, delivery_place_id and client_id.
        query += ")  UNION ";
        query += " SELECT * FROM ";
        query += " ( ";
        // Location ids are negated and client_id is set to 0, so location_id 5 arrives as
        // delivery_place_id -5. Callers can tell a location from a delivery place by the sign.
        query += "SELECT _id * (-1), location_id * (-1) AS delivery_place_id , 0 AS client_id, name, code, '' as address, latitude, longitude FROM location ";
        query += " WHERE (name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) ";
        query += " AND active = 1 AND account_id = " + optimus.getUser_2().account_id;
        query += _d_list.size() > 0 ? " AND delivery_place_id IN (" + TextUtils.join(",", _d_list) + ") " : "";
        query += TextUtils.isEmpty(city) ? "" : " AND json_extract(location.data, '$.city') = ?";
        // This ORDER BY applies to the whole compound result, sorting places and locations
        // together by name.
        query += " AND name <> '')  ORDER BY name";
        // Bind order must follow placeholder order: two search copies plus the optional city for
        // the first branch, then the same again for the second. That is six values with a city and
        // four without.
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(SearchString));
        args.add(String.valueOf(SearchString));
        if (!TextUtils.isEmpty(city)) {
            args.add(city);
        }
        args.add(String.valueOf(SearchString));
        args.add(String.valueOf(SearchString));
        if (!TextUtils.isEmpty(city)) {
            args.add(city);
        }
        Cursor cursor = null;
        cursor = db_readonly.rawQuery(query, args.toArray(new String[0]));
        cursor.getCount();
        return cursor;
    }

    /**
     * Maps a server client_id to the local _id, returning 0 when no row exists or the query fails.
     */
    public static long GET_id(long ClientID) {
        methodName = "GET_id";
        long _id = 0;
        try {
            Cursor cursor = db_readonly.rawQuery("SELECT _id FROM client WHERE client_id = " + ClientID, null);
            if (cursor.moveToFirst()) {
                _id = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception ex) {

        }
        return _id;
    }

    /**
     * Loads a delivery place by server delivery_place_id. The minimum order value and id_number
     * come from its data JSON, defaulting to 0 and an empty string when the keys are absent.
     * Returns null when not found or when loading fails.
     */
    public static DeliveryPlace GetByDeliveryPlaceID(long DeliveryPlaceID) {
        methodName = "GetByDeliveryPlaceID";
        DeliveryPlace oResult = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM delivery_place WHERE delivery_place_id = " + DeliveryPlaceID, null);
            if (cur.moveToFirst()) {
                oResult = new DeliveryPlace() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.DeliveryPlaceID = cur.getLong(cur.getColumnIndex("delivery_place_id"));
                    ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Address = cur.getString(cur.getColumnIndex("address"));
                    Telephone = cur.getString(cur.getColumnIndex("telephone"));
                    City = cur.getString(cur.getColumnIndex("city"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    code = cur.getString(cur.getColumnIndex("code"));
                    Description = cur.getString(cur.getColumnIndex("description"));
                    try {
                        JsonNode data = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                        // If data fails to parse, both fields keep their DeliveryPlace defaults,
                        // because the inner catch hides the error.
                        MinOrderValue = data.has("min_order_value") ? data.get("min_order_value").asDouble() : 0;
                        IDNumber = data.has("id_number") ? data.get("id_number").asText() : "";
                    } catch (Exception e) {
                    }
                }};
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return oResult;
    }

    /**
     * Same delivery-place mapping keyed by the local _id, but without the description column.
     */
    public static DeliveryPlace GET_BY_id(long id) {
        methodName = "GetByDeliveryPlaceID";
        DeliveryPlace oResult = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM delivery_place WHERE _id = " + id, null);
            if (cur.moveToFirst()) {
                oResult = new DeliveryPlace() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.DeliveryPlaceID = cur.getLong(cur.getColumnIndex("delivery_place_id"));
                    ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Address = cur.getString(cur.getColumnIndex("address"));
                    Telephone = cur.getString(cur.getColumnIndex("telephone"));
                    City = cur.getString(cur.getColumnIndex("city"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    code = cur.getString(cur.getColumnIndex("code"));

                    try {
                        JsonNode data = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                        MinOrderValue = data.has("min_order_value") ? data.get("min_order_value").asDouble() : 0;
                        IDNumber = data.has("id_number") ? data.get("id_number").asText() : "";
                    } catch (Exception e) {
                    }
                }};
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return oResult;
    }

    /**
     * Finds an active delivery place of the account whose data.id_number equals the argument, then
     * reloads it in full through GET_BY_id. Returns null when nothing matches or on error.
     */
    public static DeliveryPlace Get_DeliveryPlacesByIDNumber(long acc_id, String id_number) {
        DeliveryPlace id = null;
        try {
            Cursor cursor = db_readonly.rawQuery("SELECT * FROM delivery_place WHERE active AND account_id = " + acc_id + " AND json_extract(data, '$.id_number') = ?", new String[]{String.valueOf(id_number)});
            if (cursor != null && cursor.moveToFirst()) {
                id = GET_BY_id(cursor.getLong(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Returns the delivery place nearest to the current device location among the user's active
     * places with positive coordinates. Returns null when none qualifies or the lookup fails.
     */
    public static DeliveryPlace GetClosestDeliveryPlace() {
        methodName = "GetByDeliveryPlaceID";
        DeliveryPlace oResult = null;
        try {
            String query = "SELECT delivery_place.* FROM delivery_place ";
            query += " INNER JOIN client ON delivery_place.client_id = client.client_id ";
            query += " WHERE ";
            query += " delivery_place.Latitude > 0 AND delivery_place.Longitude > 0 ";
            query += " AND client.account_id = " + optimus.getUser_2().account_id;
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " And client.user_id = " + optimus.getUser_2().id : "";
            query += " AND delivery_place.active ";
            // Nearness is ranked by the sum of absolute latitude and longitude differences in
            // stored units. For example, a place 1000 units north and 2000 east scores 3000 and
            // beats one 3500 units north.
            query += " ORDER BY ABS(delivery_place.Latitude - ?) + ABS(delivery_place.Longitude - ?) LIMIT 1";
            // Coordinates are stored as degrees multiplied by 10^7
            Cursor cur = db_readonly.rawQuery(query, new String[]{Long.toString((long) (optimus.get_current_location().getLatitude() * 10000000)), Long.toString((long) (optimus.get_current_location().getLongitude() * 10000000))});
            // If get_current_location returned null, building the bind values above throws. The
            // error is logged and null is returned.
            if (cur.moveToFirst()) {
                oResult = new DeliveryPlace() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.DeliveryPlaceID = cur.getLong(cur.getColumnIndex("delivery_place_id"));
                    ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Address = cur.getString(cur.getColumnIndex("address"));
                    Telephone = cur.getString(cur.getColumnIndex("telephone"));
                    City = cur.getString(cur.getColumnIndex("city"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    code = cur.getString(cur.getColumnIndex("code"));
                    try {
                        JsonNode data = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                        MinOrderValue = data.has("min_order_value") ? data.get("min_order_value").asDouble() : 0;
                        IDNumber = data.has("id_number") ? data.get("id_number").asText() : "";
                    } catch (Exception e) {
                    }

                }};
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return oResult;
    }

    /**
     * Lists one client's active delivery places for the picker, further limited by the process's
     * delivery_places and by today's ordering restrictions when those lists are non-empty. Returns
     * null if building or running the query fails.
     */
    public static Cursor Get_DeliveryPlacesByClientID(long ClientID, String SearchString) {
        Cursor cursor = null;
        try {
            // Starts as an empty array, so size() is 0 and no process filter is added when there
            // is no process.
            JsonNode allowed_delivery_places = optimus.mapperTemp.createArrayNode();
            if (optimus.getProcess() != null && optimus.getProcess().data.get("delivery_places") != null) {
                allowed_delivery_places = optimus.getProcess().data.get("delivery_places");
            }
            // Empty when restrictions are off or no place is restricted today, and then this
            // filter is skipped.
            ArrayList<Long> _order_restrictions = get_delivery_places_by_ordering_restrictions();
            String query = " SELECT delivery_place._id, delivery_place.delivery_place_id, delivery_place.client_id, delivery_place.name, delivery_place.address, delivery_place.code";
            query += " FROM delivery_place INNER JOIN client ON ";
            query += " delivery_place.client_id = client.client_id ";
            query += " WHERE (delivery_place.name LIKE '%' || ? || '%'";
            query += " COLLATE NOCASE OR delivery_place.code LIKE '%' || ? || '%'";
            query += " COLLATE NOCASE) AND delivery_place.active = 1  AND delivery_place.client_id = " + ClientID;
            query += " AND client.account_id = " + optimus.getUser_2().account_id;
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND client.user_id = " + optimus.getUser_2().id : "";
            query += allowed_delivery_places.size() > 0 ? " AND delivery_place.delivery_place_id IN (" + TextUtils.join(",", allowed_delivery_places) + ") " : "";
            query += _order_restrictions.size() > 0 ? " AND delivery_place.delivery_place_id IN (" + TextUtils.join(",", _order_restrictions) + ") " : "";
            query += " ORDER BY delivery_place.name";
            cursor = db_readonly.rawQuery(query, new String[]{String.valueOf(SearchString), String.valueOf(SearchString)});
            cursor.getCount();
        } catch (Exception e) {

        }
        return cursor;
    }

    /**
     * Same query as Get_DeliveryPlacesByClientID without the ordering-restriction filter. A place
     * that is not restricted for ordering today still shows here.
     */
    public static Cursor VIEW_DeliveryPlacesByClientID(long ClientID, String SearchString) {
        Cursor cursor = null;
        try {
            JsonNode allowed_delivery_places = optimus.mapperTemp.createArrayNode();
            if (optimus.getProcess() != null && optimus.getProcess().data.get("delivery_places") != null) {
                allowed_delivery_places = optimus.getProcess().data.get("delivery_places");
            }
            String query = " SELECT delivery_place._id, delivery_place.delivery_place_id, delivery_place.client_id, delivery_place.name, delivery_place.address, delivery_place.code";
            query += " FROM delivery_place INNER JOIN client ON ";
            query += " delivery_place.client_id = client.client_id ";
            query += " WHERE (delivery_place.name LIKE '%' || ? || '%'";
            query += " COLLATE NOCASE OR delivery_place.code LIKE '%' || ? || '%'";
            query += " COLLATE NOCASE) AND delivery_place.active = 1  AND delivery_place.client_id = " + ClientID;
            query += " AND client.account_id = " + optimus.getUser_2().account_id;
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND client.user_id = " + optimus.getUser_2().id : "";
            query += allowed_delivery_places.size() > 0 ? " AND delivery_place.delivery_place_id IN (" + TextUtils.join(",", allowed_delivery_places) + ") " : "";
            query += " ORDER BY delivery_place.name";
            cursor = db_readonly.rawQuery(query, new String[]{String.valueOf(SearchString), String.valueOf(SearchString)});
            cursor.getCount();
        } catch (Exception e) {

        }
        return cursor;
    }

    /**
     * Maps a local _id to the server delivery_place_id. With no row, getLong on the empty cursor
     * throws and the catch returns 0.
     */
    public static Long Get_DeliveryPlaceID(long _id) {
        Long delivery_place_id = 0L;
        try {
            Cursor cursor = db_readonly.rawQuery("SELECT delivery_place_id FROM delivery_place WHERE _id = " + _id, null);
            cursor.moveToFirst();
            delivery_place_id = cursor.getLong(0);
            cursor.close();
        } catch (Exception e) {

        }
        return delivery_place_id;
    }

    /**
     * Maps a server delivery_place_id to the local _id, returning 0 when the row is absent or the
     * query fails.
     */
    public static long GET_DeliveryPlace_id(long DeliveryPlaceID) {
        methodName = "GET_id";
        long _id = 0;
        try {
            Cursor cursor = db_readonly.rawQuery("SELECT _id FROM delivery_place WHERE delivery_place_id = " + DeliveryPlaceID, null);
            if (cursor.moveToFirst()) {
                _id = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception ex) {

        }
        return _id;
    }

    /**
     * Returns the attribute value history for an item, newest first by doe, limited to attributes
     * belonging to the user's account. Returns null on failure.
     */
    public static Cursor Get_DeliveryPlaceAttributes(long item_id) {
        Cursor cursor = null;
        try {
            String query = "SELECT attribute_value_log._id, item_id AS object_id, attribute_value_log.doe, attribute.name AS Property, attribute_value.name AS Value";
            query += " FROM attribute_value_log";
            query += " INNER JOIN attribute_value ON";
            query += " attribute_value.attribute_value_id = attribute_value_log.attribute_value_id ";
            query += " INNER JOIN attribute ON";
            query += " attribute.attribute_id = attribute_value.attribute_id ";
            query += " WHERE attribute_value_log.item_id = " + item_id;
            query += " AND attribute.account_id = " + optimus.getUser_2().account_id;
            query += " ORDER BY attribute_value_log.doe DESC";
            cursor = db_readonly.rawQuery(query, null);
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * Counts the log rows that record this attribute value for the item. Any result above 0 means
     * it was logged at least once. 0 is also returned on error.
     */
    public static int Check_ClientAttributeValue(long client_id, long attribute_id, long attribute_value_id) {
        Cursor cursor = null;
        int count = 0;
        try {
            String query = "SELECT attribute_value_log.*";
            query += " FROM attribute_value_log";
            query += " WHERE attribute_value_log.item_id = " + client_id;
            query += " AND attribute_value_log.attribute_id = " + attribute_id;
            query += " AND attribute_value_log.attribute_value_id = " + attribute_value_id;
            query += " AND attribute_value_log.attribute_id = " + attribute_id;
            query += " ORDER BY attribute_value_log.doe DESC";
            cursor = db_readonly.rawQuery(query, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Stores scaled coordinates, stamps doe with the current time and sets sync to 0 like the
     * other writes. Returns 1 whenever update did not throw, even if no row had that id, and -1 on
     * an exception.
     */
    public static int UpdateDeliveryPlaceLocation(long DeliveryPlaceID, long Latitude, long Longitude) {
        int num = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("latitude", Latitude);
            values.put("longitude", Longitude);
            values.put("doe", System.currentTimeMillis());
            values.put("sync", 0);
            db.update("delivery_place", values, "delivery_place_id = " + DeliveryPlaceID, null);
            num = 1;
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * Same as UpdateDeliveryPlaceLocation, applied to the client row matched by client_id.
     */
    public static int UpdateClientLocation(long ClientID, long Latitude, long Longitude) {
        int num = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("latitude", Latitude);
            values.put("longitude", Longitude);
            values.put("doe", System.currentTimeMillis());
            values.put("sync", 0);
            db.update("client", values, "client_id = " + ClientID, null);
            num = 1;
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * Returns the distance from the device to a delivery place as computed by Common.distFrom. It
     * stays 0.0 when there is no current location, when the place has no positive coordinates, or
     * when the query fails.
     */
    public static Double GET_DeliveryPlace_Distance(Long delivery_place_id) {
        Double Distanca = 0.0;
        Location location = optimus.get_current_location();
        if (location == null) return Distanca;
        try {
            String query = "SELECT delivery_place.latitude, delivery_place.longitude ";
            query += " FROM delivery_place ";
            query += " WHERE delivery_place.delivery_place_id = " + delivery_place_id;
            query += " AND delivery_place.latitude > 0 AND delivery_place.longitude > 0 ";
            query += " LIMIT 1";
            Cursor cursor = db_readonly.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // Stored values are degrees times 10^7, so 438500000 becomes 43.85 before it is
                // passed along with the live coordinates.
                Distanca = Common.distFrom(cursor.getLong(0) / 10000000.0, cursor.getLong(1) / 10000000.0, optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
            }
            cursor.close();
        } catch (Exception e) {
            optimus.AddError("GET_DeliveryPlace_Distance", e.getMessage(), e);
        }
        return Distanca;
    }

    /**
     * Returns true unless the place's row exists and has latitude or longitude equal to 0. A
     * missing row or an error also yields true.
     */
    public static Boolean CheckGEO_DeliveryPlace(long delivery_place_id) {
        boolean geo_refference_existing = true;
        try {
            String query = "SELECT latitude, longitude FROM delivery_place where delivery_place_id = " + delivery_place_id;
            Cursor cursor = db_readonly.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getLong(cursor.getColumnIndex("latitude")) == 0 || cursor.getLong(cursor.getColumnIndex("longitude")) == 0) {
                        geo_refference_existing = false;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {

        }
        return geo_refference_existing;
    }

    /**
     * Map markers for the user's active, named delivery places with positive coordinates, each
     * carrying the owning client's category id and name.
     */
    public static Cursor GET_MapDeliveryPlaces() {
        Cursor cursor = null;
        try {
            String query = " SELECT ";
            query += " delivery_place.delivery_place_id, delivery_place.name, delivery_place.address, delivery_place.latitude, delivery_place.longitude, client.category_id, client.category_name ";
            query += " FROM delivery_place ";
            query += " INNER JOIN client ON delivery_place.client_id = client.client_id ";
            query += " WHERE delivery_place.latitude > 0 AND delivery_place.longitude > 0 ";
            query += " AND delivery_place.active = 1 ";
            query += " AND client.account_id = " + optimus.getUser_2().account_id;
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND delivery_place.user_id = " + optimus.getUser_2().id : "";
            query += " AND delivery_place.name <> '' ";
            cursor = db_readonly.rawQuery(query, null);
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError("DL_Clients GET_MapDeliveryPlaces", e.getMessage(), e);
        }

        return cursor;
    }

    /**
     * Client markers, using the same active, named and positive-coordinate rules as
     * GET_MapDeliveryPlaces but applied to the client table and its user_id.
     */
    public static Cursor GET_MapClients() {
        Cursor cursor = null;
        try {
            String query = " SELECT ";
            query += " client_id, name, address, latitude, longitude, category_id, category_name ";
            query += " FROM client ";
            query += " WHERE account_id = " + optimus.getUser_2().account_id;
            query += " AND active = 1 ";
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
            query += " AND name <> '' ";
            query += " AND latitude > 0 AND longitude > 0 ";
            cursor = db_readonly.rawQuery(query, null);
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError("DL_Clients GET_MapDeliveryPlaces", e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Location markers, filtered by account, active flag, non-empty name, positive coordinates
     * and, for AccessLevelID_MB above 1, the location's user_id.
     */
    public static Cursor GET_MapLocations() {
        Cursor cursor = null;
        try {
            String query = " SELECT ";
            query += " location.location_id, location.name, location.latitude, location.longitude ";
            query += " FROM location ";
            query += " WHERE location.account_id = " + optimus.getUser_2().account_id;
            query += " AND location.active = 1 ";
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND location.user_id = " + optimus.getUser_2().id : "";
            query += " AND location.name <> '' ";
            query += " AND location.latitude > 0 AND location.longitude > 0 ";
            cursor = db_readonly.rawQuery(query, null);
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError("DL_Clients GET_MapDeliveryPlaces", e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Returns the distinct category id and name pairs among the user's active clients. GROUP BY
     * collapses repeats, and rows with an empty category name are excluded.
     */
    public static Cursor GET_ClientCategories() {
        Cursor cursor = null;
        try {
            String query = " SELECT ";
            query += " category_id, category_name ";
            query += " FROM client ";
            query += " WHERE account_id = " + optimus.getUser_2().account_id;
            query += " AND active = 1 ";
            query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
            query += " AND category_name <> '' ";
            query += " GROUP BY category_id, category_name ";
            cursor = db_readonly.rawQuery(query, null);
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError("DL_Clients GET_ClientCategories", e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Runs a global search across clients, delivery places, locations and distributors. Each
     * branch labels its rows with a localized type string and renames its server id to id. UNION
     * ALL keeps every row, the final ORDER BY sorts all four kinds by name, and eight bind values
     * cover the two placeholders per branch.
     */
    public static Cursor GET_With_DeliveryPlaces_And_Objects(String SearchString) {
        String query = "";
        query += "SELECT " + "'" + optimus.getInstance().getString(R.string.client) + "'" + " AS type, _id, client_id AS id, name, code FROM client ";
        query += " WHERE (name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) AND active = 1  AND account_id = " + optimus.getUser_2().account_id;
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
        query += " AND name <> '' ";
        query += " UNION ALL ";
        query += " SELECT " + "'" + optimus.getInstance().getString(R.string.deliveryplace_caption) + "'" + " AS type, _id, delivery_place_id AS id, name, code FROM delivery_place ";
        query += " WHERE (name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) AND active = 1  AND account_id = " + optimus.getUser_2().account_id;
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
        query += " AND name <> '' ";
        query += " UNION ALL ";
        query += " SELECT " + "'" + optimus.getInstance().getString(R.string.item_location) + "'" + " AS type, _id, location_id AS id, name, code FROM location ";
        query += " WHERE (name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) AND active = 1  AND account_id = " + optimus.getUser_2().account_id;
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
        query += " AND name <> '' ";
        query += " UNION ALL ";
        query += " SELECT " + "'" + optimus.getInstance().getString(R.string.distributor_caption) + "'" + " AS type, _id, distributor_id AS id, name, code FROM distributor ";
        query += " WHERE (name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) AND active = 1  AND account_id = " + optimus.getUser_2().account_id;
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
        query += " AND name <> '' ";
        query += "  ORDER BY name";
        String search = String.valueOf(SearchString);
        Cursor cursor = db_readonly.rawQuery(query, new String[]{search, search, search, search, search, search, search, search});
        cursor.getCount();
        return cursor;
    }

    /**
     * Searches locations, also matching address, city and telephone inside the data JSON, so five
     * copies of the search string fill the five placeholders. A positive parent_id limits results
     * to children of that location.
     */
    public static Cursor GET_Locations(String SearchString, Long parent_id) {
        String query = "SELECT location._id, location.location_id, location.name, location.code, location.latitude, location.longitude, location.sync, location.data ";
        query += " FROM location ";
        query += " WHERE (location.name LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR location.code LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR json_extract(data, '$.address') LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR json_extract(data, '$.city') LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE OR json_extract(data, '$.telephone') LIKE '%' || ? || '%'";
        query += " COLLATE NOCASE) AND location.active = 1  AND location.account_id = " + optimus.getUser_2().account_id;
        query += parent_id > 0 ? " AND location.parent_id = " + parent_id : "";
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND location.user_id = " + optimus.getUser_2().id : "";
        query += " AND location.name <> '' ";
        query += "  ORDER BY location.name";
        String search = String.valueOf(SearchString);
        Cursor cursor = null;
        cursor = db_readonly.rawQuery(query, new String[]{search, search, search, search, search});
        cursor.getCount();
        return cursor;
    }

    /**
     * Loads a location by server location_id and attaches its documents. First, each id listed in
     * data.documents is resolved through DL_Documents.GET with 131 and the user's ids, skipping
     * misses. Then every document that DL_Documents.GET returns for 31 and this location is
     * appended.
     */
    public static ba.optimus.models.Location GET_Location_ByID(long id) {
        methodName = "GET_Location_ByID";
        ba.optimus.models.Location oResult = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM location WHERE location_id = " + id, null);
            if (cur.moveToFirst()) {
                oResult = new ba.optimus.models.Location() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.LocationID = cur.getLong(cur.getColumnIndex("location_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    Code = cur.getString(cur.getColumnIndex("code"));
                    Description = cur.getString(cur.getColumnIndex("description"));
                    try {
                        this.data = new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("data")));
                    } catch (Exception e) {
                    }
                }};
                // data stays null when the column failed to parse, so listed documents are only
                // looked up when both data and its documents key exist.
                if (oResult.data != null && oResult.data.get("documents") != null) {
                    for (JsonNode d : oResult.data.get("documents")) {
                        Document doc = DL_Documents.GET(Long.valueOf(131L), d.asText(), Long.valueOf(optimus.getUser_2().id), Long.valueOf(optimus.getUser_2().account_id));
                        if (doc != null) {
                            oResult.documents.add(doc);
                        }
                    }
                }
                for (Document d : DL_Documents.GET(Long.valueOf(31L), Long.valueOf(oResult.LocationID))) {
                    oResult.documents.add(d);
                }
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return oResult;
    }

    /**
     * Same location mapping keyed by the local _id. It also reads parent_id but skips description
     * and documents.
     */
    public static ba.optimus.models.Location GET_LOCATION_BY_id(long id) {
        methodName = "GET_LOCATION_BY_id";
        ba.optimus.models.Location oResult = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM location WHERE _id = " + id, null);
            if (cur.moveToFirst()) {
                oResult = new ba.optimus.models.Location() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.LocationID = cur.getLong(cur.getColumnIndex("location_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    ParentID = cur.getInt(cur.getColumnIndex("parent_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    Code = cur.getString(cur.getColumnIndex("code"));

                    try {
                        this.data = new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("data")));
                    } catch (Exception e) {
                    }
                }};
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return oResult;
    }

    /**
     * Returns the clients named in an order template's data.clients array (each entry's cID) that
     * also pass the search and visibility rules. A template with no clients produces IN (), which
     * SQLite treats as false, so the cursor comes back empty.
     */
    public static Cursor GET_BY_TEMPLATE_ID(String SearchString, Long TemplateID) {
        String query = "SELECT data FROM order_template WHERE id = ?";
        Cursor cursor0 = db_readonly.rawQuery(query, new String[]{Long.toString(TemplateID)});
        ArrayList<Long> clients = new ArrayList<>();
        while (cursor0.moveToNext()) {
            try {
                JsonNode data = optimus.mapperTemp.readTree(cursor0.getString(cursor0.getColumnIndex("data")));
                // A template row whose JSON is bad or lacks clients is logged and skipped, while
                // other rows still contribute ids.
                for (JsonNode c : data.get("clients")) {
                    clients.add(c.get("cID").asLong());
                }
            } catch (Exception e) {
                optimus.AddError("Product GET", e.getMessage(), e);
            }
        }
        cursor0.close();
        query = "SELECT _id, client_id, name, code, address FROM client WHERE (name LIKE '%' || ? || '%' OR code LIKE '%' || ? || '%') AND active = 1  AND account_id = " + optimus.getUser_2().account_id;
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "";
        query += " AND name <> ''";
        query += " AND client_id IN (" + TextUtils.join(",", clients) + ") ORDER BY name";
        Cursor cursor = db_readonly.rawQuery(query, new String[]{String.valueOf(SearchString), String.valueOf(SearchString)});
        cursor.getCount();
        return cursor;
    }

    /**
     * Returns contacts whose first or last name contains SearchString, scoped by the most specific
     * owner id given.
     */
    public static Cursor GET_Contacts(long client_id, long delivery_place_id, long location_id, String SearchString) {
        String query = "SELECT _id, contact_id, first_name || ' '  || last_name AS name, uid ";
        query += " FROM contact ";
        query += " WHERE (first_name LIKE '%' || ? || '%' OR last_name LIKE '%' || ? || '%') AND active = 1  AND account_id = " + optimus.getUser_2().account_id;
        // Precedence is location, then delivery place, then client. location_id 7 with client_id 3
        // gives "(location_id = 7 OR client_id = 3)", and only client 3 gives "client_id = 3".
        // With all ids zero no owner scope is added, so every active contact of the account can
        // match.
        query += location_id > 0 ? " AND (location_id = " + location_id + " OR client_id = " + client_id + ") " : (delivery_place_id > 0 ? (" AND (delivery_place_id = " + delivery_place_id + " OR client_id = " + client_id + ") ") : (client_id > 0 ? (" AND client_id = " + client_id) : ""));
        // Here name is the alias built from first and last name in the SELECT list.
        query += " AND name <> ''";
        query += "  ORDER BY name";
        Cursor cursor = db_readonly.rawQuery(query, new String[]{String.valueOf(SearchString), String.valueOf(SearchString)});
        cursor.getCount();
        return cursor;
    }

    /**
     * Returns the contact types of the user's account, or null when the query fails.
     */
    public static Cursor GET_ContactTypes() {
        methodName = "GET_ContactTypes";
        Cursor oResult = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM contact_type WHERE account_id = " + optimus.getUser_2().account_id, null);
            cur.getCount();
            return cur;
        } catch (Exception ex) {
            optimus.AddError(methodName, ex.getMessage(), ex);
        }
        return oResult;
    }

    /**
     * Loads one contact by local _id. data is parsed only when the column is non-empty; otherwise
     * the field keeps its Contact default. Returns null when not found or on error.
     */
    public static Contact GET_CONTACT(long _id) {
        methodName = "GET_CONTACT";
        Contact contact = null;
        try {
            Cursor cur = db_readonly.rawQuery("select * from contact where _id = " + _id, null);
            if (cur.moveToFirst()) {
                contact = new Contact() {{
                    this._id = cur.getLong(cur.getColumnIndex("_id"));
                    this.contact_id = cur.getLong(cur.getColumnIndex("contact_id"));
                    cur.getInt(cur.getColumnIndex("account_id"));
                    client_id = cur.getInt(cur.getColumnIndex("client_id"));
                    delivery_place_id = cur.getInt(cur.getColumnIndex("delivery_place_id"));
                    location_id = cur.getInt(cur.getColumnIndex("location_id"));
                    contact_type_id = cur.getInt(cur.getColumnIndex("contact_type_id"));
                    contact_type = cur.getString(cur.getColumnIndex("contact_type"));
                    first_name = cur.getString(cur.getColumnIndex("first_name"));
                    first_name = cur.getString(cur.getColumnIndex("first_name"));
                    last_name = cur.getString(cur.getColumnIndex("last_name"));
                    email = cur.getString(cur.getColumnIndex("email"));
                    password = cur.getString(cur.getColumnIndex("password"));
                    telephone = cur.getString(cur.getColumnIndex("telephone"));
                    fax = cur.getString(cur.getColumnIndex("fax"));
                    mobile = cur.getString(cur.getColumnIndex("mobile"));
                    website = cur.getString(cur.getColumnIndex("website"));
                    address = cur.getString(cur.getColumnIndex("address"));
                    region = cur.getString(cur.getColumnIndex("region"));
                    postal_code = cur.getString(cur.getColumnIndex("postal_code"));
                    pobox = cur.getString(cur.getColumnIndex("pobox"));
                    city = cur.getString(cur.getColumnIndex("city"));
                    country_id = cur.getLong(cur.getColumnIndex("country_id"));
                    uid = cur.getString(cur.getColumnIndex("uid"));
                    // Only a stored value of exactly 1 counts as active.
                    active = cur.getInt(cur.getColumnIndex("active")) == 1 ? true : false;
                    cur.getInt(cur.getColumnIndex("sync"));
                    doe = cur.getLong(cur.getColumnIndex("doe"));

                    try {
                        if (!TextUtils.isEmpty(cur.getString(cur.getColumnIndex("data")))) {
                            data = (ObjectNode) new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("data")));
                        }
                    } catch (Exception e) {
                    }

                }};
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return contact;
    }

    /**
     * Returns the local _id of the first contact whose uid contains the given text, so "ab" would
     * also match a uid "xaby". Returns 0 when none matches or on error.
     */
    public static long GET_Contact_id(String uid) {
        methodName = "GET_Contact_id";
        long _id = 0;
        try {
            Cursor cursor = db_readonly.rawQuery("SELECT _id FROM contact WHERE uid LIKE '%' || ? || '%'", new String[]{String.valueOf(uid)});
            if (cursor.moveToFirst()) {
                _id = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return _id;
    }

    /**
     * Reads the finance object from this client's item_data row with option_id 38. The LIKE
     * pre-filters rows whose data text mentions finance. Returns null when no row matches or on
     * error.
     */
    public static JsonNode get_finance(Long client_id) {
        methodName = "get_finance";
        JsonNode finance = null;
        try {
            String query = "select json_extract(data, '$.finance') from item_data where account_id = ? AND option_id = 38 AND item_id = ? AND data LIKE '%finance%'";
            Cursor cursor = db_readonly.rawQuery(query, new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(client_id)});
            if (cursor.moveToFirst()) {
                finance = optimus.mapperTemp.readTree(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        return finance;
    }

    /**
     * Returns true when a delivery place already has, since the start of this month, at least as
     * many distinct delivery days on a direction as that direction's frequency asks for.
     */
    public static boolean GET_DeliveryDateFrequencyCompleted(long delivery_place_id, long direction_id) {
        boolean completed = false;
        try {
            // Sets the instant to the start of the current month at local midnight; orders with a
            // deliver_date after it are counted.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The frequency comes from the data.directions_delivery entry whose direction_id
            // matches. Without such an entry it stays 0.
            String query = "SELECT json_extract(json_each.value, '$.frequency') ";
            query += " FROM delivery_place, json_each(json_extract(data, '$.directions_delivery')) ";
            query += " WHERE delivery_place_id = " + delivery_place_id;
            query += " AND json_extract(json_each.value, '$.direction_id') = " + direction_id;
            Cursor cursor = db_readonly.rawQuery(query, null);
            int frequency = 0;
            if (cursor.moveToFirst()) {
                frequency = cursor.getInt(0);
            }
            cursor.close();
            // Counts distinct local calendar days of deliver_date among option 18 orders for this
            // place and direction. The value is divided by 1000 because SQLite's unixepoch expects
            // seconds, and GROUP BY makes two orders on the same day count once.
            query = "SELECT date(deliver_date / 1000,'unixepoch', 'localtime') ";
            query += " FROM orders ";
            query += " WHERE option_id = 18";
            query += " AND item_id = " + delivery_place_id;
            query += " AND json_extract(relation, '$.Direction_ID') = " + direction_id;
            query += " AND deliver_date >  " + c.getTimeInMillis();
            query += " GROUP BY date(deliver_date / 1000,'unixepoch', 'localtime')";
            cursor = db_readonly.rawQuery(query, null);
            int count = cursor.getCount();
            cursor.close();

            // A frequency of 0 never completes. For example, frequency 4 with deliveries on 3
            // distinct days gives false, while 4 or more gives true.
            if (frequency > 0 && count >= frequency) {
                completed = true;
            }
        } catch (Exception e) {

        }
        return completed;
    }

    /**
     * Upsert keyed by the local _id: the row is updated first and inserted only when no row
     * changed, so a contact whose _id matches no row is inserted. sync is set to 0 so
     * Sync_Contacts will send it. Returns 1 on success, or -1 after logging any exception,
     * including one from a null data field.
     */
    public static int AddOrUpdateContact(Contact oItem) {
        methodName = "AddOrUpdateContact";
        try {
            ContentValues values = new ContentValues();
            values.put("contact_id", oItem.contact_id);
            values.put("account_id", optimus.getUser_2().account_id);
            values.put("client_id", oItem.client_id);
            values.put("delivery_place_id", oItem.delivery_place_id);
            values.put("location_id", oItem.location_id);
            values.put("contact_type_id", oItem.contact_type_id);
            values.put("contact_type", oItem.contact_type);
            values.put("first_name", oItem.first_name);
            values.put("last_name", oItem.last_name);
            values.put("email", oItem.email);
            values.put("password", oItem.password);
            values.put("telephone", oItem.telephone);
            values.put("fax", oItem.fax);
            values.put("mobile", oItem.mobile);
            values.put("website", oItem.website);
            values.put("address", oItem.address);
            values.put("region", oItem.region);
            values.put("postal_code", oItem.postal_code);
            values.put("pobox", oItem.pobox);
            values.put("city", oItem.city);
            values.put("country_id", oItem.country_id);
            values.put("data", oItem.data.toString());
            values.put("uid", oItem.uid);
            values.put("active", oItem.active);
            values.put("doe", oItem.doe);
            values.put("sync", 0);
            if (db.update("contact", values, "_id=" + oItem._id, null) == 0) {
                db.insert("contact", null, values);
            }
            return 1;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return -1;
        }
    }

    /**
     * Returns the distinct non-empty cities of the user's active, named delivery places, sorted.
     * The filters sit in the JOIN's ON clause, which for an inner join has the same effect as a
     * WHERE clause.
     */
    public static Cursor GET_DeliveryPlace_Cities() {
        String query = "SELECT delivery_place.city ";
        query += " FROM delivery_place INNER JOIN client ON delivery_place.client_id = client.client_id ";
        query += " AND delivery_place.active = 1  AND client.account_id = " + optimus.getUser_2().account_id;
        query += optimus.getUser_2().AccessLevelID_MB > 1 ? " AND delivery_place.user_id = " + optimus.getUser_2().id : "";
        query += " AND delivery_place.name <> ''";
        query += " AND delivery_place.city <> ''";
        query += " GROUP BY delivery_place.city ";
        query += " ORDER BY delivery_place.city";
        Cursor cursor = null;
        cursor = db_readonly.rawQuery(query, null);
        cursor.getCount();
        return cursor;
    }


    /**
     * Returns the ids of active delivery places that have an ordering restriction for today. This
     * only happens when the user's data has APPLY_ORDERING_RESTRICTIONS set to true; otherwise the
     * list is empty.
     */
    public static ArrayList<Long> get_delivery_places_by_ordering_restrictions() {
        ArrayList<Long> lstItems = new ArrayList<>();
        if (optimus.getUser_2().data.has("APPLY_ORDERING_RESTRICTIONS") && optimus.getUser_2().data.get("APPLY_ORDERING_RESTRICTIONS").asBoolean()) {
            // Today's local midnight in milliseconds, the value searched for inside each
            // restriction's dates.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            String query = " SELECT delivery_place_id ";
            query += " FROM delivery_place, json_each(json_extract(data, '$.ordering_restrictions')) p ";
            query += " WHERE account_id = " + optimus.getUser_2().account_id;
            query += " AND active ";
            query += " AND json_extract(p.value, '$.dates') ";
            // The dates JSON is matched as text, so a restriction covers today when today's
            // midnight timestamp appears anywhere in it.
            query += " like '%" + c.getTimeInMillis() + "%' ";
            query += " GROUP BY delivery_place_id";
            Cursor cursor = db_readonly.rawQuery(query, null);
            while (cursor.moveToNext()) {
                lstItems.add(cursor.getLong(0));
            }
            cursor.close();
        }

        return lstItems;
    }

    /**
     * Same rule as get_delivery_places_by_ordering_restrictions, but returns the owning client
     * ids, one per client.
     */
    public static ArrayList<Long> get_clients_by_ordering_restrictions() {
        ArrayList<Long> lstItems = new ArrayList<>();
        if (optimus.getUser_2().data.has("APPLY_ORDERING_RESTRICTIONS") && optimus.getUser_2().data.get("APPLY_ORDERING_RESTRICTIONS").asBoolean()) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            String query = " SELECT client_id ";
            query += " FROM delivery_place, json_each(json_extract(data, '$.ordering_restrictions')) p ";
            query += " WHERE account_id = " + optimus.getUser_2().account_id;
            query += " AND active ";
            query += " AND json_extract(p.value, '$.dates') ";
            query += " like '%" + c.getTimeInMillis() + "%' ";
            query += " GROUP BY client_id";
            Cursor cursor = db_readonly.rawQuery(query, null);
            while (cursor.moveToNext()) {
                lstItems.add(cursor.getLong(0));
            }
            cursor.close();
        }
        return lstItems;
    }

    /**
     * Returns minimal_value from the first ordering restriction on the delivery place for the
     * given order type. Returns 0 when none matches or the query fails.
     */
    public static double get_min_value_by_ordering_restrictions(Long order_type_id, Long delivery_place_id) {
        double min_value = 0;
        try {
            String query = " SELECT json_extract(p.value, '$.minimal_value') ";
            query += " FROM delivery_place, json_each(json_extract(data, '$.ordering_restrictions')) p ";
            query += " WHERE account_id = " + optimus.getUser_2().account_id;
            query += " AND delivery_place_id = " + delivery_place_id;
            query += " AND json_extract(p.value, '$.order_type_id') = " + order_type_id;
            query += " LIMIT 1 ";
            Cursor cursor = db_readonly.rawQuery(query, null);
            cursor.getCount();
            if (cursor.moveToFirst()) {
                min_value = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return min_value;
    }


    /**
     * Pushes every unsynced contact of the account to the server, oldest doe first, with one POST
     * per contact. Always returns 0.
     */
    public static int Sync_Contacts() {
        try {
            methodName = "Sync_Contacts";
            Cursor cursor = db_readonly.rawQuery("SELECT _id FROM contact WHERE sync = ? AND account_id = ? ORDER BY doe ASC ", new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row is reloaded as a full Contact and serialized with Jackson, then
                    // wrapped in an org.json payload together with the account id, the user id and
                    // a DOE of 0.
                    Contact item = GET_CONTACT(cursor.getLong(cursor.getColumnIndex("_id")));
                    if (item != null) {
                        JSONObject json = new JSONObject();
                        json.put("account_id", optimus.getUser_2().account_id);
                        json.put("user_id", optimus.getUser_2().id);
                        json.put("DOE", 0);
                        json.put("item", new JSONObject(optimus.mapperTemp.writeValueAsString(item)));
                        CustomHttpClient client = new CustomHttpClient();
                        String result = client.post(optimus.URL + "contacts/POST_Contacts", json.toString());
                        JSONObject ojson = new JSONObject(result);
                        // A response without status_code leaves the contact untouched, so it is
                        // sent again on the next run.
                        if (!ojson.isNull("status_code")) {
                            ContentValues values = new ContentValues();
                            switch (ojson.getInt("status_code")) {
                                // A 400 logs the rejected payload with the server's message and
                                // leaves sync at 0.
                                case 400:
                                    Exception ex = new Exception(ojson.getString("message"));
                                    // Keep the contact's password out of the error log
                                    json.getJSONObject("item").remove("password");
                                    optimus.AddError("Sync contact", json.toString(), ex);
                                    break;
                                // On 200 the server's contact_id is stored and sync is set to 1,
                                // which keeps the contact out of later runs.
                                case 200:
                                    values.put("contact_id", ojson.getJSONObject("obj").getLong("contact_id"));
                                    values.put("sync", 1);
                                    break;
                            }
                            // Only a 200 fills values, so any other status skips the update and
                            // the contact stays pending.
                            if (values.size() > 0) {
                                db.update("contact", values, "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                            }
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            // Any exception stops the loop, and the remaining contacts stay pending until the next
            // call.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return 0;
    }
}
