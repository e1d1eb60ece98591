package ba.optimus.data;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import ba.optimus.activities.BlankActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.services.NotificationService;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import org.json.JSONObject;

public class DL_Sync {

    private static String className  = "DL_Sync";
    private static String methodName = "";

    /**
     * Initialised once when the class loads, so optimus.dbHelper must be ready before DL_Sync is
     * first used.
     */
    private static SQLiteDatabase db          = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Downloads tasks and their task logs and upserts them into the local task and task_log
     * tables. Returns the number of task objects read from the "Tasks" data array. Returns 0 if
     * the response does not start with a JSON object or its status_code is not 200. After an
     * exception it returns the count reached so far, even though those writes are rolled back.
     */
    public static Integer Load_Tasks(Boolean ignoreLast_Sync, Boolean notify) {

        Integer       result = 0;
        ObjectNode    results = JsonNodeFactory.instance.objectNode();
        Boolean       hasNewTasks = false;

        try {
            results.put("status_code", 200);

            Application app = optimus.getInstance();
            results.put("message", app.getString(2131821668));

            results.put("total", 0);
            results.put("current", 0);

            // Sends an initial progress state of total 0 and current 0 before the request is made.
            if (notify)
                Common.send_broadcast ("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);

            methodName = "Load_Tasks";

            JSONObject parameters = new JSONObject();
            // With ignoreLast_Sync set, doe stays 0 and the full task list is requested.
            parameters.put("doe", 0);

            // Incremental sync: only ask for tasks changed after the newest local one
            if(!ignoreLast_Sync){
                // Scoped to the current account, so tasks of other accounts stored locally do not
                // move the cutoff.
                Cursor curMaxSyncDate = db_readonly.rawQuery("SELECT MAX(doe) FROM task WHERE account_id = ?", new String[] {Long.toString(optimus.getUser_2().account_id)});
                // An aggregate query always returns exactly one row. The table being empty gives a
                // NULL maximum rather than no row. The cutoff sent is the newest local doe plus
                // 1000, so a local maximum of 5000 sends 6000.
                if (curMaxSyncDate.moveToFirst())
                    parameters.put("doe", curMaxSyncDate.getLong(0)+1000);
                curMaxSyncDate.close();
            }


            CustomHttpClient wsClient = new CustomHttpClient();
            JsonParser jParser = wsClient.postParser(optimus.URL + "tasks/GET_Tasks", parameters.toString());


            String status = "";
            String message = "";
            Integer statusCode = 0;

            String fieldName = "";
            JsonToken jToken;

            jToken = jParser.nextToken();
            // A body that is not a JSON object ends the sync with no further broadcast.
            if (jToken != JsonToken.START_OBJECT) {
                return result;
            }
            while (jToken != JsonToken.END_OBJECT)
            {
                jToken = jParser.nextToken();
                if(jToken == JsonToken.FIELD_NAME)
                {
                    fieldName = jParser.getCurrentName();
                    jToken = jParser.nextToken();

                    if(fieldName.compareToIgnoreCase("status")==0){
                        status = jParser.getValueAsString("");
                    }

                    if(fieldName.compareToIgnoreCase("message")==0){
                        message = jParser.getValueAsString("");
                    }

                    if(fieldName.compareToIgnoreCase("status_code")==0){
                        statusCode = jParser.getValueAsInt(0);
                    }

                    // Fields are read in stream order, so status_code must come before "obj". If
                    // "obj" comes first, statusCode is still 0 and the method returns without
                    // storing anything.
                    if (fieldName.compareToIgnoreCase("obj")==0) {
                        // From here on, status_code is stored as a string, while the other places
                        // in this method store it as a number.
                        results.put("status_code", Integer.toString(statusCode));
                        if(statusCode != 200){
                            results.put("message", message);
                            if (notify)
                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);
                            return result;
                        }

                        String name = "";

                        while (jToken != JsonToken.END_ARRAY) {

                            jToken = jParser.nextToken();
                            if (jToken == JsonToken.START_OBJECT) {

                                while (jToken != JsonToken.END_OBJECT) {
                                    jToken = jParser.nextToken();
                                    if (jToken == JsonToken.FIELD_NAME) {
                                        fieldName = jParser.getCurrentName();
                                        jToken = jParser.nextToken();


                                        // Sets the progress total that the broadcasts report next
                                        // to "current".
                                        if (fieldName.compareToIgnoreCase("count") == 0) {
                                            results.put("total", jParser.getValueAsLong(0));
                                        }

                                        if (fieldName.compareToIgnoreCase("name") == 0) {
                                            name = jParser.getValueAsString("");
                                        }

                                        // The "name" field must come before "data" in the same
                                        // object. Because name is declared outside the array loop,
                                        // it also carries over to later objects that have no name
                                        // of their own.
                                        if ((fieldName.compareToIgnoreCase("data") == 0) && (name.equals("Tasks"))){

                                            // All task and task_log writes from the data array
                                            // share one transaction, so they commit or roll back
                                            // together.
                                            db.beginTransactionNonExclusive();

                                            results.put("message", optimus.getInstance().getString(2131821668));
                                            while (jToken != JsonToken.END_ARRAY) {
                                                jToken = jParser.nextToken();
                                                if (jToken == JsonToken.START_OBJECT) {

                                                    // account_id and user_id start as the current user's
                                                    // values. A c1 field later in the object overwrites
                                                    // account_id.
                                                    ContentValues parent = new ContentValues();
                                                    parent.put("account_id",optimus.getUser_2().account_id);
                                                    parent.put("user_id",optimus.getUser_2().id);

                                                    // Task columns arrive under the short keys c0..c9, task log entries under l0
                                                    while (jToken != JsonToken.END_OBJECT) {

                                                        jToken = jParser.nextToken();
                                                        if (jToken == JsonToken.FIELD_NAME) {
                                                            fieldName = jParser.getCurrentName();
                                                            jToken = jParser.nextToken();

                                                            if (fieldName.compareToIgnoreCase("c0") == 0) {
                                                                parent.put("task_id", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                parent.put("account_id", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                parent.put("name", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                parent.put("description", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                parent.put("data", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                parent.put("drc", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                parent.put("doe", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                parent.put("is_deleted", jParser.getValueAsInt(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                parent.put("active", jParser.getValueAsInt(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c9") == 0) {
                                                                parent.put("uid", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("l0") == 0) {
                                                                while (jToken != JsonToken.END_ARRAY) {
                                                                    jToken = jParser.nextToken();
                                                                    if (jToken == JsonToken.START_OBJECT) {

                                                                        ContentValues child = new ContentValues();
                                                                        child.put("account_id",optimus.getUser_2().account_id);
                                                                        child.put("user_id",optimus.getUser_2().id);
                                                                        // Every log row stored from the server gets sync =
                                                                        // 1.
                                                                        child.put("sync",1);

                                                                        while (jToken != JsonToken.END_OBJECT) {
                                                                            jToken = jParser.nextToken();
                                                                            if (jToken == JsonToken.FIELD_NAME) {
                                                                                fieldName = jParser.getCurrentName();
                                                                                jToken = jParser.nextToken();

                                                                                if (fieldName.compareToIgnoreCase("c0") == 0) {
                                                                                    child.put("task_log_id", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                    child.put("task_id", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                    child.put("task_status_id", jParser.getValueAsInt(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                    child.put("note", jParser.getValueAsString(""));
                                                                                } else if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                    child.put("latitude", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                    child.put("longitude", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                    child.put("data", jParser.getValueAsString(""));
                                                                                } else if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                    child.put("doe", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                    child.put("active", jParser.getValueAsInt(0));
                                                                                }
                                                                            }
                                                                        }

                                                                        // Same update-then-insert upsert, keyed on
                                                                        // task_log_id. These rows are written while the
                                                                        // parent object is still being parsed, so logs are
                                                                        // stored before their task row.
                                                                        if(db.update(
                                                                                "task_log",
                                                                                child,
                                                                                "task_log_id = ?",
                                                                                new String[]{child.getAsString("task_log_id")}
                                                                        ) == 0){
                                                                            db.insert("task_log",null,child);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // Upsert: update by task_id first and insert only
                                                    // when no row matched. Only a newly inserted task
                                                    // can raise the new-task notification; updates to
                                                    // known tasks never do.
                                                    if(db.update(
                                                            "task",
                                                            parent,
                                                            "task_id = ?",
                                                            new String[]{parent.getAsString("task_id")}
                                                    ) == 0){
                                                        db.insert("task",null,parent);
                                                        // The task's "data" column holds a JSON object. A
                                                        // parse error here goes to the catch block and rolls
                                                        // back the whole batch.
                                                        JsonNode dataNode =  optimus.mapperTemp.readTree(parent.getAsString("data"));

                                                        // A newly inserted task without a status for the current user counts as new
                                                        if (dataNode.has("status") &&
                                                                dataNode.get("status").has(String.valueOf(optimus.currentUser.id))){
                                                        }else{
                                                            hasNewTasks = true;
                                                        }
                                                    }

                                                    // Checked before the increment, so progress is
                                                    // broadcast at 0, 100, 200 and so on. A final
                                                    // broadcast after the loop reports the exact total.
                                                    if (result % 100 == 0) {
                                                        results.put("current", result);
                                                        if (notify)
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", results.deepCopy(), null);
                                                    }
                                                    // result counts every task object in the data array,
                                                    // whether it was updated or inserted.
                                                    result++;
                                                }
                                            }

                                            // Raised once per call, after all tasks are written,
                                            // no matter how many new tasks arrived.
                                            if (hasNewTasks) {
                                                NotificationService.setStatusNotification();

                                                NotificationManager notificationManager =
                                                        (NotificationManager) optimus
                                                                .getInstance()
                                                                .getApplicationContext()
                                                                .getSystemService(optimus
                                                                        .getInstance()
                                                                        .getApplicationContext()
                                                                        .NOTIFICATION_SERVICE);

                                                if (notificationManager != null) {
                                                    NotificationCompat.Builder mBuilder = null;

                                                    ObjectNode options = JsonNodeFactory.instance.objectNode();
                                                    options.put("caller_option_id", 62);
                                                    options.put("option_id", 45);

                                                    Intent intent = new Intent(optimus.getInstance().getApplicationContext(), BlankActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("data", options.toString());

                                                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                                    // PendingIntent, and its extras are replaced on each
                                                    // call.
                                                    PendingIntent contentIntent = PendingIntent.getActivity(optimus.getInstance().getApplicationContext(), 0,
                                                            intent, PendingIntent.FLAG_UPDATE_CURRENT);


                                                    mBuilder = new NotificationCompat.Builder(optimus.getInstance().getApplicationContext())
                                                            .setSmallIcon(2131165488)
                                                            .setContentTitle("OPTIMUS")
                                                            .setContentText(optimus.getInstance().getString(2131821058))
                                                            .setContentIntent(contentIntent)
                                                            .setAutoCancel(true)
                                                            .setPriority(NotificationCompat.PRIORITY_MAX)
                                                            .setCategory("CATEGORY_SOCIAL")
                                                            .setSound(Uri.parse("android.resource://ba.optimus/2131755496"));

                                                    if (mBuilder != null)
                                                        notificationManager.notify("MESSAGE",61 , mBuilder.build());
                                                }

                                            }

                                            // Commits only after the notification step. An
                                            // exception while building or posting the notification
                                            // therefore also discards the batch.
                                            db.setTransactionSuccessful();
                                            db.endTransaction();

                                            results.put("current", result);
                                            if (notify)
                                                Common.send_broadcast ("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }
        catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            // Sends the exception message as a failure with status_code 400, then falls through to
            // the transaction cleanup below.
            results.put("status_code", 400);
            results.put("message", e.getMessage());

            if (notify)
                Common.send_broadcast ("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);
        }

        // Reached when an exception skipped setTransactionSuccessful. Ending the transaction
        // without it rolls back every task and task_log write from this call, so a failed sync
        // never leaves a partial batch.
        if(db.inTransaction())
            db.endTransaction();

        return result;
    }

}
