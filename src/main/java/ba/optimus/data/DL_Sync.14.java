package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import org.json.JSONObject;

/**
 * Pulls server data into the local SQLite tables. Each row is written as it streams in from the
 * JSON parser, so the whole response is never held in memory.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * Both database handles are fetched once, when the class is first loaded. optimus.dbHelper
     * must already be set up by then.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    // Fetches activities and activity groups from the server and stores them in the local database,
    // reporting progress through broadcasts when requested.
    public static void Load_Activities(Boolean full_sync,Boolean with_progress){
        long currentTimeMillis =  0;
        Integer index  = 0;
        ObjectNode jn = JsonNodeFactory.instance.objectNode();

        try {
            // The first broadcast reports 0 of 0 before any network call, so listeners can show
            // that the sync has started.
            jn.put("status_code", 200);
            jn.put("message", optimus.getInstance().getString(2131820558));
            jn.put("total", 0);
            jn.put("current", 0);
            jn.put("status", 200);
            if(with_progress){
                // A deep copy is sent because jn keeps changing after the broadcast. Receivers get
                // a snapshot of the state at this moment.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
            }

            // methodName is a static shared by the class and is only set here. An error raised
            // before this line is logged with whatever value it held before.
            methodName = "Load_Activities";

            JSONObject postData = new JSONObject();
            // A full sync asks from doe 0, meaning every row.
            postData.put("doe", 0);
            if (!full_sync) {
                // Only rows received by the current user decide where the incremental sync starts.
                Cursor serv = db_readonly.rawQuery("SELECT MAX(doe) FROM activity WHERE reciever_id=?", new String[]{Long.toString(optimus.getUser_2().id)});
                if (serv.moveToFirst()) {
                    currentTimeMillis = serv.getLong(0);
                    // For an incremental sync the server is asked for rows newer than the latest
                    // stored doe plus 1000, so the newest stored row is not sent again. For
                    // example, MAX(doe) = 5000 gives a request of 6000. MAX over no rows still
                    // returns one row holding NULL, and getLong reads that as 0, so an empty table
                    // sends 1000.
                    postData.put("doe", (long) (currentTimeMillis + 1000L));
                }
                serv.close();
            }

            CustomHttpClient httpClient = new CustomHttpClient();
            JsonParser jp = httpClient.postParser(optimus.URL + "activities/GET_Activities", postData.toString());

            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {

                int res = 0;
                String message = "";
                String section_name = "";
                // This loop ends on the END_OBJECT of the top-level response. Nested objects are
                // consumed by the inner loops before control returns here.
                while (current != JsonToken.END_OBJECT) {

                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {

                        // Field names are compared without regard to case throughout, so "Status"
                        // and "status" are handled the same way.
                        String fieldName = jp.getCurrentName();
                        jp.nextToken();
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            res = jp.getValueAsInt();
                        }
                        // The response must send "status_code" (and "message") before "result".
                        // res starts at 0, so if status_code arrives later or is missing, the
                        // result is treated as a failure and the method returns without writing
                        // anything.
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            jn.put("status_code", Integer.toString(res));
                            if(res!=200){
                                jn.put("message", message);
                                if(with_progress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                }
                                // No transaction is open at this point, so returning early leaves
                                // nothing for the cleanup after the try block to do.
                                return;
                            }
                            // "result" is an array of section objects. Each section holds "count",
                            // "name" and "data", and "name" must come before "data" because the
                            // section type is chosen when "data" is reached. section_name keeps
                            // its value from one section to the next.
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            fieldName = jp.getCurrentName();
                                            jp.nextToken();
                                            // "count" is the total the server expects to send. It
                                            // fills "total" in progress broadcasts, and "current"
                                            // is measured against it.
                                            if (fieldName.compareToIgnoreCase("count") == 0) {
                                                //dobije informaciju o broju izabranih aktivnosti za ovog korisnika
                                                jn.put("total", jp.getValueAsLong());
                                            }
                                            if (fieldName.compareToIgnoreCase("name") == 0) {
                                                //dobije informaciju koja sekcija dolazi, grupe aktivnosti ili sve aktivnosti
                                                section_name = jp.getValueAsString("");
                                            }
                                            if (fieldName.compareToIgnoreCase("data") == 0) {
                                                if (section_name.equals("Activities")) {
                                                    // Rows in one section are written in a single
                                                    // transaction, so one commit covers the whole
                                                    // section instead of one commit per row.
                                                    db.beginTransactionNonExclusive();
                                                    // The message is reset to the activities text
                                                    // because a previous section may have set a
                                                    // different one.
                                                    jn.put("message", optimus.getInstance().getString(2131820558));
                                                    // The same current token is shared by all the nested
                                                    // loops. This loop stops on the END_ARRAY of "data",
                                                    // and the outer loops then keep reading until their
                                                    // own closing tokens.
                                                    while ((current != JsonToken.END_ARRAY)) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues cv = new ContentValues();
                                                            // account_id and sync are set before the server
                                                            // fields are read. No cN field maps to these
                                                            // columns, so every stored row always gets the
                                                            // current user's account_id and sync 1.
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    fieldName = jp.getCurrentName();
                                                                    jp.nextToken();
                                                                    // Server fields arrive as c1…c25 and are mapped here
                                                                    // to local column names. Unknown fields are skipped,
                                                                    // and their value token is consumed by the nextToken
                                                                    // call above.
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("active", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("doe", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                        cv.put("activity_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("group_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                        cv.put("billable", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                        cv.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c9") == 0) {
                                                                        cv.put("duration", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c10") == 0) {
                                                                        cv.put("mandatory_option", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c11") == 0) {
                                                                        cv.put("name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c12") == 0) {
                                                                        cv.put("parent_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c13") == 0) {
                                                                        cv.put("priority", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c14") == 0) {
                                                                        cv.put("prolific", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c15") == 0) {
                                                                        cv.put("public", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c16") == 0) {
                                                                        cv.put("reciever_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c17") == 0) {
                                                                        cv.put("reciever_group", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c18") == 0) {
                                                                        cv.put("additional_text_required", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c19") == 0) {
                                                                        cv.put("snooze", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c20") == 0) {
                                                                        cv.put("reminder", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c21") == 0) {
                                                                        cv.put("assigment", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c22") == 0) {
                                                                        cv.put("unassigment", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c23") == 0) {
                                                                        cv.put("resource_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c24") == 0) {
                                                                        cv.put("single_mode", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c25") == 0) {
                                                                        cv.put("reference", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // This is an upsert keyed on activity_id (field c3).
                                                            // If no row was updated, a new one is inserted. When
                                                            // the same activity_id appears twice in a response,
                                                            // the later object overwrites the earlier one.
                                                            if (db.update("activity", cv, "activity_id = ?",
                                                                    new String[]{cv.getAsString("activity_id")}) == 0) {
                                                                db.insert("activity", null, cv);
                                                            }
                                                            // Progress is broadcast every 100 rows, at index 0,
                                                            // 100, 200 and so on. The first row therefore
                                                            // reports current = 0.
                                                            if(index% 100==0) {
                                                                jn.put("current", index);
                                                                if(with_progress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                                }
                                                            }//end if (index% 100==0)
                                                            index++;
                                                        } //end object in array
                                                    } //end while
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    // The final count is sent after the loop because the
                                                    // 100-step updates miss the tail. With 250 rows the
                                                    // broadcasts report 0, 100, 200 and then 250.
                                                    jn.put("current", index);
                                                    if(with_progress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                    }
                                                } // end if Activities
                                                if (section_name.equals("ActivityGroups")) {
                                                    // in this activity group object
                                                    db.beginTransactionNonExclusive();
                                                    // From here on, progress broadcasts carry the
                                                    // activity-group label instead of the activities
                                                    // text.
                                                    jn.put("message", "Grupe aktivnosti");
                                                    // Group rows are counted from zero, separately from
                                                    // the activity count.
                                                    index = 0;
                                                    while ((current != JsonToken.END_ARRAY)) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    fieldName = jp.getCurrentName();
                                                                    jp.nextToken();
                                                                    // Groups use their own mapping, so the same cN name
                                                                    // may land in a different column than in the
                                                                    // activities section. For example, c4 is group_id
                                                                    // for activities but activity_group_id here.
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("active", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("doe", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("activity_group_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                        cv.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                        cv.put("Name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                        cv.put("code", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            } //end while
                                                            // This is an upsert keyed on activity_group_id
                                                            // (field c4), with the same overwrite rule as for
                                                            // activities.
                                                            if (db.update("activity_group", cv, "activity_group_id = ?",
                                                                    new String[]{cv.getAsString("activity_group_id")}) == 0) {
                                                                db.insert("activity_group", null, cv);
                                                            }
                                                            // This uses the same 100-row progress cadence as the
                                                            // activities section.
                                                            if(index% 100==0) {
                                                                jn.put("current", index);
                                                                if(with_progress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                                }
                                                            }//end if (index% 100==0)
                                                            index++;
                                                        } //end object in array
                                                    } //end while

                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();

                                                    // This final broadcast carries the full number of
                                                    // group rows written.
                                                    jn.put("current", index);
                                                    if(with_progress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                    }
                                                }// end if ActivityGroups
                                            }// end if data

                                        } //end if field names
                                    } //end while for array object
                                } //end if zaglavlja array
                            } //end while array
                        } //end result

                    } //end field names

                }

            } // end start objecta
        } catch (Exception e) {
            // Any parse, network or database error ends the sync. It is logged and reported as
            // status_code 400 with the exception message.
            optimus.AddError(className + " " + methodName, e.getMessage(),e);
            jn.put("status_code", 400);
            jn.put("message",  e.getMessage());
            if(with_progress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
            }
        }
        // An exception skips the setTransactionSuccessful calls, so ending a still-open
        // transaction here rolls back the section being written when the error struck. Sections
        // committed earlier stay committed. On the normal path each section already ended its own
        // transaction, so this check is false.
        if(db.inTransaction()){
            db.endTransaction();
        }
    } //end load activities

}// end class definition
