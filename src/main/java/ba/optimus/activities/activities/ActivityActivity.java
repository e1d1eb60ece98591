/*
 * Full-screen host for the shared activity record kept in optimus. It makes sure a record exists,
 * then shows either the edit screen or the running screen depending on the record's start and end
 * times. Back and the home button discard the shared record when leaving the edit screen or when
 * the record was never started, so only a started record shown on the running screen outlives the
 * activity.
 */
package ba.optimus.activities.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import ba.optimus.R;
import ba.optimus.fragments.activities.ActivityEditFragment;
import ba.optimus.fragments.activities.ActivityRunningFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Record;

public class ActivityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try {
            getSupportActionBar().setTitle("OPTIMUS");
            // The subtitle reads the current user from optimus, so that user must be set before
            // this activity starts; a failure here is only logged.
            getSupportActionBar().setSubtitle(optimus.getUser_2().account_name);

            // The fragment choice below reads startTime and endTime, so a record must exist first.
            if (optimus.getRecord() == null) {
                optimus.setRecord(new Record());
            }

            Bundle bundle = new Bundle();

            if (getIntent().getExtras() != null) {
                bundle.putLong("ID", getIntent().getLongExtra("ID", 0));
                bundle.putLong("_id", getIntent().getLongExtra("_id", 0));
            }

            if (savedInstanceState == null) {

                // Finished (endTime > 0) or not yet started (startTime == 0) records open the
                // editor. For example, startTime 1000 with endTime 0 takes the running branch,
                // while endTime 2000 opens the editor. A negative startTime with endTime <= 0
                // shows neither fragment.
                if (optimus.getRecord().endTime > 0 || optimus.getRecord().startTime == 0) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ActivityEditFragment(), "ACTIVITYEDIT").commit();
                }

                else if (optimus.getRecord().startTime > 0) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ActivityRunningFragment(), "ACTIVITYVIEW").commit();
                }

            }
        } catch (Exception e) {
            optimus.AddError("Activity", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving the editor always drops the record, and a never-started record is dropped
            // too, so the next launch builds a fresh one in onCreate.
            if (getSupportFragmentManager().findFragmentByTag("ACTIVITYEDIT") != null) {
                optimus.setRecord(null);
            }

            if (optimus.getRecord() != null && optimus.getRecord().startTime == 0) {
                optimus.setRecord(null);
            }

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same cleanup as the home button, but the key is not consumed here; it is passed on
            // to the superclass for the actual back navigation.
            if (getSupportFragmentManager().findFragmentByTag("ACTIVITYEDIT") != null) {
                optimus.setRecord(null);
            }

            if (optimus.getRecord() != null && optimus.getRecord().startTime == 0) {
                optimus.setRecord(null);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
