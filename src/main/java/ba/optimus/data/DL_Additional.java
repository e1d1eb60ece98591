/*
 * Static data-access layer over the app's local SQLite store: most public methods build SQL
 * strings scoped to the signed-in user's account and user ids, taken from optimus.getUser_2() or
 * optimus.currentUser. Each method returns an open Cursor, a Jackson JSON tree, a list or a single
 * value. Several lookups run in two steps: they read JSON kept in a row's data column (placement
 * categories, order types, directions), collect ids from it, and splice those ids into a second
 * query's IN clause. A returned Cursor belongs to the caller, who must close it, while JSON- and
 * list-returning methods close their own cursors. The write methods set sync = 0 on the rows they
 * touch; Sync finds sync = 0 rows in the user, client, delivery_place, competition_items_value and
 * attribute_value_log tables, posts them to the server and sets sync = 1.
 */
package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and reads the database handles captured once
 * below, so callers use the class directly and never construct it.
 */
public class DL_Additional {
    /**
     * Prefix for the method names passed to optimus.AddError, so a logged failure shows which
     * class raised it.
     */
    private static String className = "DL_Additional";
    /**
     * Written by Sync before its work starts and read in Sync's catch block to label the error;
     * being static, it is shared by every caller of Sync.
     */
    private static String methodName = "";

    /**
     * Writable handle: used for the upserts, the soft deletes and Sync's flag updates, and also by
     * Get_Competitions and Get_Competition_Items for reads.
     */
    private static SQLiteDatabase db;
    /**
     * Read-only handle used by most queries, which keeps plain lookups off the writable
     * connection.
     */
    private static SQLiteDatabase db_readonly;

    static {
        // Runs once when the class is first loaded, so optimus.dbHelper must already be set up by
        // then; the handles are never fetched again, even if the helper later opens new ones.
        db = optimus.dbHelper.getDB();
        db_readonly = optimus.dbHelper.get_db_readonly();
    }

    // Doubles single quotes so text can't break out of an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Returns only the payment methods linked to the client through client_payment_method and
     * belonging to the current account, sorted by name; the caller closes the cursor.
     */
    public static Cursor Get_PaymentMethodsByClientID(long ClientID) {
        String Query = "SELECT payment_method.* " +
                "FROM payment_method " +
                "Inner Join client_payment_method " +
                "On payment_method.payment_method_id = client_payment_method.payment_method_id " +
                "WHERE client_payment_method.client_id = " + ClientID + " " +
                "AND payment_method.account_id = " + optimus.getUser_2().account_id + " " +
                "ORDER BY name";
        // The client id and the account id are numbers concatenated into the SQL, so no bind
        // arguments are needed.
        return db_readonly.rawQuery(Query, null);
    }

    /**
     * Looks up one payment method by its server id and returns it as a Jackson object, or null
     * when no row matches or the conversion fails.
     */
    public static ObjectNode GET_PaymentMethod(long _id) {
        String Query =
                "SELECT payment_method.* " +
                "FROM payment_method " +
                "WHERE payment_method_id = " + _id + " " +
                "LIMIT 1";

        Cursor cData = db_readonly.rawQuery(Query, null);

        ObjectNode jData = null;
        // Only the first row is read; LIMIT 1 already keeps the result to at most one row.
        if (cData.moveToFirst()) {
            try {
                // The row becomes an org.json object first and is then re-parsed into a Jackson
                // tree, because Common.cur2JsonObject yields org.json while callers of this method
                // expect an ObjectNode.
                JSONObject Item = Common.cur2JsonObject(cData);
                jData = (ObjectNode) optimus.mapperTemp.readTree(Item.toString());
            } catch (Exception ex) {
                String MethodName = "Additional GET_PaymentMethod";
                optimus.AddError(MethodName, ex.getMessage(), ex);
            }
        }

        cData.close();

        return jData;
    }

    /**
     * Lists every order status in id order, without account filtering; the caller closes the
     * cursor.
     */
    public static Cursor Get_OrderStatus() {
        String Query = "SELECT * FROM order_status ORDER BY order_status_id";
        return db_readonly.rawQuery(Query, null);
    }


    public static Cursor GET_UOM() {
        String Query = "SELECT * FROM uom ORDER BY uom_id";
        Cursor cUOM = db_readonly.rawQuery(Query, null);
        // Calling getCount makes the cursor run its query now, inside this method, rather than
        // when the caller first reads it; the same call appears in many methods below for that
        // reason.
        cUOM.getCount();
        return cUOM;
    }

    /**
     * Builds the payment-delay table that drives discount selection: each payment_delay_from value
     * comes with the smallest and largest discount_from in its group.
     */
    public static Cursor GET_PaymentDelay() {
        // The category filter uses only the first selected category of the current order. With a
        // client on the order, both general rows (client_id = 0) and that client's rows are taken,
        // and without a client only general rows. Grouping by client_id keeps the two kinds apart,
        // and ordering by client_id DESC lists client-specific groups ahead of the general ones.
        String Query =
                "SELECT payment_delay_from, MIN(discount_from) AS min_discount, MAX(discount_from) AS max_discount, client_id " +
                " FROM discount WHERE account_id = " + optimus.getUser_2().account_id +
                (optimus.getOrder() != null && optimus.getOrder().selected_category_list.size() > 0 ? " AND product_category_id = " + optimus.getOrder().selected_category_list.get(0) : "") +
                (optimus.getOrder() != null && optimus.getOrder().client != null ?
                        " AND (client_id = 0 OR client_id = " + optimus.getOrder().client.ClientID + ")" :
                        " AND client_id = 0 ") +
                " GROUP BY payment_delay_from, client_id " +
                " ORDER BY client_id DESC, payment_delay_from ASC";

        Cursor cPDelays = db_readonly.rawQuery(Query, null);
        cPDelays.getCount();
        return cPDelays;
    }

    /**
     * Like GET_PaymentDelay, but it also keeps only discount rows whose quantity band holds the
     * order's total quantity, and it can fall back to the category of a product in the order. It
     * returns an empty array when an error is caught.
     */
    public static ArrayNode GET_PaymentDelay_For_Category() {
        ArrayNode jData = JsonNodeFactory.instance.arrayNode();
        try {
            // With no selected category there is nothing to narrow by, so the plain
            // GET_PaymentDelay result is converted and returned, with no quantity filter.
            if (optimus.getOrder().selected_category_list.size() == 0) {
                Cursor cCategories = GET_PaymentDelay();
                jData = Common.cur2ArrayNode(cCategories);
                cCategories.close();
                return jData;
            }

            // The first selected category is the one the discount query uses first.
            long ORD_ProductCatID = optimus.getOrder().selected_category_list.get(0);
            long selectedOD_ProductCatID = 0;
            double quantity = 0;
            Long ORD_ProductID = 0L;
            // Sums the quantities of all order items; ORD_ProductID ends up holding the ProductID
            // of the last item (0 when the order has no items). For example, items with quantities
            // 3 and 2.5 give a quantity of 5.5.
            for (OrderItem oi : optimus.getOrder().items) {
                quantity = quantity + oi.Quantity;
                ORD_ProductID = oi.ProductID;
            }

            // Finds the category of that last product, which is used as the fallback category
            // below.
            selectedOD_ProductCatID = DL_Products.GET_ProductCategoryID(ORD_ProductID);

            // A band matches when quantity_from <= quantity and quantity_to is either above it or
            // 0, where 0 means the band has no upper end. With quantity 5.5, a band from 5 to 10
            // matches, a band from 10 with quantity_to 0 does not (10 > 5.5), and a band from 0
            // with quantity_to 0 matches.
            String Query = "SELECT payment_delay_from, MIN(discount_from) AS min_discount, MAX(discount_from) AS max_discount, client_id" +
                    " FROM discount WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND quantity_from <=  " + quantity + " AND (quantity_to >  " + quantity + " OR quantity_to = 0) " +
                    " AND product_category_id = " + optimus.getOrder().selected_category_list.get(0) +
                    (optimus.getOrder() != null && optimus.getOrder().client != null ?
                            " AND (client_id = 0 OR client_id = " + optimus.getOrder().client.ClientID + ")" :
                            " AND client_id = 0 ") +
                    " GROUP BY payment_delay_from, client_id " +
                    " ORDER BY client_id DESC, payment_delay_from ASC";

            Cursor cPDelays = db_readonly.rawQuery(Query, null);
            // The second query runs only when the selected category found no discount rows and the
            // last product's category differs from it; when the two are equal, a retry would
            // repeat the same query.
            if (cPDelays.getCount() == 0 && ORD_ProductCatID != selectedOD_ProductCatID) {
                Query = "SELECT payment_delay_from, MIN(discount_from) AS min_discount, MAX(discount_from) AS max_discount, client_id" +
                        " FROM discount WHERE account_id = " + optimus.getUser_2().account_id +
                        " AND quantity_from <=  " + quantity + " AND (quantity_to >  " + quantity + " OR quantity_to = 0) " +
                        " AND product_category_id = " + selectedOD_ProductCatID +
                        (optimus.getOrder() != null && optimus.getOrder().client != null ?
                                " AND (client_id = 0 OR client_id = " + optimus.getOrder().client.ClientID + ")" :
                                " AND client_id = 0 ") +
                        " GROUP BY payment_delay_from, client_id " +
                        " ORDER BY client_id DESC, payment_delay_from ASC";
                // The empty first cursor is closed before its variable is replaced, so only the
                // fallback cursor stays open.
                cPDelays.close();
                cPDelays = db_readonly.rawQuery(Query, null);
            }

            // The cursor becomes a JSON array, with one element per (payment delay, client) group,
            // and is closed here because the caller receives only the array.
            jData = Common.cur2ArrayNode(cPDelays);
            cPDelays.close();
        } catch (Exception ex) {
            String MethodName = "Additional GET_PaymentDelay_For_Category";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }

        return jData;
    }


    /**
     * Event types of the current account, in alphabetical order; the caller closes the cursor.
     */
    public static Cursor GET_Event_Types() {
        String Query = "SELECT * FROM event_type WHERE account_id = " + optimus.getUser_2().account_id + " ORDER BY name ASC";
        return db_readonly.rawQuery(Query, null);
    }


    /**
     * Returns active competitors of the account, optionally filtered by a name substring and by a
     * placement category. It returns null when building or running the query throws.
     */
    public static Cursor Get_Competitions(String cSearch, long PlacementCategoryID) {
        String Query = null;
        Cursor cCompetitions = null;
        try {
            ArrayList<Long> ProductIDs = new ArrayList<>();
            // With a placement category given, the product ids listed under Competition_Products
            // in each matching category row's data JSON are collected first; a competitor is then
            // kept only when at least one of its items is among them.
            if (PlacementCategoryID > 0) {
                Query =
                        "SELECT data " +
                        " FROM delivery_place_placement_category " +
                        " WHERE active = 1 " +
                        " AND account_id = " + optimus.getUser_2().account_id +
                        " AND category_id = " + PlacementCategoryID;

                Cursor cPlacementsCategories = db.rawQuery(Query, null);
                while (cPlacementsCategories.moveToNext()) {
                    try {
                        // A row whose data cannot be parsed is logged and skipped, so the other
                        // category rows still contribute their product ids.
                        JsonNode jData = optimus.mapperTemp.readTree(cPlacementsCategories.getString(cPlacementsCategories.getColumnIndex("data")));
                        if (jData != null && jData.get("Competition_Products") != null) {
                            for (JsonNode jayCat : jData.get("Competition_Products")) {
                                ProductIDs.add(jayCat.get("pID").asLong());
                            }
                        }
                    } catch (Exception exx) {
                        String MethodName = "Additional Get_Competitions placement_categories";
                        optimus.AddError(MethodName, exx.getMessage(), exx);
                    }
                }

                cPlacementsCategories.close();
            }

            // The join with competition_item yields one row per item, so GROUP BY folds them back
            // into one row per competitor. The LIKE term is added only for a non-empty search,
            // with quotes doubled by escapeSql.
            Query =
                    "SELECT competition._id, competition.competition_id, competition.name, competition.address, competition.code " +
                    " FROM competition " +
                    " JOIN competition_item ON competition_item.competition_id = competition.competition_id " +
                    " WHERE competition.active = 1" +

                    " AND competition.account_id = " + optimus.getUser_2().account_id + " " +
                    (!TextUtils.isEmpty(cSearch) ? " AND competition.name like '%" + escapeSql(cSearch) + "%'" : "") +

                    (PlacementCategoryID > 0 ? " AND competition_item.item_id IN (" + TextUtils.join(",", ProductIDs) + ")" : "") +

                    " GROUP BY competition._id, competition.competition_id, competition.name, competition.address " +
                    " ORDER BY competition.name";

            cCompetitions = db.rawQuery(Query, null);
        } catch (Exception ex) {
            String MethodName = "Additional Get_Competitions";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return cCompetitions;
    }

    /**
     * Returns active competitor items matching the search by name or barcode, optionally limited
     * to one competitor and to the product ids allowed by placement categories. The caller closes
     * the cursor.
     */
    public static Cursor Get_Competition_Items(Long CompetitionID, Long placement_category_id, String Search) {
        ArrayList<Long> ProductIDs = new ArrayList<>();
        // Product ids are collected when either a category is passed or the user has a restricted
        // category list. When both apply, both conditions are ANDed, so only the passed category
        // counts, and only if it is also in the user's list.
        if (optimus.getUser_2().placement_categories.size() > 0 || placement_category_id > 0) {
            String Query =
                    "SELECT data " +
                    " FROM delivery_place_placement_category " +
                    " WHERE active = 1 " +
                    " AND account_id = " + optimus.getUser_2().account_id +
                    ((placement_category_id > 0) ? " AND category_id = " + placement_category_id : "") +
                    ((optimus.getUser_2().placement_categories.size() > 0) ? " AND category_id IN (" + TextUtils.join(",", optimus.getUser_2().placement_categories) + ")" : "") +
                    " ";

            Cursor cPlacementsCategories = db_readonly.rawQuery(Query, null);
            while (cPlacementsCategories.moveToNext()) {
                try {
                    JsonNode jData = optimus.mapperTemp.readTree(cPlacementsCategories.getString(cPlacementsCategories.getColumnIndex("data")));
                    if (jData != null && jData.get("Competition_Products") != null) {
                        for (JsonNode jayCat : jData.get("Competition_Products")) {
                            ProductIDs.add(jayCat.get("pID").asLong());
                        }
                    }
                } catch (Exception exx) {
                    String MethodName = "Additional Get_Competition_Items placement_categories";
                    optimus.AddError(MethodName, exx.getMessage(), exx);
                }
            }

            cPlacementsCategories.close();
        }

        // The item_id IN filter is added only when some product ids were collected; with none,
        // items are not limited by product. A Search of "" gives the pattern '%%', which matches
        // every non-null name and barcode.
        String Query =
                "SELECT competition_item._id, item_id, item_id AS product_id, competition.name AS competition_name, competition_item.name, competition_item.code, competition_item.description " +
                " FROM competition_item " +
                " INNER JOIN competition ON competition_item.competition_id = competition.competition_id " +
                " WHERE competition_item.account_id = " + optimus.getUser_2().account_id +
                " AND competition.account_id = " + optimus.getUser_2().account_id +
                " AND (competition_item.name like '%" + escapeSql(Search) + "%' OR competition_item.barcode like '%" + escapeSql(Search) + "%') " +
                " AND competition_item.active = 1 " +
                " AND competition.active = 1 " +
                ((CompetitionID > 0) ? " AND competition_item.competition_id = " + CompetitionID : "") +
                ((ProductIDs.size() > 0) ? " AND item_id IN (" + TextUtils.join(",", ProductIDs) + ")" : "") +
                " ORDER BY competition_item.name";

        Cursor cCompetitionItems = db_readonly.rawQuery(Query, null);
        cCompetitionItems.getCount();
        return cCompetitionItems;
    }

    /**
     * Returns, as a JSON array, the competitor items related to products in the active assortments
     * of the given delivery place. It returns an empty array when an error is caught.
     */
    public static JsonNode GET_Competition_Items_By_Assortment_Products(Long DeliveryPlaceID, String Search) {
        JsonNode _rCompetitionItems = JsonNodeFactory.instance.arrayNode();
        try {
            // json_each expands each item's data.product_related_id array into one row per related
            // id, and the subquery gathers the pID of every product in active assortments whose
            // DeliveryPlaces list holds a matching dpID. An item is returned once for each of its
            // related ids that matches. The LIKE checks on the raw JSON text skip rows that lack
            // those keys before the JSON functions run.
            String Query =
                    " SELECT competition_item._id, item_id, item_id AS product_id, competition.name AS competition_name, competition_item.name, competition_item.code, competition_item.description " +
                    "  FROM competition_item, json_each(json_extract(data, '$.product_related_id')) " +
                    " INNER JOIN competition ON competition_item.competition_id = competition.competition_id " +
                    " WHERE competition_item.account_id = " + optimus.getUser_2().account_id +
                    " AND competition.account_id = " + optimus.getUser_2().account_id +
                    " AND (competition_item.name like '%" + escapeSql(Search) + "%' OR competition.name like  '%" + escapeSql(Search) + "%') " +
                    " AND competition_item.active = 1 " +
                    " AND competition.active = 1 " +
                    " AND json_extract(json_each.value, '$') IN ( " +
                    " " +
                    "   SELECT json_extract(t2.value, '$.pID')" +
                    "   FROM product_assortment " +
                    "   INNER JOIN json_each(json_extract(parameters, '$.DeliveryPlaces')) t1 " +
                    "   INNER JOIN json_each(json_extract(parameters, '$.Products')) t2 " +
                    "   WHERE product_assortment.account_id = " + optimus.getUser_2().account_id +
                    "   AND product_assortment.active = 1 " +
                    "   AND json_extract(t1.value, '$.dpID') = " + DeliveryPlaceID +
                    "   AND product_assortment.parameters LIKE '%DeliveryPlaces%'" +
                    " ) " +
                    " AND competition_item.data LIKE '%product_related_id%'" +
                    " ORDER BY competition_item.name";

            // Converted to an array and closed here, so the caller never holds this cursor.
            Cursor cItems = db_readonly.rawQuery(Query, null);
            _rCompetitionItems = Common.cur2ArrayNode(cItems);
            cItems.close();
        } catch (Exception ex) {
            String MethodName = "Additional GET_Competition_Items_By_Assortment_Products";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }

        return _rCompetitionItems;
    }

    /**
     * Returns the active competitor items whose ids are listed under Competition_Products of the
     * given placement category, matched by search against item name, code, barcode or competitor
     * name.
     */
    public static Cursor GET_Competition_Items_By_CategoryID(Long CategoryID, String Search) {
        ArrayList<Long> ProductIDs = new ArrayList<>();
        // When the user is restricted to certain placement categories and CategoryID is not one of
        // them, the method returns null without querying, so callers must handle a null cursor.
        if (optimus.getUser_2().placement_categories.size() > 0) {
            if (!optimus.getUser_2().placement_categories.contains(CategoryID))
                return null;
        }

        // Every active row of this category in the account is read, and the product ids of all of
        // them are merged into one list.
        String Query =
                "SELECT data " +
                " FROM delivery_place_placement_category " +
                " WHERE active = 1 " +
                " AND account_id = " + optimus.getUser_2().account_id +
                " AND category_id = " + CategoryID + " " +
                " ";

        Cursor cPlacementsCategories = db_readonly.rawQuery(Query, null);
        while (cPlacementsCategories.moveToNext()) {
            try {
                JsonNode jData = optimus.mapperTemp.readTree(cPlacementsCategories.getString(cPlacementsCategories.getColumnIndex("data")));
                if (jData != null && jData.get("Competition_Products") != null) {
                    for (JsonNode jayCat : jData.get("Competition_Products")) {
                        ProductIDs.add(jayCat.get("pID").asLong());
                    }
                }
            } catch (Exception exx) {
                String MethodName = "Additional GET_Competition_Items_By_CategoryID placement_categories";
                optimus.AddError(MethodName, exx.getMessage(), exx);
            }
        }

        cPlacementsCategories.close();

        // Unlike Get_Competition_Items, the item_id IN filter is always applied here, so the
        // result only holds items named by the category's product list.
        Query =
                "SELECT competition_item._id, item_id AS product_id, competition_item.name AS product_name,competition_item.code AS product_code,competition_item.barcode AS product_barcode, competition.competition_id, competition.name AS competition_name " +
                " FROM competition_item " +
                " INNER JOIN competition ON competition_item.competition_id = competition.competition_id " +
                " WHERE competition_item.account_id = " + optimus.getUser_2().account_id +
                " AND competition.account_id = " + optimus.getUser_2().account_id +
                " AND (competition_item.name like '%" + escapeSql(Search) + "%' OR competition_item.code like '%" + escapeSql(Search) + "%' OR competition_item.barcode like '%" + escapeSql(Search) + "%' OR competition.name like '%" + escapeSql(Search) + "%' ) " +
                " AND competition_item.active = 1 " +
                " AND competition.active = 1 " +
                " AND item_id IN (" + TextUtils.join(",", ProductIDs) + ")" +
                " ORDER BY competition_item.name";

        Cursor cCompetitionItems = db_readonly.rawQuery(Query, null);
        cCompetitionItems.getCount();
        return cCompetitionItems;
    }

    /**
     * Like GET_Competition_Items_By_CategoryID, but matched only on item name and optionally
     * limited to one competitor when CompetitionID > 0.
     */
    public static Cursor GET_Competition_Items_By_Category_Competition(Long CategoryID, Long CompetitionID, String Search) {
        ArrayList<Long> ProductIDs = new ArrayList<>();
        // The same rule applies: a category outside a non-empty user category list returns null.
        if (optimus.getUser_2().placement_categories.size() > 0) {
            if (!optimus.getUser_2().placement_categories.contains(CategoryID))
                return null;
        }

        String Query =
                "SELECT data " +
                " FROM delivery_place_placement_category " +
                " WHERE active = 1 " +
                " AND account_id = " + optimus.getUser_2().account_id +
                " AND category_id = " + CategoryID + " " +
                " ";

        Cursor cPlacementsCategories = db_readonly.rawQuery(Query, null);
        while (cPlacementsCategories.moveToNext()) {
            try {
                JsonNode jData = optimus.mapperTemp.readTree(cPlacementsCategories.getString(cPlacementsCategories.getColumnIndex("data")));
                if (jData != null && jData.get("Competition_Products") != null) {
                    for (JsonNode jayCat : jData.get("Competition_Products")) {
                        ProductIDs.add(jayCat.get("pID").asLong());
                    }
                }
            } catch (Exception exx) {
                String MethodName = "Additional GET_Competition_Items_By_CategoryID placement_categories";
                optimus.AddError(MethodName, exx.getMessage(), exx);
            }
        }

        cPlacementsCategories.close();

        // The competitor filter is added only for positive ids, so 0 means any competitor.
        Query =
                "SELECT competition_item._id, item_id AS product_id, competition_item.name AS product_name, competition_item.code AS product_code, competition.competition_id, competition.name AS competition_name " +
                " FROM competition_item " +
                " INNER JOIN competition ON competition_item.competition_id = competition.competition_id " +
                " WHERE competition_item.account_id = " + optimus.getUser_2().account_id +
                " AND competition.account_id = " + optimus.getUser_2().account_id +
                " AND competition_item.name like '%" + escapeSql(Search) + "%'" +
                " AND competition_item.active = 1 " +
                " AND competition.active = 1 " +
                " AND item_id IN (" + TextUtils.join(",", ProductIDs) + ")" +
                ((CompetitionID > 0) ? " AND competition_item.competition_id = " + CompetitionID : "") +
                " ORDER BY competition_item.name";

        Cursor cCompetitionItems = db_readonly.rawQuery(Query, null);
        cCompetitionItems.getCount();
        return cCompetitionItems;
    }


    /**
     * Active placement categories whose name contains the search, restricted to the user's
     * category list when that list is not empty.
     */
    public static Cursor GET_Placement_Categories(String Search) {
        String Query =
                "SELECT _id, category_id, name, code " +
                " FROM delivery_place_placement_category " +
                " WHERE active = 1 " +
                " AND account_id = " + optimus.getUser_2().account_id +
                " AND name LIKE '%" + escapeSql(Search) + "%' " +
                ((optimus.getUser_2().placement_categories.size() > 0) ? " AND category_id IN (" + TextUtils.join(",", optimus.getUser_2().placement_categories) + ")" : "") +
                " ORDER BY name";

        Cursor cPlacementsCategories = db_readonly.rawQuery(Query, null);
        cPlacementsCategories.getCount();
        return cPlacementsCategories;
    }

    /**
     * Returns the items of one competitor whose ids appear in the Competition_Products list of the
     * given placement category and whose name contains option. It returns null when any step
     * throws.
     */
    public static Cursor GET_DeliveryPlacePlacement_Products_By_Category(Long categoryID, Long competitionID, String option) {
        Cursor theCursor = null;
        try {
            String Query =
                    "SELECT data " +
                    " FROM delivery_place_placement_category " +
                    " WHERE category_id = " + categoryID + " " +
                    " AND account_id = " + optimus.getUser_2().account_id +
                    " AND active = 1 " +
                    " LIMIT 1";

            String pIds = "";
            Cursor cProducts = db_readonly.rawQuery(Query, null);
            try {
                if (cProducts.moveToFirst()) {
                    // Only the first active category row is used (LIMIT 1), and it is parsed with
                    // a new ObjectMapper instead of the shared optimus.mapperTemp.
                    ObjectNode jData = (ObjectNode) new ObjectMapper().readTree(cProducts.getString(0));
                    // Builds a comma-separated id list by hand, putting a comma before every id
                    // except the first; ids 7, 12 and 30 give "7,12,30".
                    for (int i = 0; i < jData.get("Competition_Products").size(); i++) {
                        if (!pIds.equals(""))
                            pIds = pIds + ",";
                        pIds = pIds + jData.get("Competition_Products").get(i).get("pID").asLong();
                    }
                }
            } finally {
                // The finally block closes the category cursor even when JSON parsing throws,
                // before control reaches the outer catch.
                cProducts.close();
            }

            Query =
                    "SELECT _id, item_id, name " +
                    " FROM competition_item " +
                    " WHERE item_id IN ( " + pIds + " ) " +
                    " AND account_id = " + optimus.getUser_2().account_id +
                    " AND competition_id = " + competitionID +
                    " AND name LIKE '%" + escapeSql(option) + "%' " +
                    " ORDER BY name";

            theCursor = db_readonly.rawQuery(Query, null);
            theCursor.getCount();
        } catch (Exception ex) {
            String MethodName = "Additional GET_DeliveryPlacePlacement_Products_By_Category";
            optimus.AddError(MethodName, ex.getMessage(), ex);
            // On any failure the caller gets null, not a partly built cursor.
            theCursor = null;
        }

        return theCursor;
    }


    /**
     * Describes a product that belongs to a competitor: the product, its competitor and the
     * placement categories that list it.
     */
    public static Cursor Get_Competition_Item(long ProductID) {
        Cursor cCompetitionItem = null;
        try {
            // The LEFT JOIN gives one row for each same-account category whose
            // Competition_Products holds the item, or a single row with null category columns when
            // none does. When the user has a category restriction, the WHERE test on category_id
            // removes those null rows, so the item is then returned only through an allowed
            // category.
            String Query =
                    "SELECT competition_item.item_id AS product_id, competition_item.name AS product_name, competition_item.competition_id AS competition_id, competition.name AS competition_name, delivery_place_placement_category.category_id, delivery_place_placement_category.name AS category_name " +
                    " FROM competition_item " +
                    " INNER JOIN competition ON competition_item.competition_id = competition.competition_id " +
                    " LEFT JOIN delivery_place_placement_category ON competition_item.account_id = delivery_place_placement_category.account_id AND competition_item.item_id IN (SELECT json_extract(p.value, '$.pID') FROM json_each(json_extract(delivery_place_placement_category.data, '$.Competition_Products')) p) " +
                    " WHERE competition_item.item_id = " + ProductID +
                    " AND competition.active = 1 " +
                    ((optimus.getUser_2().placement_categories.size() > 0) ? " AND delivery_place_placement_category.category_id IN (" + TextUtils.join(",", optimus.getUser_2().placement_categories) + ")" : "");

            cCompetitionItem = db_readonly.rawQuery(Query, null);
        } catch (Exception ex) {
            // A failure returns null without logging.
            cCompetitionItem = null;
        }

        return cCompetitionItem;
    }

    /**
     * Finds the first competitor item whose barcode contains the given text and returns it as a
     * JSON object with category and competitor fields; it returns null when nothing matches or an
     * error occurs.
     */
    public static JsonNode Get_Competition_Item_By_Barcode(String Barcode) {
        ObjectNode oCompetitionItem = null;
        try {
            // The barcode match is a substring LIKE, so a partial barcode can match several items,
            // and only the first row is used; the category join follows the same rules as in
            // Get_Competition_Item.
            String Query =
                    "SELECT competition_item.item_id AS product_id, competition_item.name AS product_name, competition_item.competition_id AS competition_id, competition.name AS competition_name, delivery_place_placement_category.category_id, delivery_place_placement_category.name AS category_name " +
                    " FROM competition_item " +
                    " INNER JOIN competition ON competition_item.competition_id = competition.competition_id " +
                    " LEFT JOIN delivery_place_placement_category ON competition_item.account_id = delivery_place_placement_category.account_id AND competition_item.item_id IN (SELECT json_extract(p.value, '$.pID') FROM json_each(json_extract(delivery_place_placement_category.data, '$.Competition_Products')) p) " +
                    " WHERE competition_item.barcode like '%" + escapeSql(Barcode) + "%' " +
                    " AND competition.active = 1 " +
                    ((optimus.getUser_2().placement_categories.size() > 0) ? " AND delivery_place_placement_category.category_id IN (" + TextUtils.join(",", optimus.getUser_2().placement_categories) + ")" : "");

            Cursor cCompetitionItem = db_readonly.rawQuery(Query, null);
            // The JSON keys rename category_id and category_name to placement_category_id and
            // placement_category_name for callers.
            if (cCompetitionItem.moveToFirst()) {
                oCompetitionItem = optimus.mapperTemp.createObjectNode();
                oCompetitionItem.put("product_id", cCompetitionItem.getLong(cCompetitionItem.getColumnIndex("product_id")));
                oCompetitionItem.put("product_name", cCompetitionItem.getString(cCompetitionItem.getColumnIndex("product_name")));
                oCompetitionItem.put("placement_category_id", cCompetitionItem.getLong(cCompetitionItem.getColumnIndex("category_id")));
                oCompetitionItem.put("placement_category_name", cCompetitionItem.getString(cCompetitionItem.getColumnIndex("category_name")));
                oCompetitionItem.put("competition_id", cCompetitionItem.getLong(cCompetitionItem.getColumnIndex("competition_id")));
                oCompetitionItem.put("competition_name", cCompetitionItem.getString(cCompetitionItem.getColumnIndex("competition_name")));
            }
            cCompetitionItem.close();
        } catch (Exception ex) {

        }

        return oCompetitionItem;
    }

    /**
     * Looks up one competitor item by its local _id; the caller closes the cursor, which is null
     * when the query throws.
     */
    public static Cursor Get_Competition_Item_BylongID(long _id) {
        Cursor cCompetitionItem = null;
        try {
            String Query =
                    "SELECT competition_item.item_id AS product_id, competition_item.name AS product_name, competition_item.competition_id AS competition_id, competition.name AS competition_name " +
                    " FROM competition_item " +
                    " INNER JOIN competition ON competition_item.competition_id = competition.competition_id " +
                    " WHERE competition_item._id = " + _id;

            cCompetitionItem = db_readonly.rawQuery(Query, null);
        } catch (Exception ex) {
            cCompetitionItem = null;
        }

        return cCompetitionItem;
    }

    /**
     * Active competitors offered for out-of-stock reporting: all of the account's competitors, or
     * only those in the user's out_of_stock_competition list when that list is not empty.
     */
    public static Cursor GET_OutOfStock_Competition() {
        Cursor cCompetition = null;
        try {
            // "WHERE active" relies on SQLite treating any non-zero value as true.
            String Query =
                    "SELECT competition_id, name, code " +
                    " FROM competition " +
                    " WHERE active " +
                    " AND account_id = " + optimus.getUser_2().account_id +
                    ((optimus.getUser_2().out_of_stock_competition.size() > 0) ? " AND competition_id IN (" + TextUtils.join(",", optimus.getUser_2().out_of_stock_competition) + ")" : "") +
                    " ";

            cCompetition = db_readonly.rawQuery(Query, null);
        } catch (Exception ex) {
            String MethodName = className + " GET_OutOfStock_Competition";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }

        return cCompetition;
    }



    /**
     * Lists the current user's form entries with option_id 49, newest first by doe, together with
     * the delivery place whose id equals for_item_id and that place's client.
     */
    public static Cursor Get_Product_Placement(Long ProductID, Long ClientID) {
        Cursor c = null;
        try {
            // ProductID and ClientID add filters only when positive, so 0 means no filter. The
            // client filter tests a column of a LEFT JOINed table, so rows with no matching client
            // drop out whenever it is applied.
            String Query =
                    "SELECT form.*, delivery_place.delivery_place_id, delivery_place.name AS delivery_place_name, client.name AS client_name " +
                    " FROM form " +
                    " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id " +
                    " LEFT JOIN client ON delivery_place.client_id = client.client_id " +
                    " WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    " AND form.user_id = " + optimus.getUser_2().id + " " +
                    " AND form.option_id = 49 " +
                    ((ProductID > 0) ? " AND form.for_item_id = " + ProductID : "") +
                    ((ClientID > 0) ? " AND client.client_id = " + ClientID : "") +
                    " ORDER BY form.doe DESC";

            // Errors are swallowed and the caller gets null.
            c = db_readonly.rawQuery(Query, null);
            c.getCount();
        } catch (Exception ex) {

        }

        return c;
    }

    /**
     * Same shape as Get_Product_Placement, but for form rows with option_id 50.
     */
    public static Cursor GET_DeliveryPlace_Product_Prices(Long ProductID, Long ClientID) {
        Cursor c = null;
        try {
            String Query =
                    "SELECT form.*, delivery_place.delivery_place_id, delivery_place.name AS delivery_place_name, client.name AS client_name " +
                    " FROM form " +
                    " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id " +
                    " LEFT JOIN client ON delivery_place.client_id = client.client_id " +
                    " WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    " AND form.user_id = " + optimus.getUser_2().id +
                    ((ProductID > 0) ? " AND form.for_item_id = " + ProductID : "") +
                    ((ClientID > 0) ? " AND client.client_id = " + ClientID : "") +
                    " AND form.option_id = 50 " +
                    " ORDER BY form.doe DESC";

            c = db_readonly.rawQuery(Query, null);
            c.getCount();
        } catch (Exception ex) {

        }

        return c;
    }


    /**
     * Same shape again, for option_id 48; unlike the two methods above it has no try/catch, so
     * query errors reach the caller.
     */
    public static Cursor GET_Placements(Long ProductID, Long ClientID) {
        String Query =
                "SELECT form.*, delivery_place.delivery_place_id, delivery_place.name AS delivery_place_name, client.name AS client_name " +
                " FROM form " +
                " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id " +
                " LEFT JOIN client ON delivery_place.client_id = client.client_id " +
                " WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                " AND form.user_id = " + optimus.getUser_2().id + " " +
                " AND form.option_id = 48 " +
                ((ProductID > 0) ? " AND form.for_item_id = " + ProductID : "") +
                ((ClientID > 0) ? " AND client.client_id = " + ClientID : "") +
                " ORDER BY form.doe DESC";

        Cursor c = db_readonly.rawQuery(Query, null);
        c.getCount();
        return c;
    }



    /**
     * All directions assigned to the current user, by name; the caller closes the cursor.
     */
    public static Cursor Get_Directions() {
        String Query =
                "SELECT direction.* " +
                " FROM direction " +
                " WHERE direction.user_id = " + optimus.getUser_2().id +
                " ORDER BY direction.name ASC";

        Cursor cDirections = db_readonly.rawQuery(Query, null);
        cDirections.getCount();
        return cDirections;
    }

    /**
     * Directions of the current user whose code starts with the given text, since the pattern has
     * a trailing % only; passing "2024" would match every code that begins with those characters.
     */
    public static Cursor Get_DirectionsByDate(String Date) {
        String Query =
                "SELECT direction.* " +
                " FROM direction " +
                " WHERE direction.user_id = " + optimus.getUser_2().id +
                " AND direction.code like '" + escapeSql(Date) + "%'" +
                " ORDER BY direction.name ASC";

        Cursor cDirections = db_readonly.rawQuery(Query, null);
        cDirections.getCount();
        return cDirections;
    }

    /**
     * Directions of the account whose data.delivery_places JSON array holds the given delivery
     * place id.
     */
    public static Cursor Get_DirectionsByDeliveryPlace(long DeliveryPlaceID) {
        Cursor cDirections = null;
        try {
            // json_each turns the array into rows, and EXISTS keeps a direction if any element
            // equals the id, however many times the id appears.
            String Query =
                    "SELECT * " +
                    " FROM direction " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND EXISTS (SELECT * FROM json_each(json_extract(data, '$.delivery_places')) p WHERE p.value = " + DeliveryPlaceID + ") " +
                    " ";

            cDirections = db_readonly.rawQuery(Query, null);
            cDirections.getCount();
        } catch (Exception ex) {

        }

        return cDirections;
    }

    /**
     * Picks the next delivery date for the current order on the given direction, as epoch
     * milliseconds.
     */
    public static Long Get_NextDeliveryDate(long DirectionID) {
        // The default, the next business day from now, is kept when the direction has no delivery
        // days, when none is found within a year, or when an error is caught.
        Long NextDeliveryDate = Common.getNextBusinessDay(new Date(), false);
        try {
            // When DL_Clients reports that the monthly delivery frequency is completed for this
            // order's item and direction, the search starts at the first day of next month instead
            // of tomorrow.
            boolean bMonthlyDelivery = DL_Clients.GET_DeliveryDateFrequencyCompleted(optimus.getOrder().ItemID, DirectionID);

            // The calendar keeps the current time of day, so the result carries today's clock time
            // on the chosen date.
            Calendar c = Calendar.getInstance();
            if (bMonthlyDelivery) {
                // Adding the month before setting the day avoids an overflow: from January 31,
                // adding a month gives the last day of February, and setting the date to 1 gives
                // February 1.
                c.add(Calendar.MONTH, 1);
                c.set(Calendar.DATE, 1);
            } else {
                c.add(Calendar.DATE, 1);
            }

            // Caps the search at one year from now, so a direction whose day list can never be
            // matched cannot loop without end.
            Calendar Plus1Year = Calendar.getInstance();
            Plus1Year.add(Calendar.YEAR, 1);

            // The working days come as Calendar.DAY_OF_WEEK constants, so they can be compared
            // directly with c.get(Calendar.DAY_OF_WEEK).
            ArrayList<Integer> workingDates = GET_DirectionWorkingDates(DirectionID);
            if (workingDates.size() > 0) {
                // Walks forward one day at a time. For example, starting on a Thursday with Monday
                // and Friday as delivery days, Thursday is skipped and Friday is returned.
                while (c.before(Plus1Year)) {
                    if (workingDates.contains(c.get(Calendar.DAY_OF_WEEK))) {
                        NextDeliveryDate = c.getTimeInMillis();
                        break;
                    }

                    c.add(Calendar.DATE, 1);
                }
            }
        } catch (Exception ex) {

        }


        return NextDeliveryDate;
    }


    /**
     * Lists the warehouses linked to the current user, narrowed by the warehouses allowed in the
     * current order's order type and in its direction. It returns null on any error.
     */
    public static Cursor Get_Warehouses() {
        Cursor cWarehouses = null;
        try {
            ArrayList<Long> WarehousesFromOT = new ArrayList<>();
            // The order type id comes from the order's Relations JSON text, which is parsed anew
            // for each check.
            if (optimus.getOrder() != null) {
                // The warehouses array in the order type's data gives the first allow-list; with
                // no order, no OrderTypeID, or no such array, the list stays empty and adds no
                // filter.
                if (optimus.mapperTemp.readTree(optimus.getOrder().Relations).has("OrderTypeID")) {
                    long OT_ID = optimus.mapperTemp.readTree(optimus.getOrder().Relations).get("OrderTypeID").asLong();
                    String Query =
                            "SELECT * " +
                            " FROM order_type " +
                            " WHERE order_type_id = " + OT_ID + " " +
                            " LIMIT 1";

                    Cursor cOrderType = db_readonly.rawQuery(Query, null);
                    if (cOrderType.moveToFirst()) {
                        JsonNode jData = optimus.mapperTemp.readTree(cOrderType.getString(cOrderType.getColumnIndex("data")));
                        if (jData.has("warehouses")) {
                            if (jData.get("warehouses").size() > 0) {
                                for (JsonNode jayID : jData.get("warehouses")) {
                                    WarehousesFromOT.add(jayID.asLong());
                                }
                            }
                        }
                    }
                    cOrderType.close();
                }
            }

            // The direction's data.warehouses array gives the second allow-list, read the same
            // way.
            ArrayList<Long> WarehousesFromDirection = new ArrayList<>();
            if (optimus.getOrder() != null) {
                if (optimus.mapperTemp.readTree(optimus.getOrder().Relations).has("Direction_ID")) {
                    long Direction_ID = optimus.mapperTemp.readTree(optimus.getOrder().Relations).get("Direction_ID").asLong();
                    String Query =
                            "SELECT * " +
                            " FROM direction " +
                            " WHERE direction_id = " + Direction_ID + " " +
                            " LIMIT 1";

                    Cursor direction = db_readonly.rawQuery(Query, null);
                    if (direction.moveToFirst()) {
                        JsonNode jData = optimus.mapperTemp.readTree(direction.getString(direction.getColumnIndex("data")));
                        if (jData.has("warehouses")) {
                            if (jData.get("warehouses").size() > 0) {
                                for (JsonNode jayID : jData.get("warehouses")) {
                                    WarehousesFromDirection.add(jayID.asLong());
                                }
                            }
                        }
                    }
                    direction.close();
                }
            }

            // Both filters are ANDed, so when both lists exist the result is their intersection:
            // an order type allowing 1, 2 and 3 with a direction allowing 2 and 4 leaves only
            // warehouse 2, and only if the user is linked to it. Rows are ordered by the user's
            // warehouse priority, then the warehouse's own priority, then by name.
            String Query =
                    "SELECT warehouse.* " +
                    " FROM warehouse " +
                    " INNER JOIN warehouse_user ON warehouse.warehouse_id = warehouse_user.warehouse_id " +
                    " WHERE warehouse_user.user_id = " + optimus.getUser_2().id +
                    ((WarehousesFromOT.size() > 0) ? " AND warehouse.warehouse_id IN (" + TextUtils.join(",", WarehousesFromOT) + ") " : " ") +
                    ((WarehousesFromDirection.size() > 0) ? " AND warehouse.warehouse_id IN (" + TextUtils.join(",", WarehousesFromDirection) + ") " : " ") +
                    " ORDER BY warehouse_user.priority DESC, warehouse.priority DESC, warehouse.name ASC";

            cWarehouses = db_readonly.rawQuery(Query, null);
            cWarehouses.getCount();
        } catch (Exception ex) {

        }

        return cWarehouses;
    }

    /**
     * Suppliers of the current account assigned to the current user, by name; the caller gets null
     * on error.
     */
    public static Cursor Get_Suppliers() {
        Cursor cSuppliers = null;
        try {
            String Query = "SELECT * FROM supplier " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND user_id = " + optimus.getUser_2().id +
                    " ORDER BY name ASC";

            cSuppliers = db_readonly.rawQuery(Query, null);
            cSuppliers.getCount();
        } catch (Exception ex) {

        }

        return cSuppliers;
    }

    /**
     * Every currency row, by name, with no account filter.
     */
    public static Cursor Get_Currency() {
        Cursor cCurrency = null;
        try {
            String Query = "SELECT * FROM currency ORDER BY name ASC";

            cCurrency = db_readonly.rawQuery(Query, null);
            cCurrency.getCount();
        } catch (Exception ex) {

        }

        return cCurrency;
    }


    /**
     * Active placement categories of the account whose name contains the search, with all columns
     * and no user category restriction, unlike GET_Placement_Categories.
     */
    public static Cursor Get_Delivery_Placement_Categories(String Search) {
        String Query =
                "SELECT * " +
                " FROM delivery_place_placement_category " +
                " WHERE active = 1 " +
                " AND account_id = " + optimus.getUser_2().account_id +
                " AND name LIKE '%" + escapeSql(Search) + "%' " +
                " ORDER BY name";

        Cursor cPlacementsCategories = db_readonly.rawQuery(Query, null);
        cPlacementsCategories.getCount();
        return cPlacementsCategories;
    }


    /**
     * All placement types, by name, with no account filter.
     */
    public static Cursor Get_Placement_Types() {
        String Query = "SELECT * FROM placement_type ORDER BY name";

        Cursor cPlacements = db_readonly.rawQuery(Query, null);
        cPlacements.getCount();
        return cPlacements;
    }


    /**
     * Product types of the current account, by name; the caller gets null on error.
     */
    public static Cursor Get_ProductTypes() {
        Cursor cProductTypes = null;
        try {
            String Query = "SELECT * FROM product_type " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " ORDER BY name ASC";

            cProductTypes = db_readonly.rawQuery(Query, null);
            cProductTypes.getCount();
        } catch (Exception ex) {

        }

        return cProductTypes;
    }


    /**
     * Lists the account's order types, optionally narrowed by two account or user switches that
     * collect allowed order type ids into one list.
     */
    public static Cursor Get_Order_Types() {
        Cursor cOrderTypes = null;
        try {
            ArrayList<Long> OT_IDs = new ArrayList<>();

            // With APPLY_ORDERING_RESTRICTIONS on in the user's data and a delivery place on the
            // order, order type ids are taken from the place's ordering_restrictions entries whose
            // dates hold today.
            if (optimus.getUser_2().data.has("APPLY_ORDERING_RESTRICTIONS") && optimus.getUser_2().data.get("APPLY_ORDERING_RESTRICTIONS").asBoolean()) {
                if (optimus.getOrder() != null && optimus.getOrder().delivery_place != null) {
                    // Truncates the current time to local midnight, so the LIKE test matches the
                    // day's midnight timestamp written as text anywhere in the entry's dates JSON.
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);

                    // json_each expands ordering_restrictions into one row per entry, so one
                    // delivery place can add several order type ids.
                    String Query = "SELECT json_extract(p.value, '$.order_type_id') " +
                            " FROM delivery_place, json_each(json_extract(data, '$.ordering_restrictions')) p" +
                            " WHERE account_id = " + optimus.getUser_2().account_id +
                            " AND json_extract(p.value, '$.dates') like '%" + now.getTimeInMillis() +
                            "%' AND delivery_place_id = " + optimus.getOrder().delivery_place.DeliveryPlaceID;

                    Cursor ordering_restrictions = db_readonly.rawQuery(Query, null);
                    while (ordering_restrictions.moveToNext()) {
                        OT_IDs.add(ordering_restrictions.getLong(0));
                    }
                    ordering_restrictions.close();
                }
            }


            // With FILTER_ORDER_TYPE_BY_DISCOUNT on in the account data and a client on the order,
            // the distinct order types found in that client's discount rows are added to the same
            // list.
            if (optimus.getUser_2().account_data.has("FILTER_ORDER_TYPE_BY_DISCOUNT") && optimus.getUser_2().account_data.get("FILTER_ORDER_TYPE_BY_DISCOUNT").asBoolean()) {
                if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                    String Query = "SELECT DISTINCT(order_type_id) " +
                            " FROM discount " +
                            " WHERE account_id = " + optimus.getUser_2().account_id +
                            " AND client_id = " + optimus.getOrder().client.ClientID;

                    Cursor licence_subscriptions = db_readonly.rawQuery(Query, null);
                    while (licence_subscriptions.moveToNext()) {
                        OT_IDs.add(licence_subscriptions.getLong(0));
                    }

                    // When neither step found any id, 0 is added so that the IN filter is still
                    // applied below, leaving only an order type whose id is 0 instead of every
                    // type. When the restriction step already added ids, the 0 is not added.
                    if (OT_IDs.size() == 0) {
                        OT_IDs.add(0L);
                    }

                    licence_subscriptions.close();
                }
            }

            // Ids gathered by both steps are combined in one IN list, so a type allowed by either
            // step is returned; with an empty list, all the account's order types are returned.
            String Query = "SELECT * FROM order_type WHERE account_id = " + optimus.getUser_2().account_id +
                    ((OT_IDs.size() > 0) ? " AND order_type_id IN (" + TextUtils.join(",", OT_IDs) + ") " : "") +
                    " ORDER BY name";

            cOrderTypes = db_readonly.rawQuery(Query, null);
            cOrderTypes.getCount();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return cOrderTypes;
    }


    public static Cursor Get_Document_Types() {
        Cursor cDocumentTypes = null;
        try {
            String Query = "SELECT * FROM document_type " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " ORDER BY name";

            cDocumentTypes = db_readonly.rawQuery(Query, null);
            cDocumentTypes.getCount();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return cDocumentTypes;
    }


    /**
     * Returns data.min_order_value of the order type with the given code, or 0 when the type, the
     * key or the lookup is missing or fails.
     */
    public static double get_order_type_min_value(String OT_code) {
        double min_order_value = 0;
        try {
            String Query = "SELECT data FROM order_type " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND code = '" + escapeSql(OT_code) + "' " +
                    " LIMIT 1";

            Cursor cData = db_readonly.rawQuery(Query, null);
            if (cData.getCount() > 0) {
                if (cData.moveToFirst()) {
                    JsonNode jData = optimus.mapperTemp.readTree(cData.getString(0));
                    if (jData.has("min_order_value")) {
                        min_order_value = jData.get("min_order_value").asDouble();
                    }
                }
            }
            cData.close();
        } catch (Exception ex) {

        }

        return min_order_value;
    }


    /**
     * One order type of the current account by id; the caller closes the cursor.
     */
    public static Cursor Get_Order_Type(long order_type_id) {
        String Query = "SELECT * FROM order_type " +
                " WHERE account_id = " + optimus.getUser_2().account_id +
                " AND order_type_id = " + order_type_id +
                " ORDER BY name " +
                " LIMIT 1";

        Cursor cOrderT = db_readonly.rawQuery(Query, null);
        cOrderT.getCount();
        return cOrderT;
    }

    /**
     * Reports whether data.must_select_category is set for the order type.
     */
    public static Boolean check_if_category_must_be_selected(long order_type_id) {
        Boolean rValue = false;
        // COALESCE turns a missing key into 0, and json_extract returns a JSON true as 1, so only
        // a stored true or 1 makes the method return true.
        String Query = "SELECT COALESCE(json_extract(data,'$.must_select_category'), 0) FROM order_type " +
                " WHERE account_id = " + optimus.getUser_2().account_id +
                " AND order_type_id = " + order_type_id +
                " ORDER BY name " +
                " LIMIT 1";

        Cursor cData = db_readonly.rawQuery(Query, null);
        if (cData.moveToFirst()) {
            rValue = cData.getInt(0) == 1;
        }

        cData.close();
        return rValue;
    }

    /**
     * One form row with option_id 49, with the name and address of its delivery place; the inner
     * join drops the row when the place is missing.
     */
    public static Cursor GET_DeliveryPlace_Placement(Long _id) {
        String Query = "SELECT form.*, delivery_place.name, delivery_place.address " +
                " FROM form" +
                " INNER JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id" +
                " WHERE form._id = " + _id +
                " AND form.option_id = 49" +
                " LIMIT 1";

        Cursor cData = db_readonly.rawQuery(Query, null);
        cData.getCount();
        return cData;
    }

    /**
     * The same lookup for a form row with option_id 50.
     */
    public static Cursor GET_DeliveryPlace_Product_Price(Long _id) {
        String Query = "SELECT form.*, delivery_place.name, delivery_place.address " +
                "FROM form " +
                "INNER JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id " +
                "WHERE form._id = " + _id +
                " AND form.option_id = 50" +
                " LIMIT 1";

        Cursor cData = db_readonly.rawQuery(Query, null);
        cData.getCount();
        return cData;
    }

    /**
     * One form row of any option_id, with its delivery place and that place's client; both joins
     * are inner, so the row is returned only when both exist.
     */
    public static Cursor GET_Placement(Long _id) {
        String Query = "SELECT form.*, delivery_place.name, delivery_place.address, client.name as client_name " +
                " FROM form" +
                " INNER JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id" +
                " INNER JOIN client ON delivery_place.client_id = client.client_id " +
                " WHERE form._id = " + _id +
                " LIMIT 1";

        Cursor cData = db_readonly.rawQuery(Query, null);
        cData.getCount();
        return cData;
    }

    /**
     * Finds documents of Type 102 tied to the given form row, matched by comparing document.name
     * with the id written as text.
     */
    public static Cursor GET_DeliveryPlace_Placement_Documents(Long _id) {
        String Query = "SELECT document._id " +
                " FROM document " +
                " WHERE document.name = '" + _id + "' " +
                " AND Type = 102 " +
                " ";

        return db_readonly.rawQuery(Query, null);
    }

    /**
     * The same lookup for documents of Type 101.
     */
    public static Cursor GET_Placement_Documents(Long _id) {
        String Query = "SELECT document._id " +
                " FROM document " +
                " WHERE document.name = '" + _id + "' " +
                " AND Type = 101 " +
                " ";

        return db_readonly.rawQuery(Query, null);
    }





    /**
     * Global search that merges products, clients and delivery places into one cursor, with a
     * fixed section number and a localized section name on each row.
     */
    public static Cursor GET(String Search) {
        StringBuilder sbSearch = new StringBuilder();
        if (Search != null && !TextUtils.isEmpty(Search.trim())) {
            // Every space-separated word must appear in the name: "milk 1l" gives name LIKE
            // '%milk%' AND name LIKE '%1l%'. Two adjacent spaces give an empty word, whose '%%'
            // pattern matches any name.
            String[] arr = Search.split(" ");
            for (String s : arr) {
                if (sbSearch.length() > 0)
                    sbSearch.append(" AND ");

                sbSearch.append(" name LIKE '%");
                sbSearch.append(escapeSql(s));
                sbSearch.append("%' ");
            }
        }

        // The whole, unsplit search text is also matched against code, and for products against
        // barcode, as an alternative to the word test. UNION drops rows that are identical across
        // all columns, and the final ORDER BY name sorts the combined result.
        String Query =
                "SELECT 4 AS section, '" + optimus.getInstance().getString(R.string.SECTION_PRODUCTS_NAME) + "' AS section_name," +
                        " product._id AS _id, product.name AS name, product.product_id AS ID, 0 AS ClientID, " +
                        " product.code AS code " +
                        " FROM product " +
                        " WHERE product.account_id = " + optimus.getUser_2().account_id +
                        (Search != null && !TextUtils.isEmpty(Search.trim()) ? " AND ((" + sbSearch.toString() + ") OR product.code LIKE '%" + escapeSql(Search) + "%' OR product.barcode LIKE '%" + escapeSql(Search) + "%')" : "") +
                        " AND product.active = 1 " +
                        " GROUP BY product.product_id " +

                        " UNION " +

                        " SELECT 1 AS section, '" + optimus.getInstance().getString(R.string.SECTION_CLIENTS_NAME) + "' AS section_name, " +
                        " client._id AS _id, client.name AS name, client.client_id AS ID, client.client_id AS ClientID, client.code AS code " +
                        " FROM client " +
                        " WHERE client.account_id = " + optimus.getUser_2().account_id +
                        (Search != null && !TextUtils.isEmpty(Search.trim()) ? " AND ((" + sbSearch.toString() + ") OR client.code LIKE '%" + escapeSql(Search) + "%')" : "") +
                        " AND client.active = 1 " +
                        " AND client.user_id = " + optimus.getUser_2().id +

                        " UNION " +

                        " SELECT 5 AS section, '" + optimus.getInstance().getString(R.string.SECTION_DELIVERY_PLACES_NAME) + "' AS section_name, " +
                        " delivery_place._id AS _id, delivery_place.name AS name, delivery_place.delivery_place_id AS ID, delivery_place.client_id AS ClientID, delivery_place.code AS code " +
                        " FROM delivery_place " +
                        " WHERE delivery_place.account_id = " + optimus.getUser_2().account_id +
                        (Search != null && !TextUtils.isEmpty(Search.trim()) ? " AND ((" + sbSearch.toString() + ") OR delivery_place.code LIKE '%" + escapeSql(Search) + "%')" : "") +
                        " AND delivery_place.active = 1 " +
                        " AND delivery_place.user_id = " + optimus.getUser_2().id +

                        " ORDER BY name " +
                        "";


        // Since every part of the UNION selects the same column names, the caller reads section,
        // section_name, _id, name, ID, ClientID and code from each row.
        Cursor cAll = db_readonly.rawQuery(Query, null);
        cAll.getCount();
        return cAll;
    }


    /**
     * Active free-product action rules of the account; the caller closes the cursor, which is null
     * when the query throws.
     */
    public static Cursor GET_Products_Free_Action_Rules() {
        Cursor cData = null;
        try {
            String Query = "SELECT * FROM product_free_action_rules" +
                    " WHERE active" +
                    " AND account_id = " + optimus.getUser_2().account_id;

            cData = db_readonly.rawQuery(Query, null);
            cData.getCount();
        } catch (Exception ex) {
            String MethodName = "GET_Products_Free_Action_Rules";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return cData;
    }


    /**
     * Tags defined for the given option in the current account; null on error.
     */
    public static Cursor GET_Tags(long option_id) {
        Cursor tags = null;
        try {
            String Query = "SELECT * FROM tag " +
                    " WHERE option_id = " + option_id +
                    " AND account_id = " + optimus.getUser_2().account_id;

            tags = db_readonly.rawQuery(Query, null);
        } catch (Exception ex) {
            String MethodName = className + " GET_Tags";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return tags;
    }


    /**
     * Attributes defined for the given option in the current account; null on error.
     */
    public static Cursor GET_Attributes(long option_id) {
        Cursor attributes = null;
        try {
            String Query = "SELECT * FROM attribute " +
                    " WHERE option_id = " + option_id +
                    " AND account_id = " + optimus.getUser_2().account_id;

            attributes = db_readonly.rawQuery(Query, null);
        } catch (Exception ex) {
            String MethodName = className + " GET_Attributes";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return attributes;
    }

    /**
     * Possible values of one attribute, with no account filter; null on error.
     */
    public static Cursor GET_Attribute_Values(long attribute_id) {
        Cursor values = null;
        try {
            String Query = "SELECT * FROM attribute_value " +
                    " WHERE attribute_id = " + attribute_id;
            values = db_readonly.rawQuery(Query, null);
        } catch (Exception ex) {
            String MethodName = className + " GET_Attribute_Values";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return values;
    }

    /**
     * Stores the value chosen for an attribute on an item in attribute_value_log, keeping one row
     * per (attribute_id, item_id) pair. It returns 1 on success and -1 on failure.
     */
    public static int AddOrUpdate_Attribute(long attribute_id, long attribute_value_id, long item_id) {
        int rValue = -1;
        try {
            ContentValues item = new ContentValues();
            item.put("attribute_value_id", attribute_value_id);
            item.put("attribute_id", attribute_id);
            item.put("item_id", item_id);
            item.put("data", "{}");
            item.put("active", 1);
            item.put("doe", new Date().getTime());
            item.put("sync", 0);

            // An existing row for the pair is overwritten, including a new doe and sync = 0, so
            // Sync sends it again.
            int affected = db.update("attribute_value_log", item, "attribute_id = ? AND item_id = ?", new String[]{Long.toString(attribute_id), Long.toString(item_id)});
            if (affected == 0) {
                // Only a new row gets attribute_value_log_id 0; Sync later replaces that id with
                // the server's id or a negative marker.
                item.put("attribute_value_log_id", 0);
                db.insert("attribute_value_log", null, item);
            }

            rValue = 1;
        } catch (Exception ex) {
            String MethodName = className + " AddOrUpdate_Attribute";
            optimus.AddError(MethodName, ex.getMessage(), ex);
            rValue = -1;
        }

        return rValue;
    }

    /**
     * Soft-deletes one form row with option_id 49: it stays in the table with is_deleted = 1 and
     * active = 0, and sync is cleared. It returns 1 on success and 0 on failure.
     */
    public static int DELETE_DeliveryPlace_Placement(Long DP_PlacementID) {
        int rValue = 0;
        try {
            // The option_id condition means a _id that belongs to another kind of form row is left
            // untouched.
            db.execSQL("UPDATE form SET is_deleted = 1, active = 0, sync = 0 WHERE form._id = " + DP_PlacementID + " AND option_id = 49;");
            rValue = 1;
        } catch (Exception ex) {
            String MethodName = "DELETE_DeliveryPlace_Placement";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }

        return rValue;
    }

    /**
     * The same soft delete for form rows with option_id 50.
     */
    public static int DELETE_DeliveryPlace_Product_Price(Long PriceListID) {
        int rValue = 0;
        try {
            db.execSQL("UPDATE form SET is_deleted = 1, active = 0, sync = 0 WHERE form._id = " + PriceListID + " AND option_id = 50;");
            rValue = 1;
        } catch (Exception ex) {
            String MethodName = "DELETE_DeliveryPlace_Product_Price";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }

        return rValue;
    }

    /**
     * The same soft delete for form rows with option_id 48.
     */
    public static int DELETE_Placement(Long ProductPlacementID) {
        int rValue = 0;
        try {
            db.execSQL("UPDATE form SET is_deleted = 1, active = 0, sync = 0 WHERE form._id = " + ProductPlacementID + " AND option_id = 48;");

            // The broadcast is sent only after the update succeeds, so listeners can refresh their
            // views; when execSQL throws, no broadcast is sent.
            Common.send_broadcast("PLACEMENT_DELETED", null, null);
            rValue = 1;
        } catch (Exception ex) {
            String MethodName = "DELETE_Placement";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }

        return rValue;
    }

    /**
     * Upserts the current user's row with the given JSON as its data. Sync later reads that data
     * and posts it whenever it holds a signature key. It returns 1 on success and -1 when anything
     * throws, without logging.
     */
    public static int UpdateUserSignature(JsonNode jData) {
        int rValue = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", optimus.getUser_2().id);
            values.put("access_level_id", optimus.getUser_2().access_level_id);
            values.put("account_id", optimus.getUser_2().account_id);
            values.put("firstname", optimus.getUser_2().first_name);
            values.put("lastname", optimus.getUser_2().last_name);
            values.put("email_address", optimus.getUser_2().email_address);
            values.put("data", jData.toString());
            values.put("active", 1);
            values.put("doe", System.currentTimeMillis());
            values.put("sync", 0);

            // The update is matched by user_id only; an insert follows only when no row was
            // changed.
            int rowsAffected = db.update("user", values, "user_id = ?", new String[]{Long.toString(optimus.getUser_2().id)});
            if (rowsAffected == 0) {
                db.insert("user", null, values);
            }

            rValue = 1;
        } catch (Exception ex) {

        }

        return rValue;
    }


    /**
     * Builds the list of possible destinations for a communication type as a JSON array of item_id
     * and item_name objects; an unknown type gives an empty array.
     */
    public static JsonNode GET_DestinationItems(int CommunicationTypeID) {
        ArrayNode Items = JsonNodeFactory.instance.arrayNode();
        Cursor cItems = null;
        try {
            switch (CommunicationTypeID) {
                // The result follows the order of OPTIMUS-USERS. The nested loop compares every
                // user with every id in user_list, so an id listed twice adds that user twice.
                case 3: {
                    // Users that are both known and present in the shared user list
                    JsonNode oShared = optimus.currentUser.data.get("shared");
                    JsonNode OPTIMUS_USERS = oShared.get("OPTIMUS-USERS");
                    JsonNode user_list = oShared.get("user_list");
                    for (JsonNode oUser : OPTIMUS_USERS) {
                        for (JsonNode oID : user_list) {
                            if (oID.asLong() == oUser.get("id").asLong()) {
                                ObjectNode oNode = JsonNodeFactory.instance.objectNode();
                                oNode.put("item_id", oUser.get("id").asLong());
                                oNode.put("item_name", oUser.get("name").asText());
                                Items.add(oNode);
                            }
                        }
                    }
                    break;
                }
                // The cursor cases only run their query here; the rows are copied into JSON by the
                // shared loop after the switch.
                case 38: {
                    String Query = "SELECT client_id AS item_id, name AS item_name FROM client " +
                            " WHERE account_id = " + optimus.currentUser.account_id +
                            " AND user_id = " + optimus.currentUser.id +
                            " AND active = 1 ";

                    cItems = db_readonly.rawQuery(Query, null);
                    break;
                }
                case 18: {
                    String Query = "SELECT delivery_place_id AS item_id, name AS item_name FROM delivery_place " +
                            " WHERE account_id = " + optimus.currentUser.account_id +
                            " AND user_id = " + optimus.currentUser.id +
                            " AND active = 1 ";

                    cItems = db_readonly.rawQuery(Query, null);
                    break;
                }
                case 31: {
                    String Query = "SELECT location_id AS item_id, name AS item_name FROM location " +
                            " WHERE account_id = " + optimus.currentUser.account_id +
                            " AND user_id = " + optimus.currentUser.id +
                            " AND active = 1 ";

                    cItems = db_readonly.rawQuery(Query, null);
                    break;
                }
                case 35: {
                    String Query = "SELECT warehouse.warehouse_id AS item_id, warehouse.name AS item_name FROM warehouse " +
                            " JOIN warehouse_user ON warehouse_user.warehouse_id = warehouse.warehouse_id " +
                            " WHERE warehouse.account_id = " + optimus.currentUser.account_id +
                            " AND warehouse_user.user_id = " + optimus.currentUser.id +
                            " AND active = 1 ";

                    cItems = db_readonly.rawQuery(Query, null);
                    break;
                }
                // Hosts come from the shared JSON, not from a table. Each name joins the host's
                // name and description with a space.
                case 55: {
                    JsonNode oShared = optimus.currentUser.data.get("shared");
                    JsonNode hosts = oShared.get("hosts");
                    for (JsonNode oHost : hosts) {
                        ObjectNode oNode = JsonNodeFactory.instance.objectNode();
                        oNode.put("item_id", oHost.get("id").asLong());
                        oNode.put("item_name", oHost.get("name").asText() + " " + oHost.get("description").asText());
                        // cost_center_id is 0 when the key is absent or its text is empty, so
                        // every host node carries the field.
                        oNode.put("cost_center_id", (oHost.has("cost_center_id") && !TextUtils.isEmpty(oHost.get("cost_center_id").asText()) ? oHost.get("cost_center_id").asLong() : 0));
                        Items.add(oNode);
                    }
                    break;
                }
                // Contacts are filtered by account only, not by user, and the name joins first and
                // last name with a space.
                case 61: {
                    String Query = "SELECT contact_id AS item_id, first_name || ' ' || last_name AS item_name FROM contact " +
                            " WHERE account_id = " + optimus.currentUser.account_id +
                            " AND active = 1 ";

                    cItems = db_readonly.rawQuery(Query, null);
                    break;
                }
            }

            // Converts the rows of whichever query ran; moveToFirst returns false on an empty
            // cursor, so no rows add nothing.
            if (cItems != null && cItems.moveToFirst() && CommunicationTypeID != 3) {
                do {
                    ObjectNode oNode = JsonNodeFactory.instance.objectNode();
                    oNode.put("item_id", cItems.getLong(cItems.getColumnIndex("item_id")));
                    oNode.put("item_name", cItems.getString(cItems.getColumnIndex("item_name")));
                    Items.add(oNode);
                } while (cItems.moveToNext());
            }
        } catch (Exception ex) {
            String MethodName = className + " GET_DestinationItems";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }

        // The cursor is closed after the try block, so it is released even when copying the rows
        // throws.
        if (cItems != null)
            cItems.close();

        return Items;
    }

    /**
     * Expense types of the current account, by name; null on error.
     */
    public static Cursor Get_ExpenseType() {
        Cursor cExpenseTypes = null;
        try {
            String Query = "SELECT * FROM expense_type " +
                    " WHERE account_id = " + optimus.currentUser.account_id +
                    " ORDER BY name ";

            cExpenseTypes = db_readonly.rawQuery(Query, null);
            cExpenseTypes.getCount();
        } catch (Exception ex) {
            String MethodName = className + " Get_ExpenseType";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return cExpenseTypes;
    }

    /**
     * Record types whose data.document_type_id equals the given id.
     */
    public static Cursor GET_RecordType(Integer document_type_id) {
        Cursor cData = null;
        try {
            String Query = "SELECT * FROM record_type " +
                    " WHERE account_id = " + optimus.currentUser.account_id +
                    " AND json_extract(data, '$.document_type_id') = " + document_type_id +
                    " ORDER BY name ";

            cData = db_readonly.rawQuery(Query, null);
            cData.getCount();
        } catch (Exception ex) {
            String MethodName = className + " GET_RecordType";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return cData;
    }


    /**
     * Approvement types of the current account, by name; null on error.
     */
    public static Cursor GET_ApprovementType() {
        Cursor cData = null;
        try {
            String Query = "SELECT * FROM approvement_type " +
                    " WHERE account_id = " + optimus.currentUser.account_id +
                    " ORDER BY name ";

            cData = db_readonly.rawQuery(Query, null);
            cData.getCount();
        } catch (Exception ex) {
            String MethodName = className + " GET_ApprovementType";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return cData;
    }

    /**
     * One record type by id within the current account.
     */
    public static Cursor GET_RecordTypeById(Integer record_type_id) {
        Cursor cData = null;
        try {
            String Query = "SELECT * FROM record_type " +
                    " WHERE account_id = " + optimus.currentUser.account_id +
                    " AND record_type_id = " + record_type_id +
                    " LIMIT 1 ";

            cData = db_readonly.rawQuery(Query, null);
            cData.getCount();
        } catch (Exception ex) {
            String MethodName = className + " GET_RecordType";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return cData;
    }

    /**
     * Record causes whose data.document_type_id equals the given id.
     */
    public static Cursor GET_RecordCause(Integer document_type_id) {
        Cursor cData = null;
        try {
            String Query = "SELECT * FROM record_cause " +
                    " WHERE account_id = " + optimus.currentUser.account_id +
                    " AND json_extract(data, '$.document_type_id') = " + document_type_id +
                    " ORDER BY name ";

            cData = db_readonly.rawQuery(Query, null);
            cData.getCount();
        } catch (Exception ex) {
            String MethodName = className + " GET_RecordCause";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return cData;
    }

    /**
     * Returns the uid of every row in bluetooth_scanner, or an empty list when there are none or
     * the read fails.
     */
    public static ArrayList<String> GET_PairedDevices() {
        ArrayList<String> theDevices = new ArrayList<>();
        try {
            String Query = "SELECT * FROM bluetooth_scanner";
            Cursor cData = db_readonly.rawQuery(Query, null);
            if (cData != null && cData.getCount() > 0) {
                while (cData.moveToNext()) {
                    theDevices.add(cData.getString(cData.getColumnIndex("uid")));
                }
            }
            if (cData != null)
                cData.close();
        } catch (Exception ex) {
            String MethodName = className + " GET_PairedDevices";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return theDevices;
    }

    /**
     * Turns the direction's data.delivery_days flags into Calendar day-of-week constants for
     * Get_NextDeliveryDate; an empty list means no day is set.
     */
    public static ArrayList<Integer> GET_DirectionWorkingDates(long DirectionID) {
        ArrayList<Integer> workingDates = new ArrayList<>();
        try {
            String Query = "SELECT data " +
                    " FROM direction " +
                    " WHERE user_id = " + optimus.getUser_2().id +
                    " AND direction_id = " + DirectionID + " " +
                    " LIMIT 1";

            Cursor cDirection = db_readonly.rawQuery(Query, null);
            if (cDirection.moveToFirst()) {
                // Only the current user's direction is read, so another user's direction id yields
                // an empty list.
                JsonNode direction_data = optimus.mapperTemp.readTree(cDirection.getString(0));
                if (direction_data.has("delivery_days")) {
                    // Each weekday key is read on its own, and the checks run in a fixed order,
                    // Monday first.
                    if (direction_data.get("delivery_days").get("monday").asBoolean())
                        workingDates.add(Calendar.MONDAY);

                    if (direction_data.get("delivery_days").get("tuesday").asBoolean())
                        workingDates.add(Calendar.TUESDAY);

                    if (direction_data.get("delivery_days").get("wednesday").asBoolean())
                        workingDates.add(Calendar.WEDNESDAY);

                    if (direction_data.get("delivery_days").get("thursday").asBoolean())
                        workingDates.add(Calendar.THURSDAY);

                    if (direction_data.get("delivery_days").get("friday").asBoolean())
                        workingDates.add(Calendar.FRIDAY);

                    if (direction_data.get("delivery_days").get("saturday").asBoolean())
                        workingDates.add(Calendar.SATURDAY);

                    if (direction_data.get("delivery_days").get("sunday").asBoolean())
                        workingDates.add(Calendar.SUNDAY);
                }
            }
            cDirection.close();
        } catch (Exception ex) {

        }

        return workingDates;
    }

    /**
     * Returns the id, name and code of an order type as JSON, or null when the id is unknown or an
     * error occurs.
     */
    public static JsonNode GET_OrderType(long order_type_id) {
        JsonNode rValue = null;
        try {
            String Query = "SELECT order_type_id, name, code FROM order_type WHERE order_type_id = " + order_type_id +
                    " LIMIT 1 ";
            Cursor cOrderT = db_readonly.rawQuery(Query, null);
            if (cOrderT != null && cOrderT.getCount() > 0) {
                rValue = Common.cur2JsonNode(cOrderT);
            }
            cOrderT.close();
        } catch (Exception ex) {
            String MethodName = className + " GET_OrderType";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return rValue;
    }


    /**
     * Returns the id, name and code of a warehouse as JSON, or null when the id is unknown or an
     * error occurs.
     */
    public static JsonNode GET_Warehouse(long warehouse_id) {
        JsonNode rValue = null;
        try {
            String Query = "SELECT warehouse_id, name, code FROM warehouse WHERE warehouse_id =  " + warehouse_id +
                    " LIMIT 1 ";
            Cursor cWarehouse = db_readonly.rawQuery(Query, null);
            if (cWarehouse != null && cWarehouse.getCount() > 0) {
                rValue = Common.cur2JsonNode(cWarehouse);
            }
            cWarehouse.close();
        } catch (Exception ex) {
            String MethodName = className + " GET_Warehouse";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return rValue;
    }


    /**
     * Maps a payment method to the payment method of another account that has the same
     * description.
     */
    public static JsonNode GET_PaymentMethodJoined(long account_id, long ID) {
        JsonNode rValue = null;
        try {
            // Self-join: pm is the given method and _pm is any method with the same description in
            // account_id, so several matches are possible when descriptions repeat.
            String Query = "SELECT _pm.payment_method_id, _pm.name " +
                    " FROM payment_method pm " +
                    " JOIN payment_method _pm ON pm.description = _pm.description " +
                    " WHERE pm.payment_method_id = " + ID +
                    " AND _pm.account_id = " + account_id;

            Cursor cPaymentMethod = db_readonly.rawQuery(Query, null);
            if (cPaymentMethod != null && cPaymentMethod.getCount() > 0) {
                rValue = Common.cur2JsonNode(cPaymentMethod);
            }
            cPaymentMethod.close();
        } catch (Exception ex) {
            String MethodName = className + " GET_PaymentMethodJoined";
            optimus.AddError(MethodName, ex.getMessage(), ex);
        }
        return rValue;
    }




    /**
     * Pushes local changes to the server in three independent steps: the user, client and delivery
     * place batch, then one competitor value row, then one attribute log row. It returns null in
     * every path and reports failures through AddError. Because the last two steps send one row
     * per call, repeated calls are needed to drain their queues.
     */
    public static Exception Sync() {
        Cursor cAccount = null;
        Cursor cClients = null;
        Cursor cDP = null;
        Cursor cCI_Values = null;
        Cursor CAttributeValuesLog = null;
        CustomHttpClient httpClient = null;

        JSONArray jClients = new JSONArray();
        JSONArray jLocations = new JSONArray();
        JSONObject jData = null;
        try {
            methodName = "Sync";

            // Unsynced rows are read first: the current user's own row, and the account's clients
            // and delivery places ordered by doe, oldest first.
            String Query = "SELECT * FROM user WHERE account_id = " + optimus.getUser_2().account_id + " AND user_id = " + optimus.getUser_2().id + " AND sync = 0 LIMIT 1";
            cAccount = db_readonly.rawQuery(Query, null);

            Query = "SELECT * FROM client WHERE account_id = " + optimus.getUser_2().account_id + " AND sync = 0 ORDER BY doe ASC";
            cClients = db_readonly.rawQuery(Query, null);

            Query = "SELECT * FROM delivery_place WHERE account_id = " + optimus.getUser_2().account_id + " AND sync = 0 ORDER BY doe ASC";
            cDP = db_readonly.rawQuery(Query, null);

            if (cClients != null & cClients.getCount() > 0) {
                jClients = Common.cur2JsonArray(cClients);
            }
            if (cDP != null & cDP.getCount() > 0) {
                jLocations = Common.cur2JsonArray(cDP);
            }


            // Starts as an empty object, so the signature test below is false when the user row is
            // already synced.
            JsonNode Account = optimus.mapperTemp.createObjectNode();
            if (cAccount != null && cAccount.moveToFirst()) {
                Account = optimus.mapperTemp.readTree(cAccount.getString(cAccount.getColumnIndex("data")));
            }

            // The request is sent only when there is at least one unsynced client or delivery
            // place, or when the user data holds a signature.
            if (cDP.getCount() > 0 || cClients != null && cClients.getCount() > 0 || Account.has("signature")) {
                jData = new JSONObject();
                jData.put("DOE", 0);
                jData.put("Clients", jClients);
                jData.put("DeliveryPlaces", jLocations);
                jData.put("UserData", Account);

                // Create a new HttpClient and Post Header
                String URL = optimus.URL + "Clients/MobileUpdates";

                // The server replies with a JSON object whose status_code decides how local rows
                // are flagged.
                httpClient = new CustomHttpClient();
                String resp = httpClient.post(URL, jData.toString());

                JSONObject jResp = new JSONObject(resp);
                // A reply without status_code leaves every flag as it is, so the same rows are
                // sent again on the next call.
                if (!jResp.isNull("status_code")) {
                    int status_code = jResp.getInt("status_code");
                    ContentValues values = new ContentValues();
                    // Only status 200 puts sync = 1 into the update values; a 400 reply logs the
                    // server's message together with the payload that was sent.
                    switch (status_code) {
                        case 200: {
                            values.put("sync", 1);
                            break;
                        }
                        case 400: {
                            String Message = jResp.getString("message");
                            Exception se = new Exception(Message);
                            optimus.AddError("Sync Clients DeliveryPlaces locations", jData.toString(), se);
                            break;
                        }
                    }

                    // The three updates run in one transaction, so the delivery places, clients
                    // and user row are flagged together or not at all.
                    db.beginTransaction();
                    try {
                        db.update("delivery_place", values, "account_id=? AND sync=?", new String[]{Long.toString(optimus.getUser_2().account_id), "0"});
                        db.update("client", values, "account_id=? AND sync=?", new String[]{Long.toString(optimus.getUser_2().account_id), "0"});
                        db.update("user", values, "account_id=? AND user_id=? AND sync=?", new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(optimus.getUser_2().id), "0"});
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
            cClients.close();

            // Only the oldest unsynced competitor value row is sent on each call.
            Query = "SELECT * FROM competition_items_value WHERE account_id = " + optimus.getUser_2().account_id + " AND sync = 0 ORDER BY doe ASC LIMIT 1";
            cCI_Values = db_readonly.rawQuery(Query, null);
            if (cCI_Values.moveToFirst()) {
                JSONArray jArr = Common.cur2JsonArray(cCI_Values);
                jData = new JSONObject();
                jData.put("DOE", 0);
                jData.put("items", jArr);

                // Create a new HttpClient and Post Header
                String URL = optimus.URL + "additional/POST_Competitions";

                httpClient = new CustomHttpClient();
                String resp = httpClient.post(URL, jData.toString());

                JSONObject jResp = new JSONObject(resp);
                if (!jResp.isNull("status_code")) {
                    int status_code = jResp.getInt("status_code");
                    ContentValues values = new ContentValues();
                    switch (status_code) {
                        case 400: {
                            String Message = jResp.getString("message");
                            Exception se = new Exception(Message);
                            optimus.AddError("Sync competitions", jData.toString(), se);
                            break;
                        }
                        default: {
                            break;
                        }
                    }


                    // This row is marked synced for any reply that carries a status_code,
                    // including 400, so a rejected row is not sent again.
                    db.beginTransaction();
                    values.put("sync", 1);
                    // The row to flag is found again through the _id stored in the payload that
                    // was just sent.
                    db.update("competition_items_value", values, "_id=?", new String[]{
                            jData.getJSONArray("items").getJSONObject(0).getString("_id")
                    });
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
            cCI_Values.close();


            // Attribute log rows are taken oldest first, one per call, with no account filter.
            CAttributeValuesLog = db_readonly.rawQuery("SELECT * FROM attribute_value_log WHERE sync = 0 ORDER BY doe ASC LIMIT 1", null);


            //ATTRIBUTE LOG
            if (CAttributeValuesLog.moveToFirst()) {
                jData = new JSONObject();
                // The row is sent as a JSON string nested under "item", not as a nested object.
                jData.put("item", Common.cur2JsonObject(CAttributeValuesLog).toString());

                // Create a new HttpClient and Post Header
                String URL = optimus.URL + "attributes/POST_Attribute";

                httpClient = new CustomHttpClient();
                String resp = httpClient.post(URL, jData.toString());

                JSONObject jResp = new JSONObject(resp);
                if (!jResp.isNull("status_code")) {
                    int status_code = jResp.getInt("status_code");
                    ContentValues values = new ContentValues();
                    // On 200 the local row takes the server's id. On 206 or 400 it gets a negative
                    // marker made from the status and the current milliseconds, so that it is
                    // flagged and not sent again.
                    switch (status_code) {
                        case 200: {
                            values.put("attribute_value_log_id", jResp.getJSONObject("obj").getLong("ID"));
                            break;
                        }
                        case 206: {
                            // The marker is the text "-206" followed by the millisecond digits;
                            // for example, 123456 ms would give -206123456. With a 13-digit time
                            // the value has 16 digits, which fits in a long.
                            values.put("attribute_value_log_id", Long.parseLong("-206" + System.currentTimeMillis()));
                            Exception se = new Exception("Empty");
                            optimus.AddError("Sync product free", jData.toString(), se);
                            break;
                        }
                        case 400: {
                            values.put("attribute_value_log_id", Long.parseLong("-400" + System.currentTimeMillis()));
                            String Message = jResp.getString("message");
                            Exception se = new Exception(Message);
                            optimus.AddError("Sync product free", jData.toString(), se);
                            break;
                        }
                    }

                    // sync is set to 1 for any status_code, even one not listed above, in which
                    // case the id stays unchanged.
                    values.put("sync", 1);
                    db.update("attribute_value_log", values, "_id=?", new String[]{
                            new JSONObject(jData.getString("item")).getString("_id")
                    });
                }
            }

            if (!CAttributeValuesLog.isClosed())
                CAttributeValuesLog.close();


        } catch (Exception ex) {
            String MethodName = className + " " + methodName;
            optimus.AddError(MethodName, ex.getMessage(), ex);
        } finally {
            if (cAccount != null)
                cAccount.close();
            if (cClients != null)
                cClients.close();
            if (cDP != null)
                cDP.close();
            if (cCI_Values != null)
                cCI_Values.close();
            if (CAttributeValuesLog != null)
                CAttributeValuesLog.close();
        }

        // Success and failure look the same to the caller; errors are only reported through
        // AddError.
        return null;
    }
}
