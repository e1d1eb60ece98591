package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;
import org.json.JSONObject;

/**
 * Synchronizes distributor data from the backend into the local database. The response is read
 * with a streaming JSON parser, so the whole list is never held in memory at once.
 */
public class DL_Sync
{
    // tag for logging purposes
    private static String className = "DL_Sync";
    /**
     * Shared by all calls. It is assigned only after the initial broadcast, so an exception before
     * that point is logged under whatever name a previous call left here.
     */
    private static String methodName = "";

    // database object:
    // get readable and writable database interface from optimus database helper
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    // special "read-only" access to database
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    // loads distributors from backend server to the local database, in order to be available offline
    // isSync parameter defines is this complete synchronization (load all items from server)
    // or incremental, when only new or updated items are loaded
    // send_progress_update defines if progress updates are sent through broadcast receivers
    public static void Load_Distributors(Boolean isSync, Boolean send_progress_update)
    {

        // Progress is broadcast when count is a multiple of 100, before the increment. The first
        // report comes after the first record with current 0, the next after the 101st with
        // current 100, and so on. The final count is sent after the commit.
        Integer count = 0;

        // info that is sent to UI through broadcast SYNCHRONIZATION_PROGRESS_UPDATE
        ObjectNode progress = JsonNodeFactory.instance.objectNode();

        // Any network, parse or database exception ends up in the catch below. It is logged and
        // reported with status 400, and an open transaction is rolled back after the catch.
        try
        {
            // prepare progress info for UI update
            progress.put("status_code", 200);                                            // status code shows valid "OK" status to UI
            progress.put("message", optimus.getInstance().getString(R.string.str_initial_load)); // initial message
            progress.put("total", 0);                                                    // total number of records to be processes
            progress.put("current", 0);                                                  // current item being processed

            // send progress update through broadcast
            if(send_progress_update)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);

            // set method name for error handling purposes
            methodName = "Load_Distributors";

            // create parameter object for JSON communication with backend server
            JSONObject parameters = new JSONObject();

            // doe tells backend what was the last sync date, so that only items
            // that were updated after that time are returned (incremental synchronization)
            parameters.put("doe", 0);

            // incremental synchronization
            if(!isSync)
            {
                // query local database for the newest local record date (doe - date of entry)
                Cursor cd = db_readonly.rawQuery("SELECT MAX(doe) FROM distributor WHERE user_id=?", new String[]{Long.toString(optimus.getUser_2().id)});
                // if one record is found, update max date with incremented local doe, so that next sync does not reprocess
                // that same record
                if(cd.moveToFirst())
                    parameters.put("doe", cd.getLong(0)+1000L);
                // A MAX aggregate always returns exactly one row, so moveToFirst succeeds even
                // when the user has no distributors yet. Adding 1000 moves the cutoff past the
                // newest local record: a local maximum of 5000 is sent as doe 6000.
                cd.close();
            }

            String _parameters = parameters.toString();                           // serialize parameters object to string

            // local variables for json parser
            String list_name = "";
            // status_code starts at 0, so unless "status_code" arrives before "result" the
            // response is treated as failed and the method returns with the server message.
            int status_code = 0;
            String message = "";

            // create an instance of http client
            CustomHttpClient http_client = new CustomHttpClient();

            // issue an Http Post Request to GET_Distributors method and return a parser ready to process returned stream
            JsonParser jParser = http_client.postParser(optimus.URL + "distributors/GET_Distributors", _parameters);

            // start parsing json stream
            JsonToken jToken = jParser.nextToken(); // get the first token

            // if received token is not the start of an object, there is nothing to process
            if(jToken != JsonToken.START_OBJECT)
            {
                // This method has not started a transaction yet; this ends one left open on the
                // shared connection. Nothing is broadcast on this path, so the UI keeps the
                // initial message.
                if(db.inTransaction())
                    db.endTransaction();
                return;
            }

            // continue processing document
            // loop until the end of object is reached or error is encountered
            while(jToken != JsonToken.END_OBJECT)
            {
                jToken = jParser.nextToken();     // get next token

                if(jToken == JsonToken.FIELD_NAME)
                {
                        // get field name
                        String currentName = jParser.getCurrentName();
                        // advance to next token (field value)
                        jParser.nextToken();

                        // status info about the response, not needed for processing
                        if(currentName.compareToIgnoreCase("status") == 0)
                            jParser.getValueAsString("");
                        // get message from response
                        if(currentName.compareToIgnoreCase("message") == 0)
                            message = jParser.getValueAsString("");
                        // get status code from response
                        if(currentName.compareToIgnoreCase("status_code") == 0)
                            status_code = jParser.getValueAsInt(0);

                        // result array processing
                        if(currentName.compareToIgnoreCase("result") == 0)
                        {
                            // prepare progress update with status code as text
                            progress.put("status_code", Integer.toString(status_code));

                            // if status code is not 200, report the message and stop
                            if(status_code != 200)
                            {
                                // prepare UI update with status code text
                                progress.put("message", message);

                                // send progress update through broadcast
                                if(send_progress_update)
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);

                                // this is an enforced exit point from the method
                                return;
                            }

                            // process lists in result array
                            while(jToken != JsonToken.END_ARRAY)
                            {
                                jToken = jParser.nextToken();
                                // Within a list object, "name" must come before "data". list_name
                                // is checked when "data" is seen, and otherwise still holds the
                                // previous list's name, or is empty. Only the list named
                                // "Distributors" is stored.
                                if(jToken == JsonToken.START_OBJECT)
                                {
                                    // process list
                                    while(jToken != JsonToken.END_OBJECT)
                                    {
                                        jToken = jParser.nextToken();

                                        if(jToken == JsonToken.FIELD_NAME)
                                        {
                                            currentName = jParser.getCurrentName();
                                            // advance to next token (field value)
                                            jParser.nextToken();

                                            // get record count for processed list
                                            if(currentName.compareToIgnoreCase("count") == 0)
                                                progress.put("total", jParser.getValueAsLong(0L));

                                            // get list name
                                            if(currentName.compareToIgnoreCase("name") == 0)
                                                list_name = jParser.getValueAsString("");

                                            // process items list
                                            if(currentName.compareToIgnoreCase("data") == 0)
                                            {
                                                // process distributor list
                                                if(list_name.equals("Distributors"))
                                                {
                                                    // start database transaction
                                                    db.beginTransactionNonExclusive();

                                                    // prepare progress update with loading message
                                                    progress.put("message", optimus.getInstance().getString(R.string.str_initial_load));

                                                    // create database statement prototypes for distribution_product_association
                                                    SQLiteStatement dpa_insert = db.compileStatement_2("INSERT INTO  distribution_product_association (distributor_id, product_id, priority )  VALUES (?, ?, ?)");

                                                    // One transaction covers the whole Distributors
                                                    // array, so distributors and their associations are
                                                    // committed together at the end. Any exception skips
                                                    // setTransactionSuccessful, and the final
                                                    // inTransaction check rolls back everything written
                                                    // for this list.
                                                    while(jToken != JsonToken.END_ARRAY)
                                                    {
                                                        jToken = jParser.nextToken();
                                                        // Each distributor is written only after all of its
                                                        // fields are read: update by distributor_id first,
                                                        // insert when no row matched. Fields absent from the
                                                        // object are not in cv, so an update leaves those
                                                        // columns unchanged.
                                                        if(jToken == JsonToken.START_OBJECT)
                                                        {
                                                            // create an object to store the record
                                                            ContentValues cv = new ContentValues();
                                                            // Every stored row gets the current user's
                                                            // account_id and sync = 1, whatever the server
                                                            // sends.
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);

                                                            // process object
                                                            while(jToken != JsonToken.END_OBJECT)
                                                            {
                                                                jToken = jParser.nextToken();

                                                                if(jToken == JsonToken.FIELD_NAME)
                                                                {
                                                                    currentName = jParser.getCurrentName();

                                                                    // advance to next token (field value)
                                                                    jParser.nextToken();

                                                                    // put values into prepared object
                                                                    if(currentName.compareToIgnoreCase("c12") == 0)
                                                                        cv.put("distributor_id", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c4") == 0)
                                                                        cv.put("name", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c3") == 0)
                                                                        cv.put("code", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c13") == 0)
                                                                        cv.put("description", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c5") == 0)
                                                                        cv.put("client_id", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c6") == 0)
                                                                        cv.put("data", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c8") == 0)
                                                                        cv.put("latitude", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c9") == 0)
                                                                        cv.put("longitude", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c2") == 0)
                                                                        cv.put("doe", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c1") == 0)
                                                                        cv.put("active", jParser.getValueAsInt(0));
                                                                    if(currentName.compareToIgnoreCase("c7") == 0)
                                                                        cv.put("priority", jParser.getValueAsInt(0));
                                                                    if(currentName.compareToIgnoreCase("c11") == 0)
                                                                        cv.put("user_id", jParser.getValueAsLong(0L));

                                                                    // The delete and every association insert read
                                                                    // distributor_id from cv, so c12 must appear before
                                                                    // l0 in the object, or there is no id to delete or
                                                                    // bind by. The delete makes l0 a full replacement:
                                                                    // an empty l0 array clears the distributor's
                                                                    // associations, while an object without l0 leaves
                                                                    // them untouched.
                                                                    if(currentName.compareToIgnoreCase("l0") == 0)
                                                                    {
                                                                        // first delete all items from this distributor
                                                                        db.delete("distribution_product_association", "distributor_id = ?", new String[]{cv.getAsString("distributor_id")});
                                                                        // then create new ones
                                                                        while(jToken != JsonToken.END_ARRAY)
                                                                        {
                                                                            // jToken is still FIELD_NAME on entry, so the loop
                                                                            // always starts. Non-object tokens such as
                                                                            // START_ARRAY are skipped.
                                                                            jToken = jParser.nextToken();
                                                                            if(jToken == JsonToken.START_OBJECT)
                                                                            {
                                                                                // process object
                                                                                while(jToken != JsonToken.END_OBJECT)
                                                                                {
                                                                                    jToken = jParser.nextToken();

                                                                                    if(jToken == JsonToken.FIELD_NAME)
                                                                                    {
                                                                                        currentName = jParser.getCurrentName();

                                                                                        // advance to next token (field value)
                                                                                        jParser.nextToken();

                                                                                        // get field values from server response
                                                                                        if(currentName.compareToIgnoreCase("c0") == 0)
                                                                                            dpa_insert.bindLong(2, jParser.getValueAsLong(0L));
                                                                                        // Inside an association object c1 is the priority,
                                                                                        // not the active flag it means at distributor level;
                                                                                        // c0 is bound as product_id.
                                                                                        if(currentName.compareToIgnoreCase("c1") == 0)
                                                                                            dpa_insert.bindLong(3, jParser.getValueAsLong(0L));
                                                                                    }
                                                                                }
                                                                                // finally execute insert statement
                                                                                dpa_insert.bindLong(1, cv.getAsLong("distributor_id"));
                                                                                dpa_insert.execute();
                                                                                // Clearing after each row means an association
                                                                                // object missing c0 or c1 inserts NULL for that
                                                                                // column instead of repeating the previous row's
                                                                                // value.
                                                                                dpa_insert.clearBindings();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // after object is processed save it to database
                                                            // update object in the database
                                                            int rows = db.update("distributor", cv, "distributor_id = ?", new String[]{cv.getAsString("distributor_id")});
                                                            // if no rows were affected, this is a completely new entry
                                                            if(rows == 0)
                                                                // insert object
                                                                db.insert("distributor", null, cv);

                                                            // report progress every 100 records
                                                            if((count % 100) == 0)
                                                            {
                                                                // prepare UI update
                                                                progress.put("current", count);
                                                                // send progress update through broadcast
                                                                if(send_progress_update)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                            }
                                                            // increase counter
                                                            count++;
                                                        }
                                                    }
                                                    // Reached only when the whole data array was parsed
                                                    // without an exception.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();

                                                    // prepare UI update
                                                    progress.put("current", count);
                                                    // send progress update through broadcast
                                                    if(send_progress_update)
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                }
            }
        }
        catch(Exception ex)
        {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);

            // prepare UI update
            progress.put("status_code", 400);
            // getMessage may be null. status_code is a number here and in the initial update, but
            // text once "result" was reached, so receivers must accept both types.
            progress.put("message", ex.getMessage());

            if(send_progress_update)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        // no matter what happens, if transaction is started, it will be aborted now
        if(db.inTransaction())
            db.endTransaction();
    }
}
