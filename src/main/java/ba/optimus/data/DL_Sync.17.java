package ba.optimus.data;
import android.content.ContentValues;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import org.json.JSONObject;

public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    public static void Load_Directions(Boolean OutputAsJSON, Boolean SendBroadCast) {

        Integer i = 0;
        JsonParser par = null;
        JsonToken token = null;
        String FieldName = "";

        Integer StatusCode = 0;
        long Total = 0;

        String RecordName = "";
        String message = "";

        final ObjectNode out = JsonNodeFactory.instance.objectNode();

        try {
            out.put("status_code", 200);
            out.put("message", optimus.getInstance().getString(2131820809));
            out.put("total", 0);
            out.put("current", 0);
            // Each broadcast gets a deepCopy so that later changes to out do not alter a payload
            // already sent.
            if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);

            methodName = "Load_Directions";

            JSONObject jObj =new JSONObject();

            CustomHttpClient c = new CustomHttpClient();
            par = c.postParser (optimus.URL + "additional/GET_Directions",  jObj.toString());

            token = par.nextToken();


            // A response that is not a JSON object ends the sync without any failure broadcast.
            if (token != JsonToken.START_OBJECT) {
                return;
            }

            // Streams the response; the directions of the current user are replaced in one transaction
            while (token != JsonToken.END_OBJECT) {
                token = par.nextToken();
                if (token != JsonToken.FIELD_NAME)
                    continue;
                FieldName = par.getCurrentName(); par.nextToken();

                if (FieldName.compareToIgnoreCase("status") == 0) {
                    par.getValueAsString("");
                }

                if (FieldName.compareToIgnoreCase("message") == 0) { message = par.getValueAsString(""); }

                if (FieldName.compareToIgnoreCase("status_code") == 0) {
                    StatusCode = par.getValueAsInt(0);
                }

                // The status_code is checked when "result" is reached, so it must appear before
                // "result" in the response; if it doesn't, StatusCode is still 0 and the sync
                // stops as a failure.
                if (FieldName.compareToIgnoreCase("result") == 0) {
                    out.put("status_code", Integer.toString(StatusCode));

                    if (StatusCode != 200) {
                        out.put("message", message);

                        if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);
                        return;
                    }

                    while (token != JsonToken.END_ARRAY) {
                        token = par.nextToken();
                        if (token != JsonToken.START_OBJECT) continue;

                        while (token != JsonToken.END_OBJECT) {
                            token = par.nextToken();
                            if (token != JsonToken.FIELD_NAME) continue;

                            FieldName = par.getCurrentName(); par.nextToken();

                            if (FieldName.compareToIgnoreCase("count") == 0) {
                                Total = par.getValueAsLong(0);
                                out.put("total", Total);
                            }

                            if (FieldName.compareToIgnoreCase("name") == 0) {
                                RecordName = par.getValueAsString("");
                            }

                            // Rows are imported only if "name" equals "Directions" and comes
                            // before "data" in the same object; otherwise the "data" array is
                            // skipped.
                            if (FieldName.compareToIgnoreCase("data") == 0 && RecordName.equals("Directions")) {
                                db.beginTransactionNonExclusive();

                                // This delete runs inside the transaction, so rows are removed
                                // only for the current user and only once the new data has
                                // arrived.
                                db.delete("direction","user_id = ?",new String[]{Long.toString(optimus.getUser_2().id)});

                                out.put("message", optimus.getInstance().getString(2131820809));

                                while (token != JsonToken.END_ARRAY) {
                                    token = par.nextToken();
                                    if (token != JsonToken.START_OBJECT) continue;

                                    // account_id and user_id come from the current user, not from
                                    // the response.
                                    ContentValues dirToAdd = new ContentValues();
                                    dirToAdd.put("account_id",optimus.getUser_2().account_id);
                                    dirToAdd.put("user_id",optimus.getUser_2().id);

                                    while (token != JsonToken.END_OBJECT) {
                                        token = par.nextToken();

                                        if (token != JsonToken.FIELD_NAME) continue;
                                        FieldName = par.getCurrentName(); par.nextToken();


                                        if (FieldName.compareToIgnoreCase("Direction_ID") == 0)    {dirToAdd.put("direction_id",par.getValueAsLong(0));}

                                        if (FieldName.compareToIgnoreCase("Direction_Code") == 0)    { dirToAdd.put("code", par.getValueAsString("")); }
                                        if (FieldName.compareToIgnoreCase("Direction_Name") == 0)   { dirToAdd.put("name", par.getValueAsString(""));}
                                        // A null "data" value is stored as "{}".
                                        if (FieldName.compareToIgnoreCase("data") == 0)   { dirToAdd.put("data", par.getValueAsString("{}"));}
                                    }
                                    db.insert("direction", null, dirToAdd);

                                    // Progress is broadcast at rows 0, 100, 200 and so on; the
                                    // exact final count follows after the commit.
                                    if (i%100 == 0) {
                                        out.put("current", i);
                                        if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);
                                    }
                                    i++;
                                }

                                db.setTransactionSuccessful();
                                db.endTransaction();
                                out.put("current", i);
                                if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);

                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is reported as status 400 with the exception message.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            out.put("status_code", 400);
            out.put("message", ex.getMessage());
            if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);
        }
        // Reached with a transaction still open only when an exception interrupted the import
        // before setTransactionSuccessful, so ending it here rolls back the delete and all partial
        // inserts and leaves the user's previous directions intact.
        if (db.inTransaction()) db.endTransaction();
    }

}
