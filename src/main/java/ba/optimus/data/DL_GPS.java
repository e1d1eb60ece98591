/*
 * Uploads the oldest unsynced GPS fix of the current user to the server, one row per call. The row
 * is read as JSON, tagged with the device IMEI and wrapped in a post body with DOE 0. Once the
 * server answers with a status code the row is deleted locally; 400 and 206 answers are also
 * logged as errors.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

public class DL_GPS {

    private static String className = "DL_GPS";
    private static String methodName = "";

    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Always returns 0. Each call sends at most one row, taking the oldest by time, so a caller
     * that wants to empty the table must call it repeatedly.
     */
    public static int Sync()  {

        methodName="Sync";
        try {

            String sql = "SELECT * FROM gps WHERE sync = 0 AND account_id = " + optimus.getUser_2().account_id + " AND user_id = " + optimus.getUser_2().id + " ORDER BY time ASC LIMIT 1";

            Cursor cur = db_readonly.rawQuery(sql, null);
            try {

            // With no pending row, no request is made and nothing changes.
            if(cur.getCount() > 0) {

                JSONObject PostData = new JSONObject();

                JSONObject item = Common.cur2JsonObject(cur);

                item.put("IMEI", optimus.IMEI);

                PostData.put("DOE", 0);
                PostData.put("item", item);

                CustomHttpClient httpClient = new CustomHttpClient();
                String response_str = httpClient.post( optimus.URL + "gps/POST_User_Location", PostData.toString());

                JSONObject response = new JSONObject(response_str);

                // If status_code is absent or null, the row keeps sync = 0 and is picked up again
                // by the next call.
                if (!response.isNull("status_code")) {

                    int status_code = response.getInt("status_code");

                    if (status_code == 400) {
                        String status_code_message = response.getString("message");
                        Exception e = new Exception(status_code_message);
                        optimus.AddError("Sync gps", PostData.toString(), e);
                    }
                    else if (status_code == 206) {
                        Exception e = new Exception("Empty");
                        optimus.AddError("Sync gps", PostData.toString(), e);
                    }

                    // Whatever the status code, a response exists, hence we delete the entry from phone
                    db.delete("gps", "_id=?", new String[]{item.getString("_id")});
                }
            }

            } finally {
            // The finally block closes the cursor even when the post or the response parsing
            // throws. Those errors reach the outer catch, and the row stays for a later retry.
            if(!cur.isClosed()) {
                cur.close();
            }
            }

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, "", ex);
        }

        return 0;
    }

}
