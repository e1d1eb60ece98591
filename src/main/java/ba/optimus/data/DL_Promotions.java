/*
 * Queries promotion rows from the read-only connection. The list lookup returns a cursor of active
 * promotions in the user's account whose name contains a search text and whose date window
 * includes the current time, optionally limited to those that list a given delivery place. The id
 * lookup turns one row into JSON through Common.cur2JsonNode.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Promotions {
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * sortOrder is the search text wrapped in % for LIKE. deliveryPlaceId is unboxed for the
     * check, and a value of 0 or less adds no place filter.
     */
    public static Cursor GET(String sortOrder, Long deliveryPlaceId ) {
        Cursor cursor =null;
        try {
            // A start_date or end_date of 0 leaves that side of the window open, and other values
            // are compared against the current epoch milliseconds.
            cursor = db_readonly.rawQuery("SELECT promotion.* "
                    + " FROM promotion "
                    + " WHERE account_id = " + optimus.getUser_2().account_id
                    + " AND active = 1 "
                    + " AND name Like ?"
                    + " AND (start_date = 0 OR start_date <= " + System.currentTimeMillis() + ")"
                    + " AND (end_date = 0 OR end_date >= " + System.currentTimeMillis() + ")"

                    + (deliveryPlaceId > 0 ? (" AND " + deliveryPlaceId + " IN (SELECT json_extract(p.value, '$') FROM json_each(json_extract(data, '$.delivery_places')) p ) ") : "" )

                    + " ORDER BY name ASC", new String[]{"%" + sortOrder + "%"});
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError("DL_Promotions GET", e.getMessage(), e);
        }
        return cursor;
    }

    public static JsonNode GET(Long id) {
        // This empty object is what comes back when the query fails.
        JsonNode obj = JsonNodeFactory.instance.objectNode();
        try {
            Cursor cur = db_readonly.rawQuery("SELECT promotion.* FROM promotion WHERE _id = ?", new String[]{Long.toString(id)});
            obj = Common.cur2JsonNode(cur);
        }
        catch (Exception ex) {
            optimus.AddError("DL_Promotions GET", ex.getMessage(), ex);
        }

        return obj;

    }
}
