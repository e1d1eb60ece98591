/*
 * Opens the visit workflow around the single visit held by optimus, choosing between an editing
 * screen and a running-visit screen from that visit's start and end timestamps. The shared visit
 * is created first if it is missing. Leaving through Up or the Back key discards it when it was
 * never started or when the edit screen is showing, so the next entry starts from a fresh Visit.
 */
package ba.optimus.activities.visits;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitRunningFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

public class VisitActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_content);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try {

            getSupportActionBar().setTitle("OPTIMUS");

            // The checks below read startDT and endDT, so a visit must exist before them.
            if (optimus.getVisit() == null) optimus.setVisit(new Visit());



            Bundle extras_arguments = new Bundle();

            Fragment fragment;

            if (getIntent().getExtras() != null) {

                extras_arguments.putLong("ID", getIntent().getLongExtra("ID", 0));
                extras_arguments.putLong("_id", getIntent().getLongExtra("_id", 0));
            }
            // With no braces, the inner if/else-if chain sits entirely under this check, so a
            // recreated activity keeps its restored fragment. Cases: startDT 0 gives edit; startDT
            // set with endDT 0 gives running; both set gives edit again.
            if (savedInstanceState == null)
            if ((optimus.getVisit().endDT > 0 || optimus.getVisit().startDT == 0)) {
                fragment = new VisitEditFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "VisitEditFragment").commit();
            } else if (optimus.getVisit().startDT > 0) {
                fragment = new VisitRunningFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "VisitRunningFragment").commit();
            }


        } catch (Exception e) {
            optimus.AddError("Visit", e.getMessage(), e);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    //back button odma stisnut na ekranu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // When the edit screen is present, the visit is discarded; an unstarted visit is
                // discarded too. Both happen before leaving.
                if (getSupportFragmentManager().findFragmentByTag("VisitEditFragment") != null) {
                    optimus.setVisit(null);
                }
                if (optimus.getVisit() != null && optimus.getVisit().startDT == 0)
                    optimus.setVisit(null);

                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // back button iz android footera
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getSupportFragmentManager().findFragmentByTag("VisitEditFragment") != null) {
                    optimus.setVisit(null);
                }
                // The break below runs whether or not the visit was cleared; super.onKeyDown then
                // performs the default Back handling.
                if (optimus.getVisit() != null && optimus.getVisit().startDT == 0)
                    optimus.setVisit(null);
                    break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);


        return super.onCreateOptionsMenu(menu);

    }

}
