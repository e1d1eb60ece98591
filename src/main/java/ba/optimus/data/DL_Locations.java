/*
 * Saves a Location model into the local location table. It updates the row whose _id matches and
 * inserts a new row when none does. Account and user ids are taken from the signed-in user, not
 * from the model.
 */
package ba.optimus.data;

import android.content.ContentValues;

import ba.optimus.helpers.optimus;
import ba.optimus.models.Location;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Locations {

    // Define shared objects
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Locations";
    private static String methodName = "Locations";

    /**
     * Returns 1 on success and -1 when any step throws; for example, a null location.data fails at
     * toString and returns -1 without touching the table.
     */
    public static int AddOrUpdate(Location location) {
        methodName = "AddOrUpdate";
        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("location_id", location.LocationID);
            contentValues.put("account_id", optimus.getUser_2().account_id);
            contentValues.put("user_id", optimus.getUser_2().id);
            contentValues.put("name", location.Name);
            contentValues.put("description", location.Description);
            contentValues.put("code", location.Code);
            contentValues.put("data", location.data.toString());
            contentValues.put("latitude", location.Latitude);
            contentValues.put("longitude", location.Longitude);
            contentValues.put("active", location.Active);
            contentValues.put("doe", location.DOE);

            // update returns the number of matched rows, and 0 leads to the insert. The values
            // hold no _id, so an inserted row gets its _id from the database rather than from
            // location._id.
            int rows = db.update(
                    "location",
                    contentValues,
                    "_id = ?",
                    new String[] { Long.toString(location._id) });
            if(rows == 0)
                db.insert("location", null, contentValues);

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName , ex.getMessage(), ex);
            return -1; // An error has occurred
        }

        return 1; // OK
    }
}
