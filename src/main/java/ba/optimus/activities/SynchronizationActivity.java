/*
 * Runs one synchronization pass on a background thread and shows its progress on a full-screen
 * page that keeps the display on. onCreate reads OptionID and isComplete from the intent. It
 * finishes at once when OptionID is missing, when no network is available, or when optimus.SYNCING
 * reports a run in progress, showing a notification in the last two cases. Otherwise it subscribes
 * to RxBus for progress events, runs Sync.sync on the io scheduler and finishes about two seconds
 * after that call returns. onDestroy resets the shared SYNCING flag and disposes the subscription
 * when this instance started a run.
 */
package ba.optimus.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Sync;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SynchronizationActivity extends BaseActivity {
    /**
     * -1 means no option was passed, and onCreate then finishes without syncing; any other value
     * goes to Sync.sync.
     */
    private int OptionID = -1;
    /**
     * Passed unchanged to Sync.sync together with OptionID.
     */
    private boolean isComplete = false;

    TextView label_subtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_synchronization);

        try {
            label_subtitle = findViewById(R.id.label_subtitle);

            if (getIntent().getExtras() != null) {
                if (getIntent().hasExtra("OptionID"))
                    OptionID = getIntent().getIntExtra("OptionID", -1);

                if (getIntent().hasExtra("isComplete"))
                    isComplete = getIntent().getBooleanExtra("isComplete", false);
            }

            if (OptionID == -1)
                finish();
            else {
                // Progress updates posted during synchronization are prepended to the subtitle
                RxBus.subscribe(0, this, new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        try {
                            // Every bus event is cast to EventData; an event of another type
                            // throws ClassCastException, which the catch below logs.
                            final EventData data = (EventData) o;

                            if ("SYNCHRONIZATION_PROGRESS_UPDATE".equals(data.message)) {
                                data.node.get("message");

                                // A status of 200 carries counts. With total 40 and current 10,
                                // the progress is 10*100/40 = 25, shown as "message: 25% (10/40)".
                                // Multiplying before dividing keeps whole-number precision, and a
                                // total of 0 shows 0% instead of dividing by zero.
                                if (data.node.get("status_code").asInt() == 200) {
                                    Long total = data.node.get("total").asLong();
                                    Long current = data.node.get("current").asLong();

                                    Integer progress = (total > 0) ? (int) (current * 100 / total) : 0;

                                    // Each new progress line goes on top, so the newest update
                                    // reads first.
                                    label_subtitle.setText(
                                            data.node.get("message").asText() + ": " + progress.toString() + "%" + " (" + Long.toString(current) + "/" + Long.toString(total) + ")\n" +
                                                    label_subtitle.getText()
                                    );
                                } else {
                                    // Error lines are added at the end instead, below all earlier
                                    // progress lines.
                                    label_subtitle.setText(
                                            label_subtitle.getText() +
                                                    "Error: " + data.node.get("message").asText() + "\n"
                                    );
                                }
                            }
                        } catch (Exception ex) {
                            optimus.AddError("SynchronizationActivity onReceive", ex.getMessage(), ex);
                        }
                    }
                });

                if (!Common.isNetworkAvailable()) {
                    Notifications.showNotification(optimus.getInstance(), "", getString(R.string.alert_no_network), 2);
                    finish();
                } else if (optimus.SYNCING) {
                    Notifications.showNotification(optimus.getInstance(), "", getString(R.string.sync_already_running), 2);
                    finish();
                } else {
                    label_subtitle.setText(getString(R.string.sync_verifying));

                    // fromCallable runs Sync.sync on an io thread when subscribed, and delay holds
                    // back the value and the completion for two seconds, so finish runs about two
                    // seconds after the sync returns. The stored Disposable marks this instance as
                    // the one that started a run, which onDestroy checks.
                    sync_observable =
                            Observable.fromCallable(new Callable<Object>() {
                                @Override
                                public Object call() {
                                    Sync.sync(OptionID, isComplete);
                                    // The 1 is ignored, but RxJava 2 does not accept null from
                                    // fromCallable, so some value must be returned.
                                    return 1;
                                }
                            })
                                    .delay(2, TimeUnit.SECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .doOnError(new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable err) {
                                            // On error the completion action below does not run,
                                            // so this chain does not finish the activity.
                                            optimus.AddError("Synchronization", new Exception(err).getMessage(), new Exception(err));
                                        }
                                    })
                                    .subscribe(
                                            new Consumer<Object>() {
                                                @Override
                                                public void accept(Object obj) {
                                                }
                                            },
                                            new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable err) {
                                                    optimus.AddError("Synchronization", new Exception(err).getMessage(), new Exception(err));
                                                }
                                            },
                                            new Action() {
                                                @Override
                                                public void run() throws Exception {
                                                    try {
                                                        finish();
                                                    } catch (Exception ex) {
                                                        optimus.AddError("Synchronization", ex.getMessage(), ex);
                                                    }
                                                }
                                            }
                                    );
                }
            }
        } catch (Exception ex) {
            optimus.AddError("Synchronization", ex.getMessage(), ex);
        }
    }

    Disposable sync_observable = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the activity that started a run clears the flag.
        if (sync_observable != null)
            optimus.SYNCING = false;

        // Disposing cancels a completion that is still delayed, so finish is not called from the
        // chain after the activity is destroyed.
        if (sync_observable != null && !sync_observable.isDisposed())
            sync_observable.dispose();
    }
}
