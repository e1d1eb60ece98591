/*
 * Drives data refreshes through DL_Sync in two ways. sync runs, on the calling thread, a sequence
 * of DL_Sync.Load_ calls picked by an integer SyncType, always passing true as the second
 * argument. When none of those calls throws, it broadcasts SYNCHRONIZATION_COMPLETE. startup_sync
 * instead zips nine DL_Sync observables, with false as the second argument, on the RxJava io
 * scheduler and returns at once. Both share the static optimus.SYNCING flag, raised while work
 * runs and cleared afterwards; startup_sync also raises and clears four SyncService working flags,
 * and it skips the run when SYNCING is already true or SYNC_ENABLED is false, while sync checks
 * neither.
 */
package ba.optimus.models;

import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.services.SyncService;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function9;
import io.reactivex.schedulers.Schedulers;

public class Sync {

    /**
     * Runs the loaders for one SyncType; LastUserUpdateDt is only forwarded, boxed, as the first
     * argument of every Load_ call. A SyncType with no case, e.g. 5, loads nothing but still
     * toggles SYNCING and sends the completion broadcast.
     */
    public static void sync(int SyncType,boolean LastUserUpdateDt){
        // Raised before the try and cleared after the catch, so an Exception thrown by any loader
        // still leaves SYNCING false at the end.
        optimus.SYNCING = true;
        try {
            Boolean force = LastUserUpdateDt;
            switch (SyncType) {
                // -7 reloads stock data only, without the PRODUCTS and STOCKS_DISABLED checks that
                // cases 0 and 4 apply.
                case -7:
                    DL_Sync.Load_Stocks(force, true);
                    DL_Sync.Load_Warehouse_Stock(force, true);
                    break;
                // 0 is the full run: loaders go in the order written, and those behind an if run
                // only when that flag on optimus.getUser_2() is true; getUser_2() is called again
                // for each check rather than cached.
                case 0:
                    DL_Sync.Load_User_Associations(force, true);
                    DL_Sync.Load_Clients(force, true);
                    DL_Sync.Load_Clients_Data(force, true);
                    DL_Sync.Load_Credit_Limits(force, true);
                    // Orders here, and both price lists below, are gated by ORDERS; with ORDERS
                    // false they are skipped and the run continues with the rest.
                    if (optimus.getUser_2().ORDERS)
                        DL_Sync.Load_Orders(force, true);
                    DL_Sync.Load_Products(force, true);
                    DL_Sync.Load_Products_Associations(force, true);
                    if (optimus.getUser_2().ORDERS) {
                        DL_Sync.Load_Pricelist(force, true);
                        DL_Sync.Load_Purchase_Price_List(force, true);
                    }
                    DL_Sync.Load_Additional(force, true);
                    DL_Sync.Load_DocumentType(force, true);

                    DL_Sync.Load_Visits(force, true);
                    DL_Sync.Load_Documents(force, true);
                    DL_Sync.Load_Activities(force, true);
                    DL_Sync.Load_Projects(force,true);
                    DL_Sync.Load_Resources(force,true);
                    DL_Sync.Load_Activity_Log(force,true);
                    DL_Sync.Load_Contacts(force, true);
                    DL_Sync.Load_ContactsType(force, true);
                    DL_Sync.Load_Attributes(force, true);
                    DL_Sync.Load_Tags(force, true);
                    DL_Sync.Load_Promotions(force, true);
                    DL_Sync.Load_Planograms(force, true);
                    DL_Sync.Load_RetailProductActivity(force, true);
                    DL_Sync.Load_Suppliers(force, true);
                    DL_Sync.Load_Currency(force, true);
                    DL_Sync.Load_ExpenseType(force, true);
                    DL_Sync.Load_RecordType(force, true);
                    DL_Sync.Load_RecordCause(force,true);
                    DL_Sync.Load_ApprovementType(force,true);


                    if (optimus.getUser_2().ORDERS) {
                        DL_Sync.Load_Directions(force, true);
                    }

                    if (optimus.getUser_2().SURVEYS) {
                        DL_Sync.Load_Polls(force, true);
                    }
                    if (optimus.getUser_2().TASKS) {
                        DL_Sync.Load_Tasks(force, true);
                    }

                    // Warehouses and assortments need PRODUCTS, and stocks need PRODUCTS with
                    // STOCKS_DISABLED false, so PRODUCTS true with STOCKS_DISABLED true loads
                    // warehouses and assortments but no stock.
                    if (optimus.getUser_2().PRODUCTS)
                        DL_Sync.Load_Warehouses(force, true);
                    if (optimus.getUser_2().PRODUCTS)
                        DL_Sync.Load_Assortments(force, true);
                    if (optimus.getUser_2().ROUTES)
                        DL_Sync.Load_Routes(force, true);
                    if (optimus.getUser_2().PRODUCTS && !optimus.getUser_2().STOCKS_DISABLED)
                        DL_Sync.Load_Stocks(force, true);
                    if (optimus.getUser_2().PRODUCTS && !optimus.getUser_2().STOCKS_DISABLED)
                        DL_Sync.Load_Warehouse_Stock(force, true);
                    DL_Sync.Load_Forms(force, true);
                    if (optimus.getUser_2().LOCATIONS) {
                        DL_Sync.Load_Locations(force,true);
                    }
                    if (optimus.getUser_2().CAN_MANAGE_EVENT){
                        DL_Sync.Load_Event_Types(force,true);

                    }

                    if (optimus.getUser_2().CAN_MANAGE_MARKETING_MATERIAL){
                        DL_Sync.Load_Product_Free_Action_Rules(force,true);
                    }

                    if(optimus.getUser_2().DISTRIBUTORS){
                        DL_Sync.Load_Distributors(force,true);
                    }

                    if(optimus.getUser_2().PROCESSES) {
                        DL_Sync.Load_Processes(force, true);
                    }
                    // Messages load last, whatever the flags.
                    DL_Sync.Load_Messages(force, true);
                    break;
                case 2:
                    DL_Sync.Load_Activities(force, true);
                    DL_Sync.Load_Activity_Log(force, true);
                    break;
                // 4 refreshes products; unlike case 0 it loads assortments without checking
                // PRODUCTS, while both stock loaders keep the two checks.
                case 4:
                    DL_Sync.Load_Products(force, true);
                    DL_Sync.Load_Products_Associations(force, true);
                    DL_Sync.Load_Assortments(force, true);
                    if (optimus.getUser_2().PRODUCTS && !optimus.getUser_2().STOCKS_DISABLED)
                        DL_Sync.Load_Stocks(force, true);
                    if (optimus.getUser_2().PRODUCTS && !optimus.getUser_2().STOCKS_DISABLED)
                        DL_Sync.Load_Warehouse_Stock(force, true);
                    break;
                // The single-purpose cases from here on call their loaders with no flag check, so
                // e.g. 33 loads polls even when SURVEYS is false.
                case 6:
                    DL_Sync.Load_Orders(force, true);
                    break;
                case 8:
                    DL_Sync.Load_Documents(force, true);
                    break;
                case 9:
                    DL_Sync.Load_Visits(force, true);
                    break;
                case 15:
                    DL_Sync.Load_Pricelist(force, true);
                    DL_Sync.Load_Purchase_Price_List(force, true);
                    break;
                case 20:
                    DL_Sync.Load_Routes(force, true);
                    DL_Sync.Load_Directions(force, true);
                    break;
                case 31:
                    DL_Sync.Load_Locations(force,true);
                    break;
                case 33:
                    DL_Sync.Load_Polls(force, true);
                    break;
                case 35:
                    DL_Sync.Load_Warehouses(force, true);
                    break;
                case 36:
                    DL_Sync.Load_Forms(force, true);
                    DL_Sync.Load_Event_Types(force,true);
                    break;
                // 38 repeats the four client-related loaders that open case 0.
                case 38:
                    DL_Sync.Load_User_Associations(force, true);
                    DL_Sync.Load_Clients(force, true);
                    DL_Sync.Load_Clients_Data(force, true);
                    DL_Sync.Load_Credit_Limits(force, true);
                    break;
                case 39:
                    DL_Sync.Load_Distributors(force, true);
                    break;
                case 40:
                    DL_Sync.Load_Product_Free_Action_Rules(force, true);
                    break;
                case 45:
                    DL_Sync.Load_Tasks(force, true);
                    break;
                case 46:
                    DL_Sync.Load_Processes(force, true);
                    break;
                case 51:
                    DL_Sync.Load_Attributes(force,true);
                    break;
                case 56:
                    DL_Sync.Load_Resources(force,true);
                    break;
                case 61:
                    DL_Sync.Load_Contacts(force, true);
                    DL_Sync.Load_ContactsType(force, true);
                    break;
                case 67:
                    DL_Sync.Load_Promotions(force, true);
                    break;
                case 69:
                    DL_Sync.Load_Projects(force,true);
                    break;
                case 70:
                    DL_Sync.Load_Messages(force, true);
                    break;
                case 71:
                    DL_Sync.Load_Tags(force, true);
                    break;
                case 72:
                    DL_Sync.Load_Planograms(force, true);
                    break;
                case 73:
                    DL_Sync.Load_RetailProductActivity(force, true);
                    break;
                // -6 reruns eight loaders that case 0 also runs without any flag check.
                case -6:
                    DL_Sync.Load_Additional(force, true);
                    DL_Sync.Load_Currency(force, true);
                    DL_Sync.Load_ExpenseType(force, true);
                    DL_Sync.Load_RecordType(force, true);
                    DL_Sync.Load_RecordCause(force,true);
                    DL_Sync.Load_ApprovementType(force,true);
                    DL_Sync.Load_Suppliers(force, true);
                    DL_Sync.Load_DocumentType(force, true);
                    break;
            }

            // Reached only when no loader threw, so listeners get no completion broadcast for a
            // failed run.
            Common.send_broadcast("SYNCHRONIZATION_COMPLETE", null, null);
        }catch (Exception e){
            // The exception is logged and swallowed; the caller never sees a failure.
            optimus.AddError("Sync sync",e.getMessage(),e);
        }
        optimus.SYNCING = false;
    }
    /**
     * Starts the startup sync asynchronously and returns before it finishes; progress shows only
     * through the flags.
     */
    public static void startup_sync(){
        try {
            // Every source gets force false and false as second argument, where sync passes true.
            Boolean force = false;
            // Skips the whole run when syncing is disabled or a sync is already marked as running.
            if (optimus.SYNC_ENABLED && !optimus.SYNCING) {
                // zip combines the nth item of each of the nine sources; the combiner discards
                // them and returns 1, so an emission only signals that every source produced an
                // item. Per RxJava, an error from any source ends the zip with onError, and it
                // completes once any source completes.
                Observable.zip(
                        DL_Sync.pricelist(force, false),
                        DL_Sync.stocks(force, false),
                        DL_Sync.products(force, false),
                        DL_Sync.clients(force, false),
                        DL_Sync.task(force, false),
                        DL_Sync.message(force, false),
                        DL_Sync.document(force, false),
                        DL_Sync.logistic(force, false),
                        DL_Sync.form(force, false),
            new Function9<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object>() {
                // Function9 takes nine input types plus the result type, hence ten Object type
                // arguments.
                @Override
                public Object apply(Object o, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9) throws Exception {
                    return 1;
                }
            })
                    .doOnSubscribe(new Consumer<Object>() {
                        // Runs when subscription reaches this operator; since
                        // subscribeOn(Schedulers.io()) sits below it, that happens on an io
                        // thread, so SYNCING may still read false just after startup_sync returns.
                        @Override
                        public void accept(Object _s) {
                            optimus.SYNCING = true;
                            SyncService.workingStocks = true;
                            SyncService.workingServer = true;
                            SyncService.workingPricelist = true;
                            SyncService.workingMessages = true;
                        }
                    }).subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<Object>() {
                                   // The combined value is always 1, so onNext ignores it.
                                   @Override
                                   public void accept(Object o) {

                                   }
                               }, new Consumer<Throwable>() {
                                   // On an error from any source, clears the same five flags as
                                   // completion does, then wraps the Throwable in an Exception for
                                   // optimus.AddError.
                                   @Override
                                   public void accept(Throwable throwable) {
                                       SyncService.workingStocks = false;
                                       SyncService.workingServer = false;
                                       SyncService.workingPricelist = false;
                                       SyncService.workingMessages = false;
                                       optimus.SYNCING = false;
                                       optimus.AddError("Sync startup_sync", throwable.getMessage(), new Exception(throwable));
                                   }
                               }, new Action() {
                                   // Normal completion clears every flag set in doOnSubscribe; any
                                   // exception here is swallowed.
                                   @Override
                                   public void run() throws Exception {
                                       try {
                                           SyncService.workingStocks = false;
                                           SyncService.workingServer = false;
                                           SyncService.workingPricelist = false;
                                           SyncService.workingMessages = false;
                                           optimus.SYNCING = false;
                                       } catch (Exception e) {

                                       }
                                   }
                               }

                    );

            }
        }catch (Exception e){
            // Catches only failures while building or subscribing the chain; errors emitted by the
            // sources go to the onError consumer above.
            optimus.AddError("Sync startup_sync",e.getMessage(),e);
        }

    }
}
