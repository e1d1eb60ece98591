/*
 * Reads order templates from the local order_template table. GET(Long) loads one row by local _id
 * into an OrderTemplate whose data field holds the parsed JSON. GET(String) returns every active
 * template of the current account whose date window contains the current time, as JSON objects
 * sorted by name.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderTemplate;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Order_Templates {

    // Define shared objects
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Forms";
    private static String methodName = "Forms";

    /**
     * Returns null when no row has the given _id or when the query fails. If only the data JSON
     * fails to parse, that error is logged and the template is still returned.
     */
    public static OrderTemplate GET(Long OrderTemplateID) {
        OrderTemplate template = null;

        try {

            Cursor cur = db_readonly.rawQuery("SELECT * FROM order_template WHERE _id = " + OrderTemplateID, null);

            if (cur.moveToFirst()) {

                // The anonymous subclass's initializer block runs during construction, so the
                // cursor must still be on the row here; it is closed only after the object is
                // built.
                template = new OrderTemplate() {
                    {
                        cur.getLong(cur.getColumnIndex("_id"));
                        cur.getLong(cur.getColumnIndex("id"));
                        cur.getLong(cur.getColumnIndex("account_id"));
                        cur.getInt(cur.getColumnIndex("active"));
                        cur.getLong(cur.getColumnIndex("doe"));
                        try {
                            data = (ObjectNode)new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("data")));
                        } catch (Exception ex) {
                            optimus.AddError(className + " " + methodName , ex.getMessage(), ex);
                        }
                    }
                 };
            }
            cur.close();

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName , ex.getMessage(), ex);
            return null;
        }
        return template;
    }


    /**
     * Each row's data JSON is parsed and kept only inside its date window. The row's _id and id
     * are copied into the object before it is added.
     */
    public static ArrayNode GET(String remove_unit) {
        ArrayNode templates = JsonNodeFactory.instance.arrayNode();
        try {
          String  sqlrawQuery= "SELECT * FROM order_template " +
                  " WHERE account_id = " + optimus.getUser_2().account_id +
                  " AND active = 1 " ;

            Cursor cur = db_readonly.rawQuery(sqlrawQuery, null);
            ObjectNode template;
            ObjectMapper mapper = new ObjectMapper();
            // With this feature, readTree throws on a repeated key in data. That row is logged and
            // skipped by the inner catch while the loop continues.
            mapper.enable(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY);

            while (cur.moveToNext()) {


                try {
                    template = (ObjectNode) mapper.readTree(cur.getString(cur.getColumnIndex("data")));


                    // The bounds are epoch milliseconds and both ends count. With start_date 1000
                    // and end_date 5000, a current time of 3000 includes the template and 6000
                    // excludes it. A template lacking either field throws here and is skipped.
                    if ( template.get("start_date").asLong()<= System.currentTimeMillis() && template.get("end_date").asLong()  >= System.currentTimeMillis()) {
                        template.put("_id", cur.getLong(cur.getColumnIndex("_id")));
                        template.put("id", cur.getLong(cur.getColumnIndex("id")));
                        templates.add(template);

                    }
                } catch (Exception ex) {
                    optimus.AddError("GET JsonProcessingException" , ex.getMessage(), ex);
                }

            }
            cur.close();
            templates = Common.sort_array(templates, "name");

        } catch (Exception ex) {
            optimus.AddError("GET" , ex.getMessage(), ex);
        }
        // If the query or sort fails, whatever was collected so far is returned, possibly unsorted
        // or empty.
        return templates;
    }

}
