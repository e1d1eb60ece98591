package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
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
 * Streaming sync of contacts and contact types. Each loader posts a request, reads the JSON
 * response token by token and upserts rows into the local database, broadcasting progress when
 * synprocess is true.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * Both handles are taken once, when the class loads. Writes go through db; db_readonly is only
     * used for the incremental doe lookup.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Downloads all contacts and upserts them into "contact". The request always sends doe 0, so
     * every call asks for the full list.
     */
    public static void Load_Contacts(final Boolean FullSync,final Boolean synprocess) {
        // progress counter shared by every data block of the response
        Integer index = 0;
        // One mutable progress payload is reused for the whole call. Every broadcast sends a
        // deepCopy, so later puts do not change a payload already handed out.
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        try {
            data.put("status_code", 200);
            data.put("message", optimus.getInstance().getString(2131820740));
            data.put("total", 0);
            data.put("current", 0);
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
            methodName = "Load_Contacts";
            JSONObject jsonParams = new JSONObject();
            Integer method_doe = 0;
            // doe is the lower bound the server filters on. Here it stays 0 for both full and
            // partial syncs.
            jsonParams.put("doe", method_doe);
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "contacts/GET_Contacts", jsonParams.toString());
            Integer code = 0;
            String message = "";
            String name = "";
            JsonToken token = parser.nextToken();
            // Loop the token
            if (token == JsonToken.START_OBJECT) {
                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String currentname = parser.getCurrentName();
                        // Step from the field name onto its value. The getValueAs* calls below
                        // read the current token, so they would otherwise see the name.
                        parser.nextToken();
                        if (currentname.compareToIgnoreCase("status") == 0) {
                            // The status text is read past but not kept. Only status_code decides
                            // success.
                            parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("message") == 0) {
                            message = parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("status_code") == 0) {
                            code = parser.getValueAsInt(0);
                        }
                        if (currentname.compareToIgnoreCase("result") == 0) {
                            data.put("status_code",Integer.toString(code));
                            // This relies on "status_code" coming before "result" in the top-level
                            // object. If "result" came first, code would still be 0, and the
                            // method would report failure and return without reading any rows.
                            if (code != 200) {
                                data.put("message",message);
                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                return;
                            }
                            // "result" is an array of blocks, each with "count", "name" and
                            // "data". name is not reset between blocks, so a block whose "data"
                            // comes before its "name" is matched against the previous block's
                            // name.
                            while (token != JsonToken.END_ARRAY) {
                                token = parser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = parser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            currentname = parser.getCurrentName();
                                            parser.nextToken();
                                            if (currentname.compareToIgnoreCase("count") == 0) {
                                                // count sets the total shown in progress. It must
                                                // precede "data" in the block to be known while rows
                                                // are counted.
                                                data.put("total", parser.getValueAsLong(0));
                                            }
                                            if (currentname.compareToIgnoreCase("name") == 0) {
                                                name = parser.getValueAsString("");
                                            }
                                            if (currentname.compareToIgnoreCase("data") == 0){
                                                // The block name is matched case-sensitively, unlike
                                                // the field names, which are compared ignoring case.
                                                if (name.equals("Contacts")) {
                                                    // One transaction covers every row of this block. If
                                                    // anything throws before setTransactionSuccessful,
                                                    // the endTransaction after the catch rolls back the
                                                    // whole block. A non-exclusive transaction lets
                                                    // other connections keep reading while it is open.
                                                    db.beginTransactionNonExclusive();
                                                    data.put("message",optimus.getInstance().getString(2131820740));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = parser.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            // account_id and sync are set locally before the
                                                            // row's fields are read. No cN key maps to either
                                                            // column, so the server cannot override them.
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = parser.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    currentname = parser.getCurrentName();
                                                                    parser.nextToken();

                                                                    // Keys c0..c23 are positional column codes and are
                                                                    // matched ignoring case. A key missing from a row
                                                                    // leaves its column out of cv: an update keeps the
                                                                    // stored value and an insert gets the column
                                                                    // default. Unknown keys are ignored.
                                                                    if (currentname.compareToIgnoreCase("c0") == 0) {
                                                                        cv.put("contact_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("client_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("delivery_place_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c3") == 0) {
                                                                        cv.put("location_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("contact_type_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c5") == 0) {
                                                                        cv.put("contact_type", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c6") == 0) {
                                                                        cv.put("first_name", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c7") == 0) {
                                                                        cv.put("last_name", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c8") == 0) {
                                                                        cv.put("email", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c9") == 0) {
                                                                        cv.put("password", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c10") == 0) {
                                                                        cv.put("telephone", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c11") == 0) {
                                                                        cv.put("fax", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c12") == 0) {
                                                                        cv.put("mobile", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c13") == 0) {
                                                                        cv.put("website", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c14") == 0) {
                                                                        cv.put("address", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c15") == 0) {
                                                                        cv.put("region", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c16") == 0) {
                                                                        cv.put("postal_code", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c17") == 0) {
                                                                        cv.put("pobox", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c18") == 0) {
                                                                        cv.put("city", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c19") == 0) {
                                                                        cv.put("country_id", parser.getValueAsInt(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c20") == 0) {
                                                                        cv.put("doe", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c21") == 0) {
                                                                        cv.put("active", parser.getValueAsInt(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c22") == 0) {
                                                                        cv.put("data", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c23") == 0) {
                                                                        cv.put("uid", parser.getValueAsString(""));
                                                                    }
                                                                }
                                                            } // end while until END_OBJECT
                                                            // Upsert keyed on contact_id. The insert runs only
                                                            // when the update touched no row, so an existing
                                                            // contact keeps its rowid.
                                                            if (db.update("contact", cv, "contact_id = ?", new String[]{cv.getAsString("contact_id")})==0){
                                                                db.insert("contact",null,cv);
                                                            }
                                                            // Progress goes out before the increment, at index
                                                            // 0, 100, 200 and so on. For example, 250 rows send
                                                            // current 0, 100 and 200 here, then 250 after the
                                                            // block. index is not reset between blocks, so it
                                                            // keeps counting across them.
                                                            if (index%100== 0) {
                                                                data.put("current", index);
                                                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                            }
                                                            index +=1;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    // The final count for the block is always sent, even
                                                    // when it is not a multiple of 100.
                                                    data.put("current", index);
                                                    if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                }
                                            }
                                        }
                                    } // end while until END_OBJECT
                                }
                            } // end while until END_ARRAY
                        }
                    }
                } // end while until END_OBJECT
            }
        } catch (Exception ex) {
            // Any exception is reported as status_code 400 with the exception's message. Rows from
            // blocks already committed stay in the database.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            data.put("status_code", 400);
            data.put("message",ex.getMessage());
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
        }
        // Closes a transaction left open by an exception inside a data block. Because it was never
        // marked successful, this rolls the block back. The early return on a non-200 code never
        // has a transaction open.
        if (db.inTransaction()) {db.endTransaction();}
    }

    /**
     * Downloads contact types and upserts them into "contact_type". Unless FullSync is set, it
     * asks only for rows newer than the latest doe already stored for the current account.
     */
    public static void Load_ContactsType(final Boolean FullSync,final Boolean synprocess) {
        // progress counter shared by every data block of the response
        Integer index = 0;
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        try {
            data.put("status_code", 200);
            data.put("message", optimus.getInstance().getString(2131820739));
            data.put("total", 0);
            data.put("current", 0);
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
            methodName = "Load_ContactsType";
            JSONObject jsonParams = new JSONObject();
            Integer method_doe = 0;
            jsonParams.put("doe", method_doe);
            // Incremental mode. The query is limited to the current user's account_id, so rows
            // stored for other accounts do not raise the bound.
            if (!FullSync) {
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(doe) FROM contact_type WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                // An aggregate query always returns one row, so moveToFirst succeeds even when the
                // account has no rows and MAX(doe) is NULL.
                if (cursor.moveToFirst()) {
                    // The bound is the stored maximum plus 1000. For example, a max doe of
                    // 1700000000000 sends 1700000001000.
                    jsonParams.put("doe", cursor.getLong(0) + 1000L);
                }
                cursor.close();
            }
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "contacts/GET_ContactsType", jsonParams.toString());
            Integer code = 0;
            String message = "";
            String name = "";
            JsonToken token = parser.nextToken();
            // Loop the token
            if (token == JsonToken.START_OBJECT) {
                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String currentname = parser.getCurrentName();
                        parser.nextToken();
                        if (currentname.compareToIgnoreCase("status") == 0) {
                            parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("message") == 0) {
                            message = parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("status_code") == 0) {
                            code = parser.getValueAsInt(0);
                        }
                        if (currentname.compareToIgnoreCase("result") == 0) {
                            data.put("status_code",Integer.toString(code));
                            if (code != 200) {
                                data.put("message",message);
                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                return;
                            }
                            while (token != JsonToken.END_ARRAY) {
                                token = parser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = parser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            currentname = parser.getCurrentName();
                                            parser.nextToken();
                                            if (currentname.compareToIgnoreCase("count") == 0) {
                                                data.put("total", parser.getValueAsLong(0));
                                            }
                                            if (currentname.compareToIgnoreCase("name") == 0) {
                                                name = parser.getValueAsString("");
                                            }
                                            if (currentname.compareToIgnoreCase("data") == 0){
                                                // Case-sensitive match as in Load_Contacts. A block
                                                // with any other name is not written.
                                                if (name.equals("ContactsType")) {
                                                    db.beginTransactionNonExclusive();
                                                    data.put("message",optimus.getInstance().getString(2131820740));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = parser.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            // Unlike contacts, account_id comes from the row
                                                            // itself (c1) and no sync flag is set. The MAX(doe)
                                                            // query above only sees rows whose c1 matched the
                                                            // current account.
                                                            ContentValues cv = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = parser.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    currentname = parser.getCurrentName();
                                                                    parser.nextToken();
                                                                    if (currentname.compareToIgnoreCase("c0") == 0) {
                                                                        cv.put("contact_type_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("account_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("name", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c3") == 0) {
                                                                        cv.put("description", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("active", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c5") == 0) {
                                                                        cv.put("doe", parser.getValueAsLong(0));
                                                                    }
                                                                }
                                                            } // end while until END_OBJECT
                                                            // Upsert keyed on contact_type_id. The insert runs
                                                            // only when no existing row was updated.
                                                            if (db.update("contact_type", cv, "contact_type_id = ?", new String[]{cv.getAsString("contact_type_id")})==0){
                                                                db.insert("contact_type",null,cv);
                                                            }
                                                            if (index%100== 0) {
                                                                data.put("current", index);
                                                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                            }
                                                            index +=1;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    data.put("current", index);
                                                    if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                }
                                            }
                                        }
                                    } // end while until END_OBJECT
                                }
                            } // end while until END_ARRAY
                        }
                    }

                } // end while until END_OBJECT
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            data.put("status_code", 400);
            data.put("message",ex.getMessage());
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
        }
        // Rolls back a block whose transaction an exception left open. Blocks committed earlier
        // are kept.
        if (db.inTransaction()) {db.endTransaction();}
    }
}
