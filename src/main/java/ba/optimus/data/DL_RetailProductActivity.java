/*
 * Builds cursors over retail product activities and related form rows for the current user and,
 * when set, the current visit's delivery place. The date lookup first collects the attribute value
 * ids logged for the visited place. It then keeps the activities whose JSON data targets the user,
 * that place, the client's category and one of those values, and each target also matches when it
 * is empty or zero. The other lookups return one activity by id and a searchable list of form
 * rows. Every cursor is returned open for the caller to close.
 */
package ba.optimus.data;

import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.helpers.optimus;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DL_RetailProductActivity {

    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    public static Cursor GET(String date) {
        Cursor cursor =null;
        try {
            Long attr_type_id = 0L;
            ArrayList<Long> valuesIDs = new ArrayList<>();

            // Without a visit or delivery place, attr_type_id stays 0 and valuesIDs stays empty,
            // and all the visit-based conditions below are omitted.
            if(optimus.getVisit() != null && optimus.getVisit().delivery_place != null) {
                attr_type_id = optimus.getVisit().client.CategoryID;
                // Collects attribute_value_id values logged against the visited place for active
                // attributes with option_id 18, and these feed the IN list in the main query.
                Cursor cursor2 = db_readonly.rawQuery(" SELECT attribute_value_id "
                        + " FROM attribute "
                        + " JOIN attribute_value_log ON attribute.attribute_id = attribute_value_log.attribute_id "
                        + " WHERE attribute.account_id = " + optimus.getUser_2().account_id
                        + " AND attribute.option_id = 18 "
                        + " AND attribute.active "
                        + " AND attribute_value_log.item_id = " + optimus.getVisit().delivery_place.DeliveryPlaceID, null);
                while (cursor2.moveToNext()) {
                    valuesIDs.add(cursor2.getLong(0));
                }
                cursor2.close();
            }

            // An activity passes the user check when its data.users array contains the user id or
            // is empty.
            cursor = db_readonly.rawQuery(" SELECT * "
                    + " FROM retail_product_activity "
                    + " WHERE account_id = " + optimus.getUser_2().account_id
                    + " AND ( " + optimus.getUser_2().id + " IN (SELECT p.value FROM json_each(json_extract(data, '$.users')) p ) OR json_array_length(data, '$.users') = 0) "
                    + ((optimus.getVisit() != null && optimus.getVisit().delivery_place != null) ? (" AND ( " + optimus.getVisit().delivery_place.DeliveryPlaceID + " IN (SELECT p.value FROM json_each(json_extract(data, '$.delivery_places')) p ) OR json_array_length(data, '$.delivery_places') = 0) ") : "" )
                    + ((optimus.getVisit() != null && optimus.getVisit().delivery_place != null) ? (" AND (json_extract(data, '$.client_category_id') = " + attr_type_id + " OR json_extract(data, '$.client_category_id') = 0) ") : "" )
                    + ((optimus.getVisit() != null && optimus.getVisit().delivery_place != null) ? (" AND (json_extract(data, '$.attribute_value_id') in (" + TextUtils.join(",", valuesIDs) + ") OR json_extract(data, '$.attribute_value_id') = 0) ") : "" )
                    + " AND active", null);
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError("DL_Promotions GET", e.getMessage(), e);
        }
        return cursor;
    }



    public static Cursor GET(Long id) {
        Cursor cursor = null;
        try {
            // This lookup uses the writable connection, matches the id column rather than _id, and
            // skips getCount.
            cursor = db.rawQuery(" SELECT * "
                    + " FROM retail_product_activity "
                    + " WHERE id = " + id, null);
        } catch (Exception ex) {
            optimus.AddError("DL_RetailProductActivity GET",  ex.getMessage(), ex);
        }

        return cursor;
    }


    public static Cursor GET(String sortOrder, Long deliveryPlaceId) {
        Cursor cursor =null;
        try {
            String like = "%" + sortOrder + "%";
            // Reads form rows with option_id 91 for the current user, newest doe first.
            cursor = db_readonly.rawQuery(" SELECT  * "
                    + " FROM form "
                    + " WHERE account_id = " + optimus.getUser_2().account_id
                    + " AND active "
                    + " AND user_id = " + optimus.getUser_2().id
                    + " AND option_id = " + 91
                    + ((deliveryPlaceId > 0) ? (" AND  json_extract(form.data, '$.item_id') = " + deliveryPlaceId) : "" )
                    + ((sortOrder.length() > 2) ? (" AND (json_extract(form.data, '$.client_name') LIKE ? OR json_extract(form.data, '$.object_name') LIKE ? OR json_extract(form.data, '$.item_name') LIKE ?)") : " " )
                    + ((optimus.getVisit() != null && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID > 0) ?  (" AND json_extract(form.data, '$.object_id') = " + optimus.getVisit().delivery_place.DeliveryPlaceID) : "")
                    + " ORDER BY doe DESC ", (sortOrder.length() > 2) ? new String[]{like, like, like} : null);
            cursor.getCount();
        } catch (Exception e) {
            optimus.AddError("DL_RetailProductActivity GET" , e.getMessage(), e);
        }
        return cursor;
    }



}
