package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;
import org.json.JSONObject;

/**
 * Pulls the product catalogue (products, categories, brands and product types) for the current
 * account from the server and writes it to the local database. Progress goes out as
 * SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    /**
     * Shared by every call and set inside Load_Products, so error log entries carry whichever
     * method name was set last.
     */
    private static String methodName = "";
    /**
     * Both handles are taken once, when the class loads. Writes go through db. The MAX(doe)
     * lookups go through db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    // Fetches products, categories, brands and product types from the server and writes them to the local database.
    public static void Load_Products(final Boolean bFullSync, final Boolean broadcastProgressChanges) {
        // Stays 0 if the response has no status_code field. The result branch then treats the
        // response as a failure.
        int statusCode = 0;
        String result_message = "";
        // This one object is mutated throughout the run. Every broadcast sends a deepCopy, so a
        // receiver gets a snapshot that later puts cannot change.
        ObjectNode jsonSyncState = JsonNodeFactory.instance.objectNode();

        try {

            // Initial state is announced before any network work, with total and current at 0.
            jsonSyncState.put("status_code", 200);
            jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_products));
            jsonSyncState.put("total", 0);
            jsonSyncState.put("current", 0);
            if (broadcastProgressChanges)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);

            // Set before the request so that both catch blocks log under this method's name.
            methodName = "Load_Products";
            JSONObject jsonGetProducts = new JSONObject();
            // Each doe value is a lower bound sent to the server, one per dataset. A full sync
            // leaves all four at 0.
            jsonGetProducts.put("doe", 0);
            jsonGetProducts.put("doe_category", 0);
            jsonGetProducts.put("doe_brand", 0);
            jsonGetProducts.put("doe_type", 0);
            // An incremental sync asks only for rows past the newest doe already stored for this
            // account. The value is MAX(doe) + 1000; for example, a stored maximum of 5000 is sent
            // as 6000.
            if (!bFullSync) {
                // Retrieve max doe value from the database
                Cursor cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                // An aggregate query always returns exactly one row, so this branch is taken even
                // when the account has no rows and MAX yields NULL.
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
                // Retrieve max doe value for the categories from the database
                cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product_category WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe_category", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
                // Retrieve max doe value for the brands from the database
                cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product_brand WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe_brand", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
                // Retrieve max doe value for the types from the database
                cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product_type WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe_type", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
            }
            try {
                // The response is read as a token stream rather than a whole tree. Every loop
                // below has to advance the parser itself and stop on the matching end token.
                JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "products/GET_Products", jsonGetProducts.toString());

                // go through the json document
                JsonToken token = parser.nextToken();
                JsonToken field_name;
                // Nothing is read, broadcast or written unless the top-level value is a JSON
                // object.
                if (token == JsonToken.START_OBJECT) {
                    String fieldName;
                    // The nested loops share this token variable. When one of them finishes, this
                    // condition sees the last token that loop consumed.
                    while (token != JsonToken.END_OBJECT) {
                        token = parser.nextToken();
                        field_name = JsonToken.FIELD_NAME;
                        if (token == field_name) {
                            fieldName = parser.getCurrentName();
                            // Get the value of the token
                            token = parser.nextToken();
                            // Compare the value with the expected field names
                            if (fieldName.compareToIgnoreCase("status") == 0) {
                                // The status value is read and discarded; only status_code decides
                                // success.
                                parser.getValueAsString("");
                            }
                            if (fieldName.compareToIgnoreCase("message") == 0) {
                                result_message = parser.getValueAsString("");
                            }
                            if (fieldName.compareToIgnoreCase("status_code") == 0) {
                                statusCode = parser.getValueAsInt(0);
                            }
                            if (fieldName.compareToIgnoreCase("result") == 0) {
                                // Written here as a string, while every other put of status_code
                                // in this method writes an integer (200 or 400). Receivers see
                                // both forms.
                                jsonSyncState.put("status_code", Integer.toString(statusCode));
                                // Placeholder text. Each dataset branch below replaces it with its
                                // own localized label.
                                jsonSyncState.put("message", "Currently synchronizing products");
                                // A result that arrives before status_code, or with any code other
                                // than 200, goes to the else branch and ends the sync without
                                // touching the database.
                                if (statusCode == 200) {
                                    // name of the dataset being read
                                    String datasetName = "";
                                    // Go to start of next dataset
                                    while (token != JsonToken.END_ARRAY) {
                                        token = parser.nextToken();
                                        if (token == JsonToken.START_OBJECT) {
                                            // Records
                                            Integer nRecords = 0;

                                            while (token != JsonToken.END_OBJECT) {
                                                token = parser.nextToken();
                                                if (token == JsonToken.FIELD_NAME) {
                                                    fieldName = parser.getCurrentName();
                                                    token = parser.nextToken();
                                                    if (fieldName.compareToIgnoreCase("count") == 0) {
                                                        // count becomes the progress total for the dataset
                                                        // currently being read.
                                                        jsonSyncState.put("total", parser.getValueAsLong(0L));
                                                    }
                                                    if (fieldName.compareToIgnoreCase("name") == 0) {
                                                        datasetName = parser.getValueAsString("");
                                                    }
                                                    // Each recognised dataset is written in its own
                                                    // transaction. A failure while reading one dataset
                                                    // rolls back only that dataset; those committed
                                                    // earlier stay.
                                                    if (fieldName.compareToIgnoreCase("data") == 0) {
                                                        if (datasetName.equals("Products")) {
                                                            // Non-exclusive, so readers on other connections
                                                            // (such as db_readonly) are not blocked while the
                                                            // import runs.
                                                            db.beginTransactionNonExclusive();
                                                            jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_products));
                                                            nRecords = 0;
                                                            // Records
                                                            while (token != JsonToken.END_ARRAY) {
                                                                token = parser.nextToken();
                                                                // Start of the object - record
                                                                if (token == JsonToken.START_OBJECT) {
                                                                    // A fresh ContentValues for every record, so a field
                                                                    // missing from one record never carries over a value
                                                                    // from the previous one.
                                                                    ContentValues values = new ContentValues();
                                                                    // Get all fields for the record
                                                                    values.put("account_id", optimus.getUser_2().account_id);
                                                                    while (token != JsonToken.END_OBJECT) {
                                                                        token = parser.nextToken();

                                                                        // go through the object tree until finding the field name
                                                                        if (token == JsonToken.FIELD_NAME) {
                                                                            // Field keys are matched case-insensitively. Keys
                                                                            // not listed are read past and ignored.
                                                                            fieldName = parser.getCurrentName();
                                                                            // Get the value of the token
                                                                            token = parser.nextToken();

                                                                            // Compare the value with the expected field names
                                                                            if (fieldName.compareToIgnoreCase("c11") == 0) {
                                                                                values.put("uom_id", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                values.put("product_id", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                values.put("code", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                values.put("barcode", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                values.put("name", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                values.put("description", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                values.put("content", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c10") == 0) {
                                                                                values.put("priority", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                values.put("active", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                values.put("doe", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c13") == 0) {
                                                                                values.put("discount_percentage", parser.getValueAsDouble(0.0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c14") == 0) {
                                                                                values.put("payment_delay", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c15") == 0) {
                                                                                values.put("delivery_delay", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c12") == 0) {
                                                                                values.put("type_id", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c16") == 0) {
                                                                                values.put("min_amount", parser.getValueAsDouble(0.0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c17") == 0) {
                                                                                values.put("data", parser.getValueAsString(""));
                                                                            }
                                                                        }
                                                                    }
                                                                    // Upsert keyed on product_id alone: the row is
                                                                    // updated if it exists, otherwise inserted. A full
                                                                    // sync does not delete products first, so rows the
                                                                    // server no longer sends remain.
                                                                    if (db.update("product", values, "product_id = ?", new String[]{values.getAsString("product_id")}) == 0) {
                                                                        db.insert("product", null, values);
                                                                    }

                                                                    // nRecords is counted only after this check, so
                                                                    // broadcasts fire at records 0, 1000, 2000 and so
                                                                    // on. For example, 2500 records produce broadcasts
                                                                    // at 0, 1000 and 2000, followed by the final one
                                                                    // with 2500 after the commit.
                                                                    if (nRecords % 1000 == 0) {
                                                                        jsonSyncState.put("current", nRecords);
                                                                        if (broadcastProgressChanges)
                                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                    }
                                                                    nRecords++;
                                                                }
                                                            }
                                                            // Marked successful only after the whole data array
                                                            // has been read. An exception before this point
                                                            // leaves the transaction open, and it is rolled back
                                                            // at the end of the method.
                                                            db.setTransactionSuccessful();
                                                            db.endTransaction();

                                                            // The final count is sent after the commit, so the
                                                            // last broadcast always reports the full number of
                                                            // records processed.
                                                            jsonSyncState.put("current", nRecords);
                                                            if (broadcastProgressChanges)
                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                        } else {
                                                            if (datasetName.equals("Product_Category")) {
                                                                // The counter is reset per dataset, so current
                                                                // counts records within this dataset only.
                                                                nRecords = 0;
                                                                db.beginTransactionNonExclusive();
                                                                // Prepared once per dataset and rebound for every
                                                                // association row.
                                                                SQLiteStatement insert_product_category_association = db.compileStatement_2("INSERT INTO product_category_association (account_id, product_id, category_id) VALUES (?, ?, ?)");
                                                                jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_categories));
                                                                // A full sync clears this account's categories and
                                                                // their product links inside the same transaction.
                                                                // If the import then fails, the rollback restores
                                                                // them.
                                                                if (bFullSync) {
                                                                    db.delete("product_category", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                    db.delete("product_category_association", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                }
                                                                // Records
                                                                while (token != JsonToken.END_ARRAY) {
                                                                    token = parser.nextToken();
                                                                    // Start of the object - record
                                                                    if (token == JsonToken.START_OBJECT) {
                                                                        ContentValues values = new ContentValues();
                                                                        // Get all fields for the record
                                                                        while (token != JsonToken.END_OBJECT) {
                                                                            token = parser.nextToken();

                                                                            // go through the object tree until finding the field name
                                                                            if (token == JsonToken.FIELD_NAME) {
                                                                                fieldName = parser.getCurrentName();
                                                                                // Get the value of the token
                                                                                token = parser.nextToken();

                                                                                // Compare the value with the expected field names
                                                                                if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                    values.put("category_id", parser.getValueAsLong(0L));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                    values.put("parent_id", parser.getValueAsLong(0L));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                    values.put("user_id", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                    // Here account_id is taken from the record, as text,
                                                                                    // rather than from the signed-in user.
                                                                                    values.put("account_id", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                    values.put("name", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                    values.put("code", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c9") == 0) {
                                                                                    values.put("data", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                    values.put("active", parser.getValueAsInt(0));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                    values.put("doe", parser.getValueAsLong(0L));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c10") == 0) {
                                                                                    values.put("type_id", parser.getValueAsLong(0L));
                                                                                }
                                                                                // The server's list for a category replaces the
                                                                                // stored one. Existing links for that category are
                                                                                // deleted before the new ones are inserted.
                                                                                // category_id must already be in values at this
                                                                                // point, so c5 has to come before l0 in the record.
                                                                                if (fieldName.compareToIgnoreCase("l0") == 0) {
                                                                                    db.delete("product_category_association", "account_id = ? AND category_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id), values.getAsString("category_id")});
                                                                                    // Read all relations between products and categories
                                                                                    // Go to start of next dataset
                                                                                    while (token != JsonToken.END_ARRAY) {
                                                                                        token = parser.nextToken();
                                                                                        if (token == JsonToken.START_OBJECT) {
                                                                                            //record
                                                                                            insert_product_category_association.bindLong(1, optimus.getUser_2().account_id);
                                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                                token = parser.nextToken();
                                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                                    fieldName = parser.getCurrentName();
                                                                                                    token = parser.nextToken();
                                                                                                    // A link without ProductID or CategoryID keeps that
                                                                                                    // parameter cleared, which SQLite binds as NULL.
                                                                                                    if (fieldName.compareToIgnoreCase("ProductID") == 0) {
                                                                                                        insert_product_category_association.bindLong(2, parser.getValueAsLong(0L));
                                                                                                    }
                                                                                                    if (fieldName.compareToIgnoreCase("CategoryID") == 0) {
                                                                                                        insert_product_category_association.bindLong(3, parser.getValueAsLong(0L));
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            // Each link is inserted straight away, before its
                                                                                            // parent category row is written further down.
                                                                                            insert_product_category_association.execute();
                                                                                            insert_product_category_association.clearBindings();
                                                                                        }
                                                                                    } // Finish reading all fields for the child record
                                                                                }
                                                                            }
                                                                        }
                                                                        // Upsert keyed on category_id alone. It runs after
                                                                        // the whole record, including its links, has been
                                                                        // read.
                                                                        if (db.update("product_category", values, "category_id = ?", new String[]{values.getAsString("category_id")}) == 0) {
                                                                            db.insert("product_category", null, values);
                                                                        }
                                                                        // Categories, brands and types report progress every
                                                                        // 100 records, against every 1000 for products.
                                                                        if (nRecords % 100 == 0) {
                                                                            jsonSyncState.put("current", nRecords);
                                                                            if (broadcastProgressChanges)
                                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                        }
                                                                        nRecords++;
                                                                    }
                                                                }
                                                                db.setTransactionSuccessful();
                                                                db.endTransaction();

                                                                // Final count for this dataset after its commit.
                                                                jsonSyncState.put("current", nRecords);
                                                                if (broadcastProgressChanges)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                            } else {
                                                                if (datasetName.equals("Product_Brand")) {
                                                                    nRecords = 0;
                                                                    db.beginTransactionNonExclusive();
                                                                    SQLiteStatement insert_product_brand_association = db.compileStatement_2("INSERT INTO product_brand_association (account_id, product_id, brand_id) VALUES (?, ?, ?)");
                                                                    jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_brands));
                                                                    // As with categories, a full sync clears this
                                                                    // account's brands and brand links inside the
                                                                    // transaction, so a failed import restores them.
                                                                    if (bFullSync) {
                                                                        db.delete("product_brand", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                        db.delete("product_brand_association", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                    }
                                                                    // Records
                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = parser.nextToken();
                                                                        // Start of the object - record
                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            ContentValues values = new ContentValues();
                                                                            // Get all fields for the record
                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = parser.nextToken();
                                                                                // go through the object tree until finding the field name
                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    fieldName = parser.getCurrentName();
                                                                                    // Get the value of the token
                                                                                    token = parser.nextToken();
                                                                                    // Compare the value with the expected field names
                                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                        values.put("brand_id", parser.getValueAsLong(0L));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                        values.put("parent_id", parser.getValueAsLong(0L));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                        values.put("user_id", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                        // account_id is taken from the record as text, as
                                                                                        // for categories.
                                                                                        values.put("account_id", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                        values.put("name", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                        values.put("code", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                        values.put("active", parser.getValueAsInt(0));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                        values.put("doe", parser.getValueAsLong(0L));
                                                                                    }
                                                                                    // Unlike categories, existing links for this brand
                                                                                    // are not deleted before the new ones are inserted.
                                                                                    // Stale brand links are removed only by a full sync.
                                                                                    if (fieldName.compareToIgnoreCase("l0") == 0) {
                                                                                        // Read all relations between products and brands
                                                                                        // Go to start of next dataset
                                                                                        while (token != JsonToken.END_ARRAY) {
                                                                                            token = parser.nextToken();
                                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                                //record
                                                                                                insert_product_brand_association.bindLong(1, optimus.getUser_2().account_id);
                                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                                    token = parser.nextToken();
                                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                                        fieldName = parser.getCurrentName();
                                                                                                        token = parser.nextToken();
                                                                                                        if (fieldName.compareToIgnoreCase("ProductID") == 0) {
                                                                                                            insert_product_brand_association.bindLong(2, parser.getValueAsLong(0L));
                                                                                                        }
                                                                                                        if (fieldName.compareToIgnoreCase("BrandID") == 0) {
                                                                                                            insert_product_brand_association.bindLong(3, parser.getValueAsLong(0L));
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                insert_product_brand_association.execute();
                                                                                                insert_product_brand_association.clearBindings();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Upsert keyed on brand_id alone, done after the
                                                                            // brand's links have been inserted.
                                                                            if (db.update("product_brand", values, "brand_id = ?", new String[]{values.getAsString("brand_id")}) == 0) {
                                                                                db.insert("product_brand", null, values);
                                                                            }
                                                                            if (nRecords % 100 == 0) {
                                                                                jsonSyncState.put("current", nRecords);
                                                                                if (broadcastProgressChanges)
                                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                            }
                                                                            nRecords++;
                                                                        }
                                                                    }
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();

                                                                    jsonSyncState.put("current", nRecords);
                                                                    if (broadcastProgressChanges)
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                } else {
                                                                    // Product types have no links and no full-sync
                                                                    // delete. Rows are only updated or inserted.
                                                                    if (datasetName.equals("Product_Type")) {
                                                                        nRecords = 0;
                                                                        db.beginTransactionNonExclusive();
                                                                        jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_product_types));
                                                                        // Records
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = parser.nextToken();
                                                                            // Start of the object - record
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                ContentValues values = new ContentValues();
                                                                                // Get all fields for the record
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = parser.nextToken();

                                                                                    // go through the object tree until finding the field name
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        fieldName = parser.getCurrentName();
                                                                                        // Get the value of the token
                                                                                        token = parser.nextToken();

                                                                                        // Compare the value with the expected field names
                                                                                        if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                            values.put("product_type_id", parser.getValueAsLong(0L));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                            // account_id is taken from the record as text, as
                                                                                            // for categories and brands.
                                                                                            values.put("account_id", parser.getValueAsString(""));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                            values.put("name", parser.getValueAsString(""));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                            values.put("description", parser.getValueAsString(""));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                            values.put("active", parser.getValueAsInt(0));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                            values.put("doe", parser.getValueAsLong(0L));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                            // An absent or non-text data value falls back to
                                                                                            // "{}" here, while the other datasets fall back to
                                                                                            // "".
                                                                                            values.put("data", parser.getValueAsString("{}"));
                                                                                        }
                                                                                    }
                                                                                }
                                                                                // Upsert keyed on product_type_id alone.
                                                                                if (db.update("product_type", values, "product_type_id = ?", new String[]{values.getAsString("product_type_id")}) == 0) {
                                                                                    db.insert("product_type", null, values);
                                                                                }
                                                                                if (nRecords % 100 == 0) {
                                                                                    jsonSyncState.put("current", nRecords);
                                                                                    if (broadcastProgressChanges)
                                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                                }
                                                                                nRecords++;
                                                                            }
                                                                        }
                                                                        db.setTransactionSuccessful();
                                                                        db.endTransaction();

                                                                        // Final count for product types after their commit.
                                                                        jsonSyncState.put("current", nRecords);
                                                                        if (broadcastProgressChanges)
                                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // The server's own message is passed on, along with the text
                                    // status code set above. The method returns before any
                                    // transaction has been opened.
                                    jsonSyncState.put("message", result_message);
                                    if (broadcastProgressChanges)
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Covers the request, parsing and database writes. The failure is logged and
                // broadcast as status 400 with the exception message. Control then falls through
                // to the transaction cleanup below.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);
                jsonSyncState.put("status_code", 400);
                jsonSyncState.put("message", e.getMessage());
                if (broadcastProgressChanges)
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
            }
        } catch (Exception e) {
            // Covers failures before the request, such as the progress label lookup, building the
            // request or the MAX(doe) queries, and reports them the same way as above.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            jsonSyncState.put("status_code", 400);
            jsonSyncState.put("message", e.getMessage());
            if (broadcastProgressChanges)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
        }
        // Only one dataset transaction is open at a time. If an exception left it open, it is
        // ended here without being marked successful, so that dataset's changes are rolled back.
        if (db.inTransaction())
            db.endTransaction();
    }
}
