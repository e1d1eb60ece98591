/*
 * Reads process rows from the local SQLite store through the shared read-only connection. The id
 * lookup copies one row onto a Process, parses its data column as JSON, then appends the documents
 * that DL_Documents.GET returns for the row's process_id. The filter lookup returns a raw cursor
 * over the current user's active processes, which the caller iterates and closes. Both static
 * connections are taken from optimus.dbHelper when the class loads, and errors go to
 * optimus.AddError instead of being thrown.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Process {
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Both methods join these two values into the label for their error reports.
     */
    private static String className="Forms";
    private static String methodName="Forms";


    public static Process GET(Long id) {
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM process WHERE _id = " + id, null);
            Process obj = null;
            if (cur.moveToFirst()) {
                    // The anonymous subclass's initializer runs with the cursor in scope, but only
                    // process_id, name, description and data end up stored on the object.
                    obj = new Process() {{
                        // these columns are read but not kept on the model
                        cur.getLong(cur.getColumnIndex("_id"));
                        process_id = cur.getLong(cur.getColumnIndex("process_id"));
                        cur.getLong(cur.getColumnIndex("account_id"));
                        name = cur.getString(cur.getColumnIndex("name"));
                        cur.getString(cur.getColumnIndex("code"));
                        description = cur.getString(cur.getColumnIndex("description"));
                        cur.getInt(cur.getColumnIndex("active"));
                        cur.getInt(cur.getColumnIndex("sync"));
                        cur.getLong(cur.getColumnIndex("doe"));
                        // If the JSON cannot be parsed, or parses to something other than an
                        // object, data keeps its default and the lookup still succeeds.
                        try {
                            data = (ObjectNode) (new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("data"))));
                        } catch(Exception ex){

                        }

                    }};
            }
            // The cursor is closed once the row is copied, before the document query runs.
            cur.close();
            // An unknown id returns null without querying documents.
            if (obj == null) {
                return null;
            }

            // Documents are matched on process_id, not on _id.
            for (Document d : DL_Documents.GET(146L, obj.process_id)) {
                obj.documents.add(d);
            }


            return obj;
        }
        catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex  );
            return null;
        }

    }


    /**
     * The cursor covers active processes of the user's account, with name sorted descending, and
     * the caller must close it.
     */
    public static Cursor GET(String filter) {
        Cursor cursor =null;
        try {
            cursor = db_readonly.rawQuery(" SELECT * "
                    + " FROM process "

                    + " WHERE account_id = " + optimus.getUser_2().account_id

                    + " AND active "

                    + " AND user_id = " + optimus.getUser_2().id

                    + " ORDER BY name DESC ", null);
            // getCount runs the query now, so an SQL error is caught and logged here rather than
            // at the caller's first read.
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

}
