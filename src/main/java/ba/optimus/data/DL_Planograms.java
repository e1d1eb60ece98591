/*
 * Finds the first active planogram in the current account for a given association, placement
 * category, placement type and competition filter. It returns a cursor with the planogram id and
 * the documents array, which SQLite JSON functions extract from the data column.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.helpers.optimus;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Planograms {

    // Define shared objects
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * association_id must be one of the values in data's associations array, and
     * associations_option_id must equal data's field of that name. A competition_id above 0
     * requires that exact competition_id in data. Zero or less matches planograms with no
     * competition_id or with 0. Returns null if the query throws, and the caller closes the
     * cursor.
     */
    public static Cursor GET(long association_id , long associations_option_id, long competition_id, long placement_category_id, long placement_type_id) {
        Cursor cursor = null;
        try {

            String query = "SELECT id, json_extract(data, '$.documents') AS documents " +
                    " FROM planogram" +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND " + association_id +
                    " IN (SELECT p.value FROM json_each(json_extract(data, '$.associations')) p ) " +
                    " AND json_extract(data, '$.associations_option_id') = " + associations_option_id +
                    " AND placement_category_id = " + placement_category_id +
                    " AND placement_type_id = " + placement_type_id +
                    (competition_id > 0 ? " AND data LIKE '%competition_id%' AND json_extract(data, '$.competition_id') = " + competition_id : " AND (data NOT LIKE '%competition_id%' OR json_extract(data, '$.competition_id') = 0)") +
                    " AND active LIMIT 1";

            cursor = db.query(query);
        }catch (Exception ex){

        }
        return cursor;
    }
}
