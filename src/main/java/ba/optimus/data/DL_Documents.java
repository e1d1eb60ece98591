package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Local storage of photos and files (table document, the bytes of a local photo in its image
 * column) and their upload. _id is the local row id, document_id the server id (0 until
 * uploaded, negative when the upload was refused). option_id and item_id name the object a
 * document belongs to, type the screen that took it (e.g. 103/104 placement state before/after,
 * 132 events and expenses) and name the numeric text forms refer to. Cursors returned here are
 * closed by the caller.
 */
public class DL_Documents {
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Documents";
    private static String methodName = "Documents";

    /**
     * Longest side, in pixels, of a photo as it is stored.
     */
    private static final int MAX_IMAGE_SIZE = 1280;

    /**
     * The columns of a document row without the image bytes.
     */
    private static final String COLUMNS = "_id, document_id, account_id, user_id, option_id, item_id, type, document_type, name, description, " +
            " file_name, file_content_type, file_size, data, url, dt, latitude, longitude, uid, active, is_deleted, sync";

    private static String text(Cursor cur, String column, String empty) {
        int index = cur.getColumnIndex(column);
        return index < 0 || cur.isNull(index) ? empty : cur.getString(index);
    }

    /**
     * The document of the first row of the cursor, or null when it has no row.
     */
    private static Document read(Cursor cur) {
        if (!cur.moveToFirst())
            return null;
        Document item = new Document();
        item._id = cur.getLong(cur.getColumnIndex("_id"));
        item.DocumentID = cur.getLong(cur.getColumnIndex("document_id"));
        item.OptionID = cur.getInt(cur.getColumnIndex("option_id"));
        item.ItemID = cur.getLong(cur.getColumnIndex("item_id"));
        item.Type = cur.getInt(cur.getColumnIndex("type"));
        item.DocumentType = cur.getInt(cur.getColumnIndex("document_type"));
        item.Name = text(cur, "name", "");
        item.Description = text(cur, "description", "");
        item.fileName = text(cur, "file_name", "");
        item.fileContentType = text(cur, "file_content_type", "");
        item.fileSize = cur.getLong(cur.getColumnIndex("file_size"));
        item.data = text(cur, "data", "{}");
        item.Latitude = cur.getLong(cur.getColumnIndex("latitude"));
        item.Longitude = cur.getLong(cur.getColumnIndex("longitude"));
        item.dt = cur.getLong(cur.getColumnIndex("dt"));
        item.uid = text(cur, "uid", item.uid);
        int image = cur.getColumnIndex("image");
        if (image >= 0 && !cur.isNull(image))
            item.image = cur.getBlob(image);
        return item;
    }

    private static Document GET_ONE(String where, String[] args) {
        Document item = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM document WHERE " + where + " ORDER BY dt DESC LIMIT 1", args);
            item = read(cur);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return item;
    }

    /**
     * The document with local _id, or null.
     */
    public static Document GET(long _id) {
        methodName = "GET";
        return GET_ONE("_id = ?", new String[]{Long.toString(_id)});
    }

    /**
     * The document with server id document_id, or null.
     */
    public static Document GET_BYID(long document_id) {
        methodName = "GET_BYID";
        return GET_ONE("document_id = ?", new String[]{Long.toString(document_id)});
    }

    /**
     * The document with this uid, or null.
     */
    public static Document GET_BY_uid(String uid) {
        methodName = "GET_BY_uid";
        return GET_ONE("uid = ?", new String[]{String.valueOf(uid)});
    }

    /**
     * The newest document of the given type with this name, of the given user and account, or
     * null.
     */
    public static Document GET(long type, String name, long user_id, long account_id) {
        methodName = "GET";
        return GET_ONE("type = ? AND name = ? AND user_id = ? AND account_id = ?",
                new String[]{Long.toString(type), String.valueOf(name), Long.toString(user_id), Long.toString(account_id)});
    }

    /**
     * The active documents of an object (option_id and item_id), newest first.
     */
    public static ArrayList<Document> GET(long option_id, long item_id) {
        methodName = "GET";
        ArrayList<Document> items = new ArrayList<>();
        try {
            Cursor cur = db_readonly.rawQuery("SELECT _id FROM document WHERE option_id = ? AND item_id = ? AND active ORDER BY dt DESC",
                    new String[]{Long.toString(option_id), Long.toString(item_id)});
            while (cur.moveToNext()) {
                Document item = GET(cur.getLong(0));
                if (item != null)
                    items.add(item);
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return items;
    }

    /**
     * A new, not yet stored document holding the picture at uri (taken with the camera when
     * source is 1, picked from the gallery when 2), scaled to at most MAX_IMAGE_SIZE pixels and
     * stored as JPEG. Its Name is the current time in milliseconds, the number forms keep.
     * Position and source are recorded with it.
     */
    public static Document create_document_from_media(Uri uri, int option_id, long item_id, int source, int document_type, int type, String description) {
        methodName = "create_document_from_media";
        Document item = new Document();
        try {
            item.OptionID = option_id;
            item.ItemID = item_id;
            item.DocumentType = document_type;
            item.Type = type;
            item.Description = description != null ? description : "";
            item.dt = System.currentTimeMillis();
            item.Name = Long.toString(item.dt);
            item.fileContentType = ".jpg";
            item.fileName = item.Name + item.fileContentType;
            item.Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
            item.Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);

            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("source", source);
            item.data = data.toString();

            InputStream in = optimus.getInstance().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                raw.write(buffer, 0, read);
            }
            in.close();
            byte[] bytes = raw.toByteArray();

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
                    float scale = (float) MAX_IMAGE_SIZE / Math.max(width, height);
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg) && jpeg.size() > 0)
                    bytes = jpeg.toByteArray();
            }

            item.image = bytes;
            item.fileSize = bytes.length;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return item;
    }

    /**
     * Stores the document for the current user: the row with its _id is updated, or a new row
     * inserted, whose _id is then set on the document. A document without a server id
     * (DocumentID 0) is queued for upload. Broadcasts IMAGES_SAVED. Returns the local _id, or
     * -1 on error.
     */
    public static int AddOrUpdate(Document item) {
        methodName = "AddOrUpdate";
        try {
            ContentValues values = new ContentValues();
            values.put("document_id", item.DocumentID);
            values.put("account_id", optimus.getUser_2().account_id);
            values.put("user_id", optimus.getUser_2().id);
            values.put("option_id", item.OptionID);
            values.put("item_id", item.ItemID);
            values.put("type", item.Type);
            values.put("document_type", item.DocumentType);
            values.put("name", item.Name);
            values.put("description", item.Description);
            values.put("file_name", item.fileName);
            values.put("file_content_type", item.fileContentType);
            values.put("file_size", item.fileSize);
            values.put("data", item.data);
            values.put("image", item.image);
            values.put("latitude", item.Latitude);
            values.put("longitude", item.Longitude);
            values.put("dt", item.dt);
            values.put("uid", item.uid);
            values.put("active", 1);
            values.put("is_deleted", 0);
            values.put("sync", item.DocumentID != 0 ? 1 : 0);

            long _id = item._id;
            if (_id <= 0 || db.update("document", values, "_id = ?", new String[]{Long.toString(_id)}) == 0) {
                _id = db.insert("document", null, values);
            }
            if (_id <= 0)
                return -1;

            item._id = _id;

            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("_id", _id);
            data.put("option_id", item.OptionID);
            data.put("item_id", item.ItemID);
            Common.send_broadcast("IMAGES_SAVED", data, null);

            return (int) _id;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * The account's active documents, newest first (columns _id, document_id, option_id,
     * item_id, dt, sync). A positive client_id or delivery_place_id keeps the documents taken on
     * visits (option 9) of that client or delivery place. The filter matches name and
     * description.
     */
    public static Cursor GET_IMAGES(String filter, long client_id, long delivery_place_id) {
        methodName = "GET_IMAGES";
        Cursor cur = null;
        try {
            String sql = "SELECT document._id, document.document_id, document.option_id, document.item_id, document.dt, document.sync " +
                    " FROM document " +
                    " LEFT JOIN visit ON document.option_id = 9 AND document.item_id = visit.visit_id " +
                    " LEFT JOIN client ON visit.option_id = 38 AND visit.item_id = client.client_id " +
                    " LEFT JOIN delivery_place ON visit.option_id = 18 AND visit.item_id = delivery_place.delivery_place_id " +
                    " WHERE document.account_id = ? AND document.active " +
                    " AND (IFNULL(document.name, '') LIKE '%' || ? || '%' OR IFNULL(document.description, '') LIKE '%' || ? || '%') ";
            String like = filter == null ? "" : filter;
            ArrayList<String> args = new ArrayList<>(Arrays.asList(Long.toString(optimus.getUser_2().account_id), like, like));
            if (client_id > 0) {
                sql += " AND (client.client_id = ? OR delivery_place.client_id = ?) ";
                args.add(Long.toString(client_id));
                args.add(Long.toString(client_id));
            }
            if (delivery_place_id > 0) {
                sql += " AND delivery_place.delivery_place_id = ?";
                args.add(Long.toString(delivery_place_id));
            }
            sql += " ORDER BY document.dt DESC";

            cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The newest document taken on a visit (option 9, item_id the visit_id) of the object given
     * by option_id and item_id.
     */
    public static Cursor GET_LAST_IMAGE(long option_id, long item_id) {
        methodName = "GET_LAST_IMAGE";
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("SELECT document.* FROM document " +
                            " INNER JOIN visit ON document.option_id = 9 AND document.item_id = visit.visit_id " +
                            " WHERE visit.option_id = ? AND visit.item_id = ? AND document.active " +
                            " ORDER BY document.dt DESC LIMIT 1",
                    new String[]{Long.toString(option_id), Long.toString(item_id)});
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The visits (option 9) the document with server id document_id was taken on, as an array
     * of {client_name, delivery_place_name}.
     */
    public static JsonNode GET_Document_Visits(long document_id) {
        methodName = "GET_Document_Visits";
        JsonNode result = JsonNodeFactory.instance.arrayNode();
        try {
            Cursor cur = db_readonly.rawQuery("SELECT COALESCE(client.name, c2.name, '') AS client_name, IFNULL(delivery_place.name, '') AS delivery_place_name " +
                            " FROM document " +
                            " INNER JOIN visit ON document.option_id = 9 AND document.item_id = visit.visit_id " +
                            " LEFT JOIN client ON visit.option_id = 38 AND visit.item_id = client.client_id " +
                            " LEFT JOIN delivery_place ON visit.option_id = 18 AND visit.item_id = delivery_place.delivery_place_id " +
                            " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                            " WHERE document.document_id = ?",
                    new String[]{Long.toString(document_id)});
            result = (JsonNode) Common.cur2ArrayNode(cur);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * The activity logs (option 2, item_id the log id) the document with server id document_id
     * belongs to, as an array of {client_name, delivery_place_name, name}.
     */
    public static JsonNode GET_Document_User_Activity_Logs(long document_id) {
        methodName = "GET_Document_User_Activity_Logs";
        JsonNode result = JsonNodeFactory.instance.arrayNode();
        try {
            Cursor cur = db_readonly.rawQuery("SELECT COALESCE(client.name, c2.name, '') AS client_name, IFNULL(delivery_place.name, '') AS delivery_place_name, " +
                            " IFNULL(user_activity_log.item_name, '') AS name " +
                            " FROM document " +
                            " INNER JOIN user_activity_log ON document.option_id = 2 AND document.item_id = user_activity_log.id " +
                            " LEFT JOIN client ON user_activity_log.option_id = 38 AND user_activity_log.item_id = client.client_id " +
                            " LEFT JOIN delivery_place ON user_activity_log.option_id = 18 AND user_activity_log.item_id = delivery_place.delivery_place_id " +
                            " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                            " WHERE document.document_id = ?",
                    new String[]{Long.toString(document_id)});
            result = (JsonNode) Common.cur2ArrayNode(cur);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Uploads the account's documents with sync = 0, oldest first (a visit's photos once the
     * visit has its server id, see DL_Visits.Sync), one per request to
     * documents/POST_Document as {"AccountID", "UserID", "item": "<row without image as JSON
     * text>", "image": "<Base64 of the image bytes>"}. 200 and 208 store obj.id as document_id;
     * 400 and 206 store a negative marker id; every answer with a status_code (but 423) marks
     * the row synced. A missing answer leaves it for the next run.
     */
    public static int Sync() {
        methodName = "Sync";
        try {
            // A visit's photos (option 9) taken while it had no server id wait for it: while a
            // visit runs, and while the stored visit they were taken on is not uploaded.
            Cursor cur = db_readonly.rawQuery("SELECT _id FROM document WHERE sync = ? AND account_id = ? " +
                            " AND NOT (option_id = 9 AND item_id = 0 AND (? = '1' OR EXISTS (SELECT 1 FROM visit WHERE visit.sync = 0 " +
                            "   AND visit.user_id = document.user_id AND document.dt BETWEEN visit.start_dt AND visit.end_dt))) ORDER BY dt ASC",
                    new String[]{"0", Long.toString(optimus.getUser_2().account_id), optimus.getVisit() != null ? "1" : "0"});
            try {
            while (cur.moveToNext()) {
                String _id = cur.getString(0);
                Cursor u = db_readonly.rawQuery("SELECT " + COLUMNS + " FROM document WHERE _id = ? LIMIT 1", new String[]{_id});
                try {
                if (u.moveToFirst()) {
                    byte[] image = null;
                    Cursor i = db_readonly.rawQuery("SELECT image FROM document WHERE _id = ?", new String[]{_id});
                    if (i.moveToFirst() && !i.isNull(0))
                        image = i.getBlob(0);
                    i.close();

                    JSONObject post_data = new JSONObject();
                    post_data.put("AccountID", optimus.getUser_2().account_id);
                    post_data.put("UserID", optimus.getUser_2().id);
                    post_data.put("item", Common.cur2JsonObject(u).toString());
                    post_data.put("image", image != null ? Base64.encodeToString(image, Base64.NO_WRAP) : "");

                    String resp = new CustomHttpClient().post(optimus.URL + "documents/POST_Document", post_data.toString());
                    JSONObject json = new JSONObject(resp);

                    if (!json.isNull("status_code")) {
                        ContentValues val = new ContentValues();
                        boolean retry = false;
                        switch (json.getInt("status_code")) {
                            case 200:
                            case 208:
                                val.put("document_id", json.getJSONObject("obj").getLong("id"));
                                break;
                            case 400:
                                val.put("document_id", Long.parseLong("-400" + System.currentTimeMillis()));
                                optimus.AddError("Sync document", u.getString(u.getColumnIndex("uid")), new Exception(json.getString("message")));
                                break;
                            case 206:
                                val.put("document_id", Long.parseLong("-206" + System.currentTimeMillis()));
                                optimus.AddError("Sync document", u.getString(u.getColumnIndex("uid")), new Exception("Empty"));
                                break;
                            case 423:
                                retry = true;
                                optimus.AddError("Sync document", u.getString(u.getColumnIndex("uid")), new Exception("Timeout"));
                                break;
                        }

                        if (!retry) {
                            val.put("sync", 1);
                            db.update("document", val, "_id = ?", new String[]{_id});
                        }
                    }
                }
                } catch (Exception ex) {
                    optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
                } finally {
                    u.close();
                }
            }
            } finally {
                cur.close();
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return 0;
    }
}
