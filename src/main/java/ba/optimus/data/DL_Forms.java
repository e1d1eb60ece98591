package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Local storage of the generic forms (table form: store audits, expiry dates, placements,
 * proposals, expenses, events, records, retail actions, product tracker, new objects ...) and
 * their upload. option_id is the kind of form, for_option_id and for_item_id the object it is
 * about, data its content as JSON. _id is the local row id, form_id the server id (0 until
 * uploaded, negative when the upload was refused). The photos of a form are documents named in
 * data.documents (by name or uid). Cursors returned here are closed by the caller.
 */
public class DL_Forms {
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Forms";
    private static String methodName = "Forms";

    /**
     * Forms that describe new objects: delivery places, locations, clients and distributors.
     * Sync_Objects uploads these, Sync all the others.
     */
    private static final String OBJECT_OPTIONS = "18, 31, 38, 39";

    /**
     * A value of the form's data, NULL when data is not JSON.
     */
    private static String data(String path) {
        return " (CASE WHEN json_valid(form.data) THEN json_extract(form.data, '" + path + "') END) ";
    }

    /**
     * The form with local _id, with the documents its data.documents names, or null.
     */
    public static Form GET(long _id) {
        methodName = "GET";
        Form item = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM form WHERE _id = ?", new String[]{Long.toString(_id)});
            if (cur.moveToFirst()) {
                item = new Form();
                item._id = cur.getLong(cur.getColumnIndex("_id"));
                item.form_id = cur.getLong(cur.getColumnIndex("form_id"));
                item.account_id = cur.getLong(cur.getColumnIndex("account_id"));
                item.user_id = cur.getLong(cur.getColumnIndex("user_id"));
                item.option_id = cur.getInt(cur.getColumnIndex("option_id"));
                item.for_option_id = cur.getInt(cur.getColumnIndex("for_option_id"));
                item.for_item_id = cur.getLong(cur.getColumnIndex("for_item_id"));
                item.latitude = cur.getLong(cur.getColumnIndex("latitude"));
                item.longitude = cur.getLong(cur.getColumnIndex("longitude"));
                item.active = cur.getInt(cur.getColumnIndex("active")) == 1;
                item.is_deleted = cur.getInt(cur.getColumnIndex("is_deleted")) == 1;
                item.sync = cur.getInt(cur.getColumnIndex("sync")) == 1;
                item.doe = cur.getLong(cur.getColumnIndex("doe"));
                if (!cur.isNull(cur.getColumnIndex("uid")))
                    item.uid = cur.getString(cur.getColumnIndex("uid"));
                try {
                    JsonNode data = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                    if (data != null)
                        item.data = data;
                } catch (Exception e) {
                }
            }
            cur.close();

            if (item != null && item.data.has("documents")) {
                HashSet<Long> added = new HashSet<>();
                for (JsonNode entry : item.data.get("documents")) {
                    ArrayList<Document> documents = new ArrayList<>();
                    if (entry.isObject()) {
                        if (entry.has("uid")) {
                            Document document = DL_Documents.GET_BY_uid(entry.get("uid").asText());
                            if (document != null)
                                documents.add(document);
                        }
                    } else {
                        Document document = DL_Documents.GET_BY_uid(entry.asText());
                        if (document != null) {
                            documents.add(document);
                        } else {
                            Cursor c = db_readonly.rawQuery("SELECT _id FROM document WHERE name = ? AND account_id = ? ORDER BY dt ASC",
                                    new String[]{entry.asText(), Long.toString(item.account_id)});
                            while (c.moveToNext()) {
                                document = DL_Documents.GET(c.getLong(0));
                                if (document != null)
                                    documents.add(document);
                            }
                            c.close();
                        }
                    }
                    for (Document document : documents) {
                        if (added.add(document._id))
                            item.documents.add(document);
                    }
                }
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return item;
    }

    /**
     * The local _id of the form with this uid, 0 when there is none.
     */
    public static long GET_id(String uid) {
        return GET_local_id("SELECT _id FROM form WHERE uid = ?", String.valueOf(uid));
    }

    /**
     * The local _id of the form with server id form_id, 0 when there is none.
     */
    public static long GET_id(long form_id) {
        return GET_local_id("SELECT _id FROM form WHERE form_id = ?", Long.toString(form_id));
    }

    private static long GET_local_id(String sql, String arg) {
        methodName = "GET_id";
        long ID = 0;
        try {
            Cursor cur = db_readonly.rawQuery(sql, new String[]{arg});
            if (cur.moveToFirst()) {
                ID = cur.getLong(0);
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return ID;
    }

    /**
     * The WHERE part of the form lists: the account's forms of option_id that are not deleted,
     * whose data contains filter, and, for a positive for_item_id, that are about that object
     * (for_option_id / for_item_id, or option_id / object_id in their data). For a client (38)
     * the forms about its delivery places count as well. args receives the values of the ?.
     */
    private static String list_where(String filter, long option_id, long for_option_id, long for_item_id, ArrayList<String> args) {
        String sql = " WHERE form.account_id = ? AND form.option_id = ? AND IFNULL(form.is_deleted, 0) = 0 " +
                " AND form.data LIKE '%' || ? || '%' ";
        args.add(Long.toString(optimus.getUser_2().account_id));
        args.add(Long.toString(option_id));
        args.add(filter == null ? "" : filter);

        if (for_item_id > 0) {
            sql += " AND ((form.for_option_id = ? AND form.for_item_id = ?) " +
                    " OR (" + data("$.option_id") + " = CAST(? AS INTEGER) AND " + data("$.object_id") + " = CAST(? AS INTEGER)) ";
            args.add(Long.toString(for_option_id));
            args.add(Long.toString(for_item_id));
            args.add(Long.toString(for_option_id));
            args.add(Long.toString(for_item_id));
            if (for_option_id == 38) {
                sql += " OR (form.for_option_id = 18 AND form.for_item_id IN (SELECT delivery_place_id FROM delivery_place WHERE client_id = ?)) ";
                args.add(Long.toString(for_item_id));
            }
            sql += ") ";
        }
        return sql;
    }

    /**
     * The forms of option_id, newest first (all columns of form). See list_where.
     */
    public static Cursor GET(String filter, long option_id, long for_option_id, long for_item_id) {
        methodName = "GET";
        Cursor cur = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            String sql = "SELECT form.* FROM form " + list_where(filter, option_id, for_option_id, for_item_id, args) +
                    " ORDER BY form.doe DESC";
            cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Like GET; with promote only the active forms whose data marks them "promote".
     */
    public static Cursor GET_PromoteAnnoucements(String filter, long option_id, long for_option_id, long for_item_id, boolean promote) {
        methodName = "GET_PromoteAnnoucements";
        Cursor cur = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            String sql = "SELECT form.* FROM form " + list_where(filter, option_id, for_option_id, for_item_id, args) +
                    (promote ? " AND form.active AND " + data("$.promote") + " = 1 " : "") +
                    " ORDER BY form.doe DESC";
            cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Stores the form, then its documents. The row with the form's _id is updated, or a new one
     * inserted, whose _id is then set on the form. Returns the local _id, or -1 on error.
     */
    public static long AddOrUpdate(Form item) {
        methodName = "AddOrUpdate";
        try {
            ContentValues values = new ContentValues();
            values.put("form_id", item.form_id);
            values.put("account_id", item.account_id > 0 ? item.account_id : optimus.getUser_2().account_id);
            values.put("user_id", item.user_id > 0 ? item.user_id : optimus.getUser_2().id);
            values.put("option_id", item.option_id);
            values.put("for_option_id", item.for_option_id);
            values.put("for_item_id", item.for_item_id);
            values.put("data", item.data != null ? item.data.toString() : "{}");
            values.put("latitude", item.latitude);
            values.put("longitude", item.longitude);
            values.put("active", item.active ? 1 : 0);
            values.put("is_deleted", item.is_deleted ? 1 : 0);
            values.put("sync", item.sync ? 1 : 0);
            values.put("doe", item.doe);
            values.put("uid", item.uid);

            long _id = item._id;
            if (_id <= 0 || db.update("form", values, "_id = ?", new String[]{Long.toString(_id)}) == 0) {
                _id = db.insert("form", null, values);
            }
            if (_id <= 0)
                return -1;

            item._id = _id;

            if (item.documents != null) {
                for (Document document : item.documents) {
                    if (document != null)
                        DL_Documents.AddOrUpdate(document);
                }
            }

            return _id;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Marks the form deleted and inactive and queues that for upload.
     */
    public static void Delete(long _id) {
        methodName = "Delete";
        try {
            ContentValues values = new ContentValues();
            values.put("active", 0);
            values.put("is_deleted", 1);
            values.put("sync", 0);
            db.update("form", values, "_id = ?", new String[]{Long.toString(_id)});
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
    }

    /**
     * The expiry-date forms (option 84) listing the product, newest first: _id, form_id, doe and
     * the quantity entered for the product.
     */
    public static Cursor GET_ExpirationDates(long product_id) {
        methodName = "GET_ExpirationDates";
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("SELECT form._id, form.form_id, form.doe, json_extract(p.value, '$.quantity') AS quantity " +
                            " FROM form, json_each(" + data("$.products") + ") p " +
                            " WHERE form.account_id = ? AND form.option_id = 84 AND form.active AND IFNULL(form.is_deleted, 0) = 0 " +
                            " AND json_extract(p.value, '$.product_id') = CAST(? AS INTEGER) " +
                            " ORDER BY form.doe DESC",
                    new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(product_id)});
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The expiry-date forms (option 84) about the object (for_option_id / for_item_id) that list
     * a product of the brand, newest first (all columns of form).
     */
    public static Cursor GET_ExpirationDates(int for_option_id, long for_item_id, long brand_id) {
        methodName = "GET_ExpirationDates";
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("SELECT form.* FROM form " +
                            " WHERE form.account_id = ? AND form.option_id = 84 AND IFNULL(form.is_deleted, 0) = 0 " +
                            " AND form.for_option_id = ? AND form.for_item_id = ? " +
                            " AND EXISTS (SELECT 1 FROM json_each(" + data("$.products") + ") p " +
                            "   JOIN product_brand_association ON product_brand_association.product_id = json_extract(p.value, '$.product_id') " +
                            "   WHERE product_brand_association.brand_id = CAST(? AS INTEGER)) " +
                            " ORDER BY form.doe DESC",
                    new String[]{Long.toString(optimus.getUser_2().account_id), Integer.toString(for_option_id), Long.toString(for_item_id), Long.toString(brand_id)});
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The number for the user's next reclamation: user id and the count of the user's
     * reclamations (option 82 forms with a reclamation_number) plus one, e.g. "15-4".
     */
    public static String GET_NewReclamationNumber() {
        methodName = "GET_NewReclamationNumber";
        long count = 0;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT COUNT(*) FROM form " +
                            " WHERE form.account_id = ? AND form.user_id = ? AND form.option_id = 82 AND " + data("$.reclamation_number") + " IS NOT NULL",
                    new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(optimus.getUser_2().id)});
            if (cur.moveToFirst())
                count = cur.getLong(0);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return optimus.getUser_2().id + "-" + (count + 1);
    }

    /**
     * The newest product tracker form (option 122) with this barcode, as a row object (data as
     * JSON text), or null.
     */
    public static JsonNode GET_Product_Tracker_By_Barcode(String barcode) {
        methodName = "GET_Product_Tracker_By_Barcode";
        JsonNode item = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT form.* FROM form " +
                            " WHERE form.account_id = ? AND form.option_id = 122 AND IFNULL(form.is_deleted, 0) = 0 AND CAST(" + data("$.barcode") + " AS TEXT) = ? " +
                            " ORDER BY form.doe DESC LIMIT 1",
                    new String[]{Long.toString(optimus.getUser_2().account_id), String.valueOf(barcode)});
            ArrayNode rows = Common.cur2ArrayNode(cur);
            cur.close();
            if (rows != null && rows.size() > 0)
                item = rows.get(0);
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return item;
    }

    /**
     * The product tracker forms (option 122) of the delivery place, the newest one per barcode,
     * newest first, as row objects (data as JSON text).
     */
    public static ArrayNode GET_Product_Tracker_Items(long delivery_place_id) {
        methodName = "GET_Product_Tracker_Items";
        ArrayNode items = JsonNodeFactory.instance.arrayNode();
        try {
            Cursor cur = db_readonly.rawQuery("SELECT form.*, MAX(form.doe) AS last_doe FROM form " +
                            " WHERE form.account_id = ? AND form.option_id = 122 AND form.for_option_id = 18 AND form.for_item_id = ? " +
                            " AND form.active AND IFNULL(form.is_deleted, 0) = 0 " +
                            " GROUP BY " + data("$.barcode") +
                            " ORDER BY form.doe DESC",
                    new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(delivery_place_id)});
            items = Common.cur2ArrayNode(cur);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return items;
    }

    /**
     * The active retail actions (option 107), newest first, with name, code and barcode taken
     * from their data. During a visit at a delivery place only the actions whose
     * data.delivery_places lists it (as {"dpID": id}). Only the actions whose data contains filter.
     */
    public static Cursor GET_RetailActions(String filter) {
        methodName = "GET_RetailActions";
        Cursor cur = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            String sql = "SELECT form.*, IFNULL(" + data("$.name") + ", '') AS name, IFNULL(" + data("$.code") + ", '') AS code, " +
                    " IFNULL(" + data("$.barcode") + ", '') AS barcode " +
                    " FROM form " +
                    " WHERE form.account_id = ? AND form.option_id = 107 AND form.active AND IFNULL(form.is_deleted, 0) = 0 " +
                    " AND form.data LIKE '%' || ? || '%' ";
            args.add(Long.toString(optimus.getUser_2().account_id));
            args.add(filter == null ? "" : filter);
            if (optimus.getVisit() != null && optimus.getVisit().delivery_place != null) {
                sql += " AND EXISTS (SELECT 1 FROM json_each(" + data("$.delivery_places") + ") p WHERE json_extract(p.value, '$.dpID') = CAST(? AS INTEGER)) ";
                args.add(Long.toString(optimus.getVisit().delivery_place.DeliveryPlaceID));
            }
            sql += " ORDER BY form.doe DESC";
            cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The delivery places a retail action (server id form_id) is assigned to, by name: _id,
     * client_name, delivery_place_name.
     */
    public static Cursor GET_RetailAction_Objects(long form_id) {
        methodName = "GET_RetailAction_Objects";
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("SELECT delivery_place._id AS _id, IFNULL(client.name, '') AS client_name, IFNULL(delivery_place.name, '') AS delivery_place_name " +
                            " FROM form, json_each(" + data("$.delivery_places") + ") p " +
                            " INNER JOIN delivery_place ON delivery_place.delivery_place_id = json_extract(p.value, '$.dpID') " +
                            " LEFT JOIN client ON delivery_place.client_id = client.client_id " +
                            " WHERE form.account_id = ? AND form.option_id = 107 AND form.form_id = ? " +
                            " ORDER BY client.name, delivery_place.name",
                    new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(form_id)});
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Uploads the forms that describe new objects (clients, delivery places, locations,
     * distributors). See Sync.
     */
    public static int Sync_Objects() {
        methodName = "Sync_Objects";
        return Sync(" AND option_id IN (" + OBJECT_OPTIONS + ") ");
    }

    /**
     * Uploads the account's other forms with sync = 0, oldest first, one per request to
     * forms/POST_Form as {"AccountID", "UserID", "item": "<form row as JSON text>"}. 200 and 208
     * store obj.id as form_id; 400 and 206 store a negative marker id; every answer with a
     * status_code (but 423) marks the row synced and broadcasts FORM_SYNCED. A missing answer
     * leaves it for the next run.
     */
    public static int Sync() {
        methodName = "Sync";
        return Sync(" AND option_id NOT IN (" + OBJECT_OPTIONS + ") ");
    }

    private static int Sync(String options) {
        try {
            Cursor cur = db_readonly.rawQuery("SELECT _id FROM form WHERE sync = ? AND account_id = ? " + options + " ORDER BY doe ASC",
                    new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            while (cur.moveToNext()) {
                String _id = cur.getString(0);
                Cursor u = db_readonly.rawQuery("SELECT * FROM form WHERE _id = ? LIMIT 1", new String[]{_id});
                try {
                if (u.moveToFirst()) {
                    JSONObject post_data = new JSONObject();
                    post_data.put("AccountID", optimus.getUser_2().account_id);
                    post_data.put("UserID", optimus.getUser_2().id);
                    post_data.put("item", Common.cur2JsonObject(u).toString());

                    String resp = new CustomHttpClient().post(optimus.URL + "forms/POST_Form", post_data.toString());
                    JSONObject json = new JSONObject(resp);

                    if (!json.isNull("status_code")) {
                        ContentValues val = new ContentValues();
                        boolean retry = false;
                        switch (json.getInt("status_code")) {
                            case 200:
                            case 208:
                                val.put("form_id", json.getJSONObject("obj").getLong("id"));
                                break;
                            case 400:
                                val.put("form_id", Long.parseLong("-400" + System.currentTimeMillis()));
                                optimus.AddError("Sync form", post_data.toString(), new Exception(json.getString("message")));
                                break;
                            case 206:
                                val.put("form_id", Long.parseLong("-206" + System.currentTimeMillis()));
                                optimus.AddError("Sync form", post_data.toString(), new Exception("Empty"));
                                break;
                            case 423:
                                retry = true;
                                optimus.AddError("Sync form", post_data.toString(), new Exception("Timeout"));
                                break;
                        }

                        if (!retry) {
                            val.put("sync", 1);
                            db.update("form", val, "_id = ?", new String[]{_id});
                            Common.send_broadcast("FORM_SYNCED", null, null);
                        }
                    }
                }
                } catch (Exception ex) {
                    optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
                } finally {
                    u.close();
                }
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return 0;
    }
}
