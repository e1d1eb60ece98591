package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;

public class DL_Sync
{
    private static String className = "DL_Sync";
    private static String methodName = "";

    /**
     * Both handles are taken once when the class loads, so optimus.dbHelper must be ready before
     * DL_Sync is first used.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    // Fetches message rows from the server, stores them locally and returns the messages
    // that need to be announced to the user.
    public static ArrayNode Load_Messages(Boolean source_full_sync, Boolean source_status_update)
    {
        ArrayNode messages = JsonNodeFactory.instance.arrayNode();
        Integer count = 0;
        ObjectNode progress_update = JsonNodeFactory.instance.objectNode();
        try
        {
            progress_update.put("status_code", 200);
            progress_update.put("message", optimus.getInstance().getString(2131821032));
            progress_update.put("total", 0);
            progress_update.put("current", 0);
            if (source_status_update)
            {
                // A copy is sent because progress_update keeps changing after each broadcast.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
            }

            // methodName is static and shared; it only labels the error log entry.
            methodName = "Load_Messages";

            JSONObject json=new JSONObject();

            // dou 0 requests every message; the incremental branch below overrides it unless this
            // is a full sync.
            json.put("dou",0L);
            json.put("groups", TextUtils.join(",",optimus.getUser_2().group_list));
            // An empty group list is sent as "-1" so the server always receives a non-empty groups
            // value.
            if (TextUtils.isEmpty(json.getString("groups"))) {json.put("groups","-1");}

            Long _dou = 0L;

            if (!source_full_sync)
            {
                Cursor _cursor = db_readonly.rawQuery("SELECT MAX(dou) FROM message WHERE sync = 1 AND account_id = ? ", new String[]{Long.toString(optimus.getUser_2().account_id)});
                // Only rows with sync = 1 count, so rows changed locally (sync 0) do not move the
                // start point. The request asks for rows after the newest synced one, e.g. a
                // newest dou of 1700 requests dou 1701.
                if (_cursor.moveToFirst())  { _dou = _cursor.getLong(0);json.put("dou",_dou + 1);}
                _cursor.close();
            }

            // Document ids for the account are loaded once before parsing for the type 3 / option
            // 8 check below.
            ArrayList<Long> documents = new ArrayList<Long>();
            Cursor _cursor = db_readonly.rawQuery("SELECT document_id FROM document WHERE account_id = ? ", new String[]{Long.toString(optimus.getUser_2().account_id)});
            while (_cursor.moveToNext()) { documents.add(_cursor.getLong(0)); }
            _cursor.close();

            JsonParser parser = null;
            String url = optimus.URL + "message/GET_Messages";
            CustomHttpClient httpClient = new CustomHttpClient();
            parser = httpClient.postParser(url, json.toString());

            JsonToken _token = parser.nextToken();
            String message = "";
            String name = "";
            int status_code = 0;
            // A response that does not start with an object is ignored, and an empty array is
            // returned.
            if (_token == JsonToken.START_OBJECT)
            {
                while (_token != JsonToken.END_OBJECT)
                {
                    _token = parser.nextToken();
                    if (_token == JsonToken.FIELD_NAME)
                    {
                        String _field_name = parser.getCurrentName();
                        _token = parser.nextToken();
                        // The status value is read but not used; status_code decides success.
                        if (_field_name.compareToIgnoreCase("status") == 0) { parser.getValueAsString(""); }
                        if (_field_name.compareToIgnoreCase("message") == 0) { message = parser.getValueAsString(""); }
                        if (_field_name.compareToIgnoreCase("status_code") == 0) { status_code = parser.getValueAsInt(0); }
                        if (_field_name.compareToIgnoreCase("result") == 0)
                        {
                            // status_code must come before "result" in the response; if it comes
                            // later, status_code is still 0 and the whole result is treated as an
                            // error.
                            progress_update.put("status_code", Integer.toString(status_code));
                            if (status_code == 200)
                            {
                                // Each element of the result array is a block with count, name and
                                // data fields.
                                while (_token != JsonToken.END_ARRAY)
                                {
                                    _token = parser.nextToken();

                                    if (_token == JsonToken.START_OBJECT)
                                    {
                                        while (_token != JsonToken.END_OBJECT)
                                        {
                                            _token = parser.nextToken();
                                            if (_token == JsonToken.FIELD_NAME)
                                            {
                                                _field_name = parser.getCurrentName();
                                                _token = parser.nextToken();
                                                // The block's count becomes the total for progress
                                                // broadcasts.
                                                if (_field_name.compareToIgnoreCase("count") == 0) { progress_update.put("total", parser.getValueAsLong(0L)); }
                                                if (_field_name.compareToIgnoreCase("name") == 0) { name = parser.getValueAsString(""); }

                                                // "name" must precede "data" within the same block.
                                                // Only the block named "Messages" is stored; other
                                                // blocks are skipped.
                                                if ((_field_name.compareToIgnoreCase("data") == 0) && (name.equals("Messages")))
                                                {
                                                    // All rows of the block are written inside batched
                                                    // transactions, committed every 250 rows and at the
                                                    // end.
                                                    db.beginTransactionNonExclusive();
                                                    progress_update.put("message", optimus.getInstance().getString(2131821032));
                                                    while (_token != JsonToken.END_ARRAY)
                                                    {
                                                        _token = parser.nextToken();
                                                        if (_token == JsonToken.START_OBJECT)
                                                        {
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            // New rows start as synced with the server; the
                                                            // delivery branch below resets this to 0 when the
                                                            // row is changed locally.
                                                            cv.put("sync", 1);
                                                            while (_token != JsonToken.END_OBJECT)
                                                            {
                                                                _token = parser.nextToken();
                                                                if (_token == JsonToken.FIELD_NAME)
                                                                {
                                                                    _field_name = parser.getCurrentName();
                                                                    _token = parser.nextToken();

                                                                    if (_field_name.compareToIgnoreCase("c0") == 0) { cv.put("message_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c1") == 0) { cv.put("option_id", parser.getValueAsInt(0)); }
                                                                    if (_field_name.compareToIgnoreCase("c2") == 0) { cv.put("data", parser.getValueAsString("")); }
                                                                    if (_field_name.compareToIgnoreCase("c3") == 0) { cv.put("type_id", parser.getValueAsInt(0)); }
                                                                    if (_field_name.compareToIgnoreCase("c4") == 0) { cv.put("sender_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c5") == 0) { cv.put("receiver_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c6") == 0) { cv.put("group_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c8") == 0) { cv.put("doe", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c9") == 0) { cv.put("dos", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c10") == 0) { cv.put("active", parser.getValueAsInt(0)); }
                                                                    if (_field_name.compareToIgnoreCase("c11") == 0) { cv.put("dou", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c12") == 0) { cv.put("uid", parser.getValueAsString("")); }
                                                                }
                                                            }
//---------------------------------------------------------------------------------------------------------------------------
                                                            if ((cv.getAsLong("sender_id").longValue() != optimus.getUser_2().id))
                                                            {
                                                                // Only messages from other users reach this branch.
                                                                // The current user's own messages are stored as
                                                                // received, with no delivery receipt and no
                                                                // notification.
                                                                JsonNode json_data = optimus.mapperTemp.readTree(cv.getAsString("data"));

                                                                Boolean delivered = false;
                                                                Boolean read = false;
                                                                // The message's active flag decides whether an
                                                                // unread message may be announced.
                                                                boolean notify = cv.getAsBoolean("active");

                                                                // delivered and read hold receipt entries keyed by
                                                                // user_id_d and user_id_r. A match for the current
                                                                // user means that step already happened on some
                                                                // device.
                                                                Iterator<JsonNode> iterator = json_data.get("delivered").iterator();
                                                                while (iterator.hasNext())
                                                                {
                                                                    JsonNode _element = iterator.next();
                                                                    if (_element.get("user_id_d").asLong() == optimus.getUser_2().id)
                                                                    {
                                                                        delivered = true;
                                                                        break;
                                                                    }
                                                                }

                                                                iterator = json_data.get("read").iterator();
                                                                while (iterator.hasNext())
                                                                {
                                                                    JsonNode _element = iterator.next();
                                                                    if (_element.get("user_id_r").asLong() == optimus.getUser_2().id)
                                                                    {
                                                                        read = true;
                                                                        break;
                                                                    }
                                                                }

                                                                // For type 3 with option 8, receiver_id refers to a
                                                                // document. If that document is not stored for this
                                                                // account, the message counts as read and is never
                                                                // announced.
                                                                if ((cv.getAsInteger("type_id") == 3) && (cv.getAsInteger("option_id") == 8))
                                                                {
                                                                    if (!documents.contains(cv.getAsLong("receiver_id")))
                                                                    {
                                                                        read = true;
                                                                    }
                                                                }

                                                                // On the first sighting for this user, a delivery
                                                                // receipt is appended. Setting sync to 0 and doe to
                                                                // now marks the row as changed locally. This also
                                                                // keeps it out of the MAX(dou) start point.
                                                                if (!delivered)
                                                                {
                                                                    ObjectNode _recipient = JsonNodeFactory.instance.objectNode();
                                                                    _recipient.put("user_id_d", optimus.getUser_2().id);
                                                                    _recipient.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                                                                    _recipient.put("dt", System.currentTimeMillis());
                                                                    // Coordinates are stored as integer degrees times
                                                                    // 1E7, e.g. 43.8563 becomes 438563000.
                                                                    _recipient.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E7));
                                                                    _recipient.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E7));

                                                                    ((ArrayNode) json_data.get("delivered")).add(_recipient);
                                                                    cv.put("data", json_data.toString());
                                                                    cv.put("sync", 0);
                                                                    cv.put("doe", System.currentTimeMillis());
                                                                }

                                                                // Only messages that are neither read nor inactive
                                                                // go into the returned list.
                                                                if (!read && notify)
                                                                {
                                                                    ObjectNode _message = JsonNodeFactory.instance.objectNode();
                                                                    _message.put("user_name", json_data.get("created").get("user_name").asText());
                                                                    _message.put("user_id", cv.getAsLong("sender_id"));
                                                                    _message.put("receiver_id", cv.getAsLong("receiver_id"));
                                                                    _message.put("dt", json_data.get("created").get("dt").asLong());
                                                                    _message.put("message", json_data.get("message").asText());
                                                                    _message.put("message_id", cv.getAsLong("message_id"));
                                                                    _message.put("group_id", cv.getAsLong("group_id"));
                                                                    _message.put("type_id", cv.getAsInteger("type_id"));
                                                                    _message.put("option_id", cv.getAsInteger("option_id"));

                                                                    messages.add(_message);
                                                                }
                                                            }
//---------------------------------------------------------------------------------------------------------------------------
                                                            // Update the row, insert it when it does not exist yet
                                                            int recordCount = db.update("message", cv, "message_id = ? ", new String[]{cv.getAsString("message_id")});
                                                            // An update that touched no row means the message is
                                                            // new, so it is inserted with the same values.
                                                            if (recordCount == 0) { db.insert("message", null, cv); }

                                                            // count starts at 0, so the first stored row is
                                                            // committed on its own and then every 250th (rows 0,
                                                            // 250, 500, ...). Each commit closes the batch and
                                                            // opens a new transaction, so rows already committed
                                                            // stay if a later row fails, and a progress
                                                            // broadcast goes out per batch.
                                                            if (count % 250 == 0)
                                                            {
                                                                db.setTransactionSuccessful();     // Transaction is successful and should be committed
                                                                db.endTransaction();

                                                                db.beginTransactionNonExclusive();

                                                                progress_update.put("current", count);
                                                                if (source_status_update)
                                                                {
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
                                                                }
                                                            }
                                                            // count includes every stored row, including the
                                                            // user's own messages, so progress matches the
                                                            // server's total.
                                                            count++;
                                                        }
                                                    }

                                                    // Commits the last partial batch; a block with no
                                                    // rows commits an empty transaction.
                                                    db.setTransactionSuccessful();     // Transaction is successful and should be committed
                                                    db.endTransaction();

                                                    progress_update.put("current", count);
                                                    if (source_status_update)
                                                    {
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
                                                    }

                                                    // DL_Messages.Sync runs only when at least one
                                                    // message is to be announced.
                                                    if (messages.size() > 0)
                                                    {
                                                        DL_Messages.Sync();
                                                        // A full sync stores messages but does not broadcast
                                                        // MESSAGE_RECEIVED; only incremental syncs do.
                                                        if (!source_full_sync)
                                                        {
                                                            Common.send_broadcast("MESSAGE_RECEIVED", null, messages);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A non-200 status stops parsing. The server's message is
                                // broadcast and nothing from the result is stored.
                                progress_update.put("message", message);
                                if (source_status_update)
                                {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
                                }
                                return messages;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and reported as status 400. Messages collected before the
            // failure are still returned.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            progress_update.put("status_code", 400);
            progress_update.put("message", e.getMessage());
            if (source_status_update)
            {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
            }
        }

        // After an exception the batch transaction can still be open. Ending it without
        // setTransactionSuccessful rolls back only the rows since the last batch commit.
        if (db.inTransaction())
        {
            db.endTransaction();
        }
        return messages;
    }
}
