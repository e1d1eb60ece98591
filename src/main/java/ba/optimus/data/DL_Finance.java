/*
 * Looks up the credit limit rows for one client and one product category in the signed-in user's
 * account. It returns them as a JSON array built from the cursor; any error is logged and gives
 * null.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Finance {

    // Define shared objects
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Finance";
    private static String methodName = "Finance";

    /**
     * Filters credit_limit on the user's account, on the client as item_id and on the category as
     * for_item_id, with fixed option_id and for_option_id values. The result may hold several rows
     * or none.
     */
    public static JsonNode GET_Client_Credit_Limit_For_Product_Category(Long client_id, Long product_category_id){
        methodName = "GET_Client_Credit_Limit_For_Product_Category";
        JsonNode json = null;

        try {
            String sql = "SELECT * " +
                    " FROM credit_limit " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND option_id = 38 " +
                    " AND item_id = " + client_id +
                    " AND for_option_id = 5 " +
                    " AND for_item_id = " + product_category_id ;

            Cursor cur = db_readonly.rawQuery(sql, null);
            // The rows are copied into the array node before the cursor is closed, because a
            // closed cursor can no longer be read.
            json = Common.cur2ArrayNode(cur);
            cur.close();

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName , ex.getMessage(), ex);
        }
        return json;
    }
}
