/*
 * Reads distributor records from the local SQLite database through a read-only connection. Two
 * search methods return open cursors. They filter by a LIKE pattern on name or code, by the
 * current user's account, and optionally by user and client. One of them also joins product
 * associations and sorts by priority. Two lookup methods build a single Distributor from the first
 * matching row, by _id or by distributor_id, then attach its documents: first those named in the
 * row's JSON "documents" array, then those fetched by the distributor's id. Both database handles
 * are taken from optimus.dbHelper when the class is first initialised, so it must be ready before
 * any call.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.helpers.optimus;
import ba.optimus.models.Distributor;
import ba.optimus.models.Document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Distributors {

    /**
     * className and methodName form the label given to optimus.AddError; methodName is one static
     * field overwritten at the start of each lookup, so all callers share it.
     */
    private static String className = "DL_Distributers";
    private static String methodName = "";

    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly =  optimus.dbHelper.get_db_readonly();

    /**
     * Returns an open cursor that the caller must close. The search text is wrapped as "%text%",
     * so "ab" matches "cab" and an empty search matches every non-empty name. Users whose
     * AccessLevelID_MB is above 1 see only their own rows. A clientID of 0 or less drops the
     * client filter, and a null clientID throws when it is unboxed for the comparison.
     */
    public static Cursor GET(String search, Long clientID){
        String like = "%" + search + "%";
        String sql = "SELECT _id, distributor_id, name, code, description FROM distributor WHERE (name LIKE ? OR code LIKE ?) AND active = 1 " +
                " AND account_id = " + optimus.getUser_2().account_id +
                (optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "") + " AND name <> '' " +
                (clientID > 0 ? " AND client_id = " + clientID : "" ) +
                " ORDER BY name";

        // Only the two LIKE patterns are bound as parameters; the account, user and client values
        // are already part of the SQL text.
        Cursor cur_products = db_readonly.rawQuery(sql, new String[]{ like, like });
        // Calling getCount runs the query here, before the cursor is handed back.
        cur_products.getCount();

        return cur_products;
    }

    /**
     * Applies the same filters as the search above, but keeps only distributors linked to
     * productID. Results are ordered by association priority, highest first, then by name.
     */
    public static Cursor GET_By_Product(String search, Long productID, Long clientID){
        String like = "%" + search + "%";
        String sql = "SELECT _id, distributor.distributor_id, name, code, description " +
                " FROM distributor " +
                " INNER JOIN distribution_product_association ON distributor.distributor_id = distribution_product_association.distributor_id " +
                " WHERE (name LIKE ? OR code LIKE ?) AND active = 1 " +
                " AND account_id = " + optimus.getUser_2().account_id +
                (optimus.getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + optimus.getUser_2().id : "") + " AND name <> '' " +
                " AND distribution_product_association.product_id = " + productID +
                (clientID > 0 ? " AND client_id = " + clientID : "" ) +
                " ORDER BY distribution_product_association.priority DESC, name ASC";

        Cursor cur_products = db_readonly.rawQuery(sql, new String[]{ like, like });
        cur_products.getCount();

        return cur_products;
    }

    /**
     * Looks up by the local _id. It returns null when no row matches or when any step throws.
     */
    public static Distributor GET(long distributorID){
        methodName = "GET_BY_DistributorID";
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM distributor WHERE _id = " + distributorID, null);
            // The instance initializer of an anonymous Distributor subclass copies the columns
            // from the cursor. It runs only when moveToFirst found a row.
            Distributor item = cur.moveToFirst() ? new Distributor() {{

                cur.getLong(cur.getColumnIndex("_id"));
                DistributorID = cur.getLong(cur.getColumnIndex("distributor_id"));
                cur.getInt(cur.getColumnIndex("account_id"));
                ClientID = cur.getInt(cur.getColumnIndex("client_id"));
                Name = cur.getString(cur.getColumnIndex("name"));
                Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                Code = cur.getString(cur.getColumnIndex("code"));
                Description = cur.getString(cur.getColumnIndex("description"));

                // Unparseable JSON leaves data unset
                try{ data = new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("data"))); }
                catch(Exception ignored){ }


            }} : null;

            // All needed columns are already copied, so the cursor is closed before any document
            // queries run.
            cur.close();
            if(item == null){ return null; }

            // Each element of the "documents" array is read as text and looked up for the current
            // user and account; identifiers with no matching document are skipped.
            if(item.data != null && item.data.get("documents") != null){
                for(JsonNode identifier : item.data.get("documents")){

                    Document document = DL_Documents.GET(Long.valueOf(139L), identifier.asText(), Long.valueOf(optimus.getUser_2().id), Long.valueOf(optimus.getUser_2().account_id));
                    if(document != null){ item.documents.add(document); }
                }
            }

            // Documents fetched by DistributorID are appended after the identifier-based ones, so
            // the list keeps that order.
            for(Document document : DL_Documents.GET(Long.valueOf(39L), Long.valueOf(item.DistributorID))){

                item.documents.add(document);
            }

            return item;
        }
        catch (Exception e){
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Works the same as GET(long) but matches the distributor_id column; if several rows match,
     * only the first is used.
     */
    public static Distributor GET_BY_DistributorID(long distributorID){
        methodName = "GET_BY_DistributorID";
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM distributor WHERE distributor_id = " + distributorID, null);
            Distributor item = cur.moveToFirst() ? new Distributor() {{

                cur.getLong(cur.getColumnIndex("_id"));
                DistributorID = cur.getLong(cur.getColumnIndex("distributor_id"));
                cur.getInt(cur.getColumnIndex("account_id"));
                ClientID = cur.getInt(cur.getColumnIndex("client_id"));
                Name = cur.getString(cur.getColumnIndex("name"));
                Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                Code = cur.getString(cur.getColumnIndex("code"));
                Description = cur.getString(cur.getColumnIndex("description"));

                // Unparseable JSON leaves data unset
                try{ data = new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("data"))); }
                catch(Exception ignored){ }


            }} : null;

            cur.close();
            if(item == null){ return null; }

            if(item.data != null && item.data.get("documents") != null){
                for(JsonNode identifier : item.data.get("documents")){

                    Document document = DL_Documents.GET(Long.valueOf(139L), identifier.asText(), Long.valueOf(optimus.getUser_2().id), Long.valueOf(optimus.getUser_2().account_id));
                    if(document != null){ item.documents.add(document); }
                }
            }

            for(Document document : DL_Documents.GET(Long.valueOf(39L), Long.valueOf(item.DistributorID))){

                item.documents.add(document);
            }

            return item;
        }
        catch (Exception e){
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            return null;
        }
    }

}
