package ba.optimus.data;
import ba.optimus.helpers.optimus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.requery.android.database.sqlite.SQLiteDatabase;
import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Reactive sync entry points that run the various data loaders,
 * gated by the current user's permissions.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static JSONArray clients = new JSONArray();
    /**
     * These are read once when the class first loads, so optimus.dbHelper must already be set
     * before any DL_Sync method is used; otherwise class initialisation fails.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    // produkti, asocijacije, pravila akcija, asortimani
    public static Observable<Object> products(Boolean is_complete, Boolean broadcast) {
        // Nothing runs until the Observable is subscribed, and each subscription runs the loaders
        // again on an IO thread. A loader that throws skips the loaders after it and reaches the
        // subscriber as onError.
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The user is fetched again before each loader, so a permission change during the
                // sync affects the loaders that have not run yet. Free action rules depend only on
                // the marketing material permission, not on PRODUCTS.
                if (optimus.getUser_2().PRODUCTS)
                    Load_Products(is_complete, broadcast);

                if (optimus.getUser_2().PRODUCTS)
                    Load_Products_Associations(is_complete, broadcast);

                if (optimus.getUser_2().CAN_MANAGE_MARKETING_MATERIAL)
                    Load_Product_Free_Action_Rules(is_complete, broadcast);

                if (optimus.getUser_2().PRODUCTS)
                    Load_Assortments(is_complete, broadcast);

                // The value only marks completion. It must not be null, because RxJava 2 treats a
                // null from fromCallable as an error.
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // cijene, nabavne cijene, dodatno, tipovi dokumenata
    public static Observable<Object> pricelist(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // One PRODUCTS check covers all four loaders, so they either all run or all are
                // skipped.
                if (optimus.getUser_2().PRODUCTS) {
                    Load_Pricelist(is_complete, broadcast);
                    Load_Purchase_Price_List(is_complete, broadcast);
                    Load_Additional(is_complete, broadcast);
                    Load_DocumentType(is_complete, broadcast);
                }
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // Stock i warehouse stock
    public static Observable<Object> stocks(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (optimus.getUser_2().PRODUCTS) {
                    Load_Stocks(is_complete, broadcast);
                    Load_Warehouse_Stock(is_complete, broadcast);
                }
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // logistika
    public static Observable<Object> logistic(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Logistics has no permission gate, so every user loads directions, warehouses and
                // routes, in this order.
                Load_Directions(is_complete, broadcast);
                Load_Warehouses(is_complete, broadcast);
                Load_Routes(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // task
    public static Observable<Object> task(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (optimus.getUser_2().TASKS)
                    Load_Tasks(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // clients
    public static Observable<Object> clients(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // User associations load before the permission checks and run for every user.
                Load_User_Associations(is_complete, broadcast);
                if (optimus.getUser_2().CLIENTS)
                    Load_Clients(is_complete, broadcast);
                if (optimus.getUser_2().CLIENTS)
                    Load_Clients_Data(is_complete, broadcast);
                if (optimus.getUser_2().CLIENTS)
                    Load_Credit_Limits(is_complete, broadcast);
                if (optimus.getUser_2().LOCATIONS)
                    Load_Locations(is_complete, broadcast);
                if (optimus.getUser_2().DISTRIBUTORS)
                    Load_Distributors(is_complete, broadcast);

                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // messages
    public static Observable<Object> message(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Load_Messages(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // Forms
    public static Observable<Object> form(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Forms and retail product activity always load; only event types depend on the
                // event permission.
                Load_Forms(is_complete, broadcast);
                Load_RetailProductActivity(is_complete, broadcast);

                if (optimus.getUser_2().CAN_MANAGE_EVENT)
                    Load_Event_Types(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // Documents
    public static Observable<Object> document(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Load_Documents(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }
}
