package ba.optimus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ba.optimus.helpers.optimus;
import ba.optimus.models.Location;

import io.requery.android.database.sqlite.SQLiteDatabase;

/**
 * The app's database as the Application opens it: built from the schema asset at version 70,
 * shared by the DL_* classes, with SQLite's JSON functions that the queries use.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void assetDatabaseIsSharedByTheDataClasses() {
        SQLiteDatabase db = optimus.dbHelper.getDB();

        Cursor version = db.rawQuery("PRAGMA user_version", null);
        assertTrue(version.moveToFirst());
        assertEquals(70, version.getInt(0));
        version.close();

        // the signed-in user the DL_* classes stamp their rows with
        db.execSQL("INSERT INTO login (user_id, account_id, firstname, lastname, account_name, access_level_id, email_address, password, url, language, user_settings, account_settings, sign_out_date)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{7, 3, "Ana", "Horvat", "Demo", 1, "ana@example.com", "x", "", "bs", "{\"JOINED_CODE\":\"J1\"}", "{}", 0});

        Location location = new Location();
        location.LocationID = 55;
        location.Name = "Central depot";
        location.Code = "CD";
        assertEquals(1, DL_Locations.AddOrUpdate(location));

        // location_id is the id given in the Location object, while _id is the local row id;
        // GET_LOCATION_BY_id looks up by _id, so that id is read first.
        Cursor row = db.rawQuery("SELECT _id FROM location WHERE location_id = ?", new String[]{"55"});
        assertTrue(row.moveToFirst());
        long id = row.getLong(0);
        row.close();

        Location read = DL_Clients.GET_LOCATION_BY_id(id);
        assertEquals(55, read.LocationID);
        assertEquals("Central depot", read.Name);
        assertEquals("CD", read.Code);

        // The JSON function is checked on the read-only handle; the user_settings inserted above
        // is the object with JOINED_CODE "J1", so the query must yield "J1".
        Cursor json = optimus.dbHelper.get_db_readonly().rawQuery(
                "SELECT json_extract(user_settings, '$.JOINED_CODE') FROM login WHERE user_id = 7", null);
        assertTrue(json.moveToFirst());
        assertEquals("J1", json.getString(0));
        json.close();
    }
}
