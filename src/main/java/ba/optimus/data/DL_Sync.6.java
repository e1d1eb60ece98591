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

/**
 * Downloads the product association tables from the server and replaces the current account's
 * local copies of them.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * The database handle is taken once when the class is initialized, so optimus.dbHelper must be
     * ready before DL_Sync is first used.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Streams the associations response. For each of Product_Related, Product_Similar and
     * Product_Replacement, it deletes the account's rows and inserts the received ones. When
     * SendBroadcast is true, progress and failures go out as SYNCHRONIZATION_PROGRESS_UPDATE
     * broadcasts.
     */
    public static void Load_Products_Associations(Boolean ForceSyncro, Boolean SendBroadcast){
        Integer status_code=0;
        String message="";
        String Entity="";

        // The same progress object is changed throughout, so each broadcast sends a deep copy that
        // later puts cannot alter.
        ObjectNode progress = JsonNodeFactory.instance.objectNode();

        try{
            progress.put("status_code",200);
            progress.put("message",optimus.getInstance().getString(2131821400));
            progress.put("total",0);
            progress.put("current",0);
            if(SendBroadcast==true){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);
            }
            if(SendBroadcast==true){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);
            }

            // methodName is a shared static used only in error labels. An error raised before this
            // line is logged with whatever value it held before.
            methodName="Load_Products_Associations";
            JSONObject postdata = new JSONObject();
            postdata.put("doe",0);

            if(ForceSyncro==true){
            }

            try{
                String url = optimus.URL + "products/GET_Products_Associations";
                JsonParser jParser = new CustomHttpClient().postParser(url,postdata.toString());

                // Only a top-level JSON object is processed. Any other response ends the method
                // with no further broadcast.
                JsonToken token = jParser.nextToken();
                if(token == JsonToken.START_OBJECT) {
                    while(token != JsonToken.END_OBJECT) {
                        token = jParser.nextToken();
                        if (token == JsonToken.FIELD_NAME) {
                            String fieldname = jParser.getCurrentName();
                            // Moves from the field name to its value so that the getValueAs calls
                            // read the value.
                            jParser.nextToken();
                            if(0 == fieldname.compareToIgnoreCase("status")) {
                                jParser.getValueAsString("");}
                            if(0 == fieldname.compareToIgnoreCase("message")) {
                                message = jParser.getValueAsString("");}
                            if(0 == fieldname.compareToIgnoreCase("status_code")) {
                                status_code = jParser.getValueAsInt(0);}
                            // status_code must arrive before result in the response. If it is
                            // missing or comes later, it is still 0 here, which is not 200, so the
                            // method returns without touching the database.
                            if(0 == fieldname.compareToIgnoreCase("result")) {

                                progress.put("status_code",status_code.toString());
                                progress.put("message","Currently synchronizing products");
                                if(status_code!=200){
                                    progress.put("message",message);
                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                    // No transaction has been opened at this point, so returning
                                    // early skips the final rollback check without leaving one
                                    // open.
                                    return;
                                }

                                Entity="";
                                Integer count=0;
                                // Each entry of result is expected to carry name before data,
                                // because the data branch checks Entity as set by the most recent
                                // name.
                                while(token != JsonToken.END_ARRAY) {
                                    token = jParser.nextToken();
                                    if (token == JsonToken.START_OBJECT) {
                                        while(token != JsonToken.END_OBJECT) {
                                            token = jParser.nextToken();
                                            if (token == JsonToken.FIELD_NAME) {
                                                fieldname = jParser.getCurrentName();
                                                jParser.nextToken();
                                                if(0 == fieldname.compareToIgnoreCase("count")) {
                                                    // total comes from the server's count and is
                                                    // replaced by each entry, while current restarts
                                                    // from 0 for each entity.
                                                    progress.put("total",jParser.getValueAsLong(0));}
                                                if(0 == fieldname.compareToIgnoreCase("name")) {
                                                    Entity = jParser.getValueAsString("");}
                                                if(0 == fieldname.compareToIgnoreCase("data")) {
                                                    if(Entity.equals("Product_Related")){
                                                        // The delete shares its transaction with the first
                                                        // inserted row, so it becomes visible only when that
                                                        // first batch commits. After that, an error leaves
                                                        // the earlier batches committed and rolls back only
                                                        // the open batch.
                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM product_related WHERE account_id=?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                        progress.put("message",optimus.getInstance().getString(2131821417));
                                                        count=0;
                                                        ContentValues vals;
                                                        while(token != JsonToken.END_ARRAY) {
                                                            token = jParser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                vals = new ContentValues();
                                                                // Every row is tagged with the current user's
                                                                // account, matching the delete above, so each
                                                                // account replaces only its own rows.
                                                                vals.put("account_id", optimus.getUser_2().account_id);
                                                                while(token != JsonToken.END_OBJECT) {
                                                                    token = jParser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        fieldname = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        // Fields are matched case-insensitively. An absent
                                                                        // field leaves its column out of the insert, and a
                                                                        // value that cannot be read as a number is stored as
                                                                        // 0.
                                                                        if(0 == fieldname.compareToIgnoreCase("c0")){
                                                                            vals.put("product_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c1")){
                                                                            vals.put("product_related_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c2")){
                                                                            vals.put("data",jParser.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("product_related", null, vals);
                                                                // Commit in batches of 250 rows and report progress
                                                                if (count % 250 == 0) {
                                                                    // count is checked before it is incremented, so the
                                                                    // first commit happens right after the first row and
                                                                    // later ones after rows 251, 501 and so on. With 600
                                                                    // rows the current values sent are 0, 250, 500 and
                                                                    // finally 600, and the last commit holds 99 rows.
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    progress.put("current",count);
                                                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                                }
                                                                count++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // After the array ends, current equals the number of
                                                        // rows read for this entity. With an empty array it
                                                        // is 0, and the delete is still committed.
                                                        progress.put("current",count);
                                                        if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                    }
                                                    // Same pattern as Product_Related, with
                                                    // product_similar_id as the second column.
                                                    if(Entity.equals("Product_Similar")){
                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM product_similar WHERE account_id=?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                        progress.put("message",optimus.getInstance().getString(2131821419));
                                                        count=0;
                                                        ContentValues vals;
                                                        while(token != JsonToken.END_ARRAY) {
                                                            token = jParser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                vals = new ContentValues();
                                                                vals.put("account_id", optimus.getUser_2().account_id);
                                                                while(token != JsonToken.END_OBJECT) {
                                                                    token = jParser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        fieldname = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        if(0 == fieldname.compareToIgnoreCase("c0")){
                                                                            vals.put("product_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c1")){
                                                                            vals.put("product_similar_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c2")){
                                                                            vals.put("data",jParser.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("product_similar", null, vals);
                                                                if (count % 250 == 0) {
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    progress.put("current",count);
                                                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                                }
                                                                count++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        progress.put("current",count);
                                                        if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                    }
                                                    // Same pattern again, with product_replacement_id as
                                                    // the second column.
                                                    if(Entity.equals("Product_Replacement")){
                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM product_replacement WHERE account_id=?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                        progress.put("message",optimus.getInstance().getString(2131821418));
                                                        ContentValues vals;
                                                        count=0;
                                                        while(token != JsonToken.END_ARRAY) {
                                                            token = jParser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                vals = new ContentValues();
                                                                vals.put("account_id", optimus.getUser_2().account_id);
                                                                while(token != JsonToken.END_OBJECT) {
                                                                    token = jParser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        fieldname = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        if(0 == fieldname.compareToIgnoreCase("c0")){
                                                                            vals.put("product_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c1")){
                                                                            vals.put("product_replacement_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c2")){
                                                                            vals.put("data",jParser.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("product_replacement", null, vals);
                                                                if (count % 250 == 0) {
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    progress.put("current",count);
                                                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                                }
                                                                count++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        progress.put("current",count);
                                                        if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                // Failures are reported to listeners as status_code 400 with the exception message
                // rather than rethrown.
                optimus.AddError(className + " " + methodName,e.getMessage(),e);
                progress.put("status_code",400);
                progress.put("message",e.getMessage());
                if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
            }
        }catch(Exception e){
            optimus.AddError(className + " " + methodName,e.getMessage(),e);
            progress.put("status_code",400);
            progress.put("message",e.getMessage());
            if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
        }
        // Roll back whatever batch was left open by an error
        if(db.inTransaction()){db.endTransaction();}
    }
}
