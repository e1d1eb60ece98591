/*
 * Runs the app's background sync as five independent RxJava interval timers on the io scheduler.
 * One pushes local data (visits, orders, documents, activity, polls, routes, tasks, forms,
 * messages, contacts), one loads server data, one loads the price list, one loads stocks and
 * client data, and one sends GPS data. Each tick checks SYNC_ENABLED, the job's own static busy
 * flag, network availability, that the database has no open transaction, that no SYNCING is in
 * progress and that a user is present, then sets the flag and runs its calls in order. onStart
 * subscribes the timers once and onDestroy disposes them.
 */
package ba.optimus.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_GPS;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Polls;
import ba.optimus.data.DL_Routes;
import ba.optimus.data.DL_Sync;
import ba.optimus.data.DL_Tasks;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class SyncService extends Service {

    /**
     * Each flag is set at the start of its job and cleared by that timer's onNext right after map
     * returns. Within one subscription ticks arrive one at a time, and a repeated start adds no
     * second set of timers. The flags let other classes see that a job is running.
     */
    public static boolean working = false, workingMessages = false, workingGPS = false, workingServer = false, workingStocks = false, workingPricelist = false;

    /**
     * One disposable per subscribed timer; onStart assigns the first five and onDestroy disposes
     * every non-null one, so a timer whose disposable is not stored here keeps ticking after the
     * service is destroyed.
     */
    Disposable timer_1, timer_2, timer_3, timer_4, timer_5, timer_6;

    /**
     * Returned by onBind to every binding client; it holds no state besides the reference back to
     * this service.
     */
    private final IBinder mBinder = new LocalBinder();

    public SyncService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Binder that gives bound clients access to this service.
     */
    public class LocalBinder extends Binder {
        LocalBinder() {}

        public SyncService getService() {
            return SyncService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The first start request subscribes the set of timers; later start requests while they are
     * running leave them as they are, so onDestroy disposes the only set.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Only timer_1 is checked, so it stands for the whole set: if it is live, all timers are
        // taken as running and nothing new is subscribed.
        if (timer_1 != null && !timer_1.isDisposed()) {
            return;
        }

        try {
            // interval with an initial delay of 0 gives an immediate first push when the service
            // starts, then one tick every SYNC_INTERVAL milliseconds; the other timers use the
            // one-argument form, where the first tick waits a full period.
            io.reactivex.Observable<Object> timer_obser_1 = io.reactivex.Observable.interval(0, optimus.SYNC_INTERVAL, TimeUnit.MILLISECONDS, Schedulers.io()).map(new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    try {
                        // A disabled tick returns without touching the flag, but the subscriber's
                        // onNext still runs and clears working, so every tick, skipped or not,
                        // ends with the flag false.
                        if (!optimus.SYNC_ENABLED) {
                            return 1;
                        }

                        // Any failed condition skips the whole tick with no retry until the next
                        // interval; for example, a tick that finds an open database transaction
                        // waits another SYNC_INTERVAL before trying again.
                        if (!working && Common.isNetworkAvailable() && !optimus.dbHelper.getDB().inTransaction() && !optimus.SYNCING && optimus.getUser_2() != null) {
                            working = true;

                            // The calls run one after another on the tick's io thread; if one
                            // throws, the catch below logs it and the remaining calls are skipped
                            // until the next tick, so later entries depend on earlier ones not
                            // failing.
                            DL_Visits.Sync();
                            DL_Orders.Sync();

                            // Equivalent to USE_3G_DOCUMENTS or not MOBILE_DATA: with
                            // USE_3G_DOCUMENTS false and MOBILE_DATA true, documents are not sent
                            // on this tick, while every other call still runs.
                            if (optimus.USE_3G_DOCUMENTS || (!optimus.USE_3G_DOCUMENTS && !optimus.MOBILE_DATA)) {
                                DL_Documents.Sync();
                            }

                            DL_Activity.Sync();
                            DL_Polls.Sync();
                            DL_Routes.Sync();
                            DL_Additional.Sync();
                            DL_Tasks.Sync();
                            DL_Tasks.SyncLog();
                            DL_Tasks.SyncTask();
                            DL_Forms.Sync_Objects();
                            DL_Forms.Sync();
                            DL_Messages.Sync();

                            DL_Clients.Sync_Contacts();
                        }
                    } catch (Exception e) {
                        optimus.AddError("SyncService", e.getMessage(), e);
                    }

                    return 1;
                }
            });

            // retry with no arguments resubscribes to the interval after any upstream error, which
            // restarts the zero-delay schedule and so triggers an immediate push.
            timer_1 = timer_obser_1.retry().doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    working = false;

                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("SyncService doOnError working", e.getMessage(), e);
                }
            }).subscribe(
                    new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            // Runs after map returns for each tick, so the flag stays set for the
                            // full length of the sync calls and is released before the next tick
                            // is handled.
                            working = false;
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            working = false;
                        }
                    });

            // server operations

            io.reactivex.Observable<Object> timer_obser_2 = io.reactivex.Observable.interval(optimus.SYNC_INTERVAL_SERVER, TimeUnit.MILLISECONDS, Schedulers.io()).map(new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    try {
                        if (!optimus.SYNC_ENABLED) {
                            return 1;
                        }

                        if (!workingServer && Common.isNetworkAvailable() && !optimus.dbHelper.getDB().inTransaction() && !optimus.SYNCING && optimus.getUser_2() != null) {
                            workingServer = true;

                            // Loads run in a fixed order, products first and retail product
                            // activity last; an exception in one stops the rest for this tick, and
                            // all of them receive the same two false arguments.
                            DL_Sync.Load_Products(false, false);
                            DL_Sync.Load_Orders(false, false);
                            DL_Sync.Load_Visits(false, false);

                            DL_Sync.Load_Routes(false, false);
                            DL_Sync.Load_Tasks(false, false);
                            DL_Sync.Load_Clients(false, false);
                            DL_Sync.Load_RetailProductActivity(false, false);
                        }
                    } catch (Exception e) {
                        optimus.AddError("SyncService", e.getMessage(), e);
                    }

                    return 1;
                }
            });

            timer_2 = timer_obser_2.retry().doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    workingServer = false;

                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("SyncService doOnError working", e.getMessage(), e);
                }
            })
            .subscribe(
                    new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            workingServer = false;
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            workingServer = false;
                        }
                    });

            // The price list has its own timer and flag, so a long price list load does not block
            // or delay the other jobs, and they do not block it.
            io.reactivex.Observable<Object> timer_obser_3 = io.reactivex.Observable.interval(optimus.SYNC_INTERVAL_PRICELIST, TimeUnit.MILLISECONDS, Schedulers.io()).map(new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    try {
                        if (!optimus.SYNC_ENABLED) {
                            return 1;
                        }

                        if (!workingPricelist && Common.isNetworkAvailable() && !optimus.dbHelper.getDB().inTransaction() && !optimus.SYNCING && optimus.getUser_2() != null) {
                            workingPricelist = true;

                            DL_Sync.Load_Pricelist(false, false);
                        }
                    } catch (Exception e) {
                        optimus.AddError("SyncService", e.getMessage(), e);
                    }

                    return 1;
                }
            });

            timer_3 = timer_obser_3.retry().doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    workingPricelist = false;

                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("SyncService doOnError working", e.getMessage(), e);
                }
            })
            .subscribe(
                    new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            workingPricelist = false;
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            workingPricelist = false;
                        }
                    });

            // Stocks and client data share this timer and the workingStocks flag, ticking every
            // SYNC_INTERVAL_STOCKS milliseconds.
            io.reactivex.Observable<Object> timer_obser_4 = io.reactivex.Observable.interval(optimus.SYNC_INTERVAL_STOCKS, TimeUnit.MILLISECONDS, Schedulers.io()).map(new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    try {
                        if (!optimus.SYNC_ENABLED) {
                            return 1;
                        }

                        if (!workingStocks && Common.isNetworkAvailable() && !optimus.dbHelper.getDB().inTransaction() && !optimus.SYNCING && optimus.getUser_2() != null) {
                            workingStocks = true;

                            // Stock and warehouse stock loads need a user with PRODUCTS set and
                            // STOCKS_DISABLED clear; for a user without PRODUCTS only the client
                            // data load below runs, and it always runs once the guard passes.
                            if (optimus.getUser_2().PRODUCTS && !optimus.getUser_2().STOCKS_DISABLED) {
                                DL_Sync.Load_Stocks(false, false);
                            }

                            if (optimus.getUser_2().PRODUCTS && !optimus.getUser_2().STOCKS_DISABLED) {
                                DL_Sync.Load_Warehouse_Stock(false, false);
                            }

                            DL_Sync.Load_Clients_Data(false, false);
                        }
                    } catch (Exception e) {
                        optimus.AddError("SyncService", e.getMessage(), e);
                    }

                    return 1;
                }
            });

            timer_4 = timer_obser_4.retry().doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    workingStocks = false;

                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("SyncService doOnError working", e.getMessage(), e);
                }
            })
            .subscribe(
                    new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            workingStocks = false;
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            workingStocks = false;
                        }
                    });

            // GPS sends follow LOCATION_SERVICE_INTERVAL, not the sync intervals.
            io.reactivex.Observable<Object> timer_obser_5 = io.reactivex.Observable.interval(optimus.LOCATION_SERVICE_INTERVAL, TimeUnit.MILLISECONDS, Schedulers.io()).map(new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    try {
                        if (!optimus.SYNC_ENABLED) {
                            return 1;
                        }

                        // GPS data is sent only when both SYNC_ENABLED and SYNC_LOCATION are true;
                        // either one false makes the tick a no-op apart from the flag clear in
                        // onNext.
                        if (!optimus.SYNC_LOCATION) {
                            return 1;
                        }

                        if (!workingGPS && Common.isNetworkAvailable() && !optimus.dbHelper.getDB().inTransaction() && !optimus.SYNCING && optimus.getUser_2() != null) {
                            workingGPS = true;

                            // DL_GPS.Sync runs alone under the workingGPS flag, so location
                            // uploads proceed independently of the push and load jobs.
                            DL_GPS.Sync();
                        }
                    } catch (Exception e) {
                        optimus.AddError("SyncService", e.getMessage(), e);
                    }

                    return 1;
                }
            });

            timer_5 = timer_obser_5.retry().doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) throws Exception {
                    workingGPS = false;

                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("SyncService doOnError working", e.getMessage(), e);
                }
            })
            .subscribe(
                    new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            workingGPS = false;
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            workingGPS = false;
                        }
                    });
        } catch (Exception e) {
            // If building or subscribing fails partway, timers already subscribed stay live;
            // because timer_1 is subscribed first, a later onStart will then see it as running and
            // return without subscribing the rest.
            optimus.AddError("SyncService", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each timer is disposed and nulled only if it is still live, so a later onStart on the
        // same instance finds timer_1 null and subscribes a fresh set.
        try {
            if (timer_1 != null && !timer_1.isDisposed()) {
                timer_1.dispose();
                timer_1 = null;
            }
            if (timer_2 != null && !timer_2.isDisposed()) {
                timer_2.dispose();
                timer_2 = null;
            }
            if (timer_3 != null && !timer_3.isDisposed()) {
                timer_3.dispose();
                timer_3 = null;
            }
            if (timer_4 != null && !timer_4.isDisposed()) {
                timer_4.dispose();
                timer_4 = null;
            }
            if (timer_5 != null && !timer_5.isDisposed()) {
                timer_5.dispose();
                timer_5 = null;
            }
            if (timer_6 != null && !timer_6.isDisposed()) {
                timer_6.dispose();
                timer_6 = null;
            }
        } catch (Exception e) {
            // Disposal failures are logged and swallowed, so the service finishes destruction even
            // if one dispose throws, although the timers after it in this block are then left
            // undisposed.
            optimus.AddError("SyncService onDestroy", e.getMessage(), e);
        }
    }
}
