/*
 * Hosts a TasksViewFragment full-screen for the task whose TaskID comes in the launching intent,
 * defaulting to 0 when absent. Up and the hardware Back key both route through onBackPressed, and
 * the main menu is inflated into the action bar. Failures while preparing the fragment are logged
 * under "TasksActivity" instead of ending the activity.
 */
package ba.optimus.activities.tasks;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.tasks.TasksViewFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;

public class TasksActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_content);



        // These make the action bar's home area show an Up arrow and respond to taps, which arrive
        // in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    try {

        // The bundle is built even on recreation, but it reaches the screen only through the fresh
        // fragment committed below.
        Bundle extras_arguments = new Bundle();
        extras_arguments.putLong("TaskID", getIntent().getLongExtra("TaskID",0));
        Fragment fragment = new TasksViewFragment();
        fragment.setArguments(extras_arguments);
        // Only a first creation puts a new fragment tagged "TASK_EDIT"; on recreation the
        // restored one is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "TASK_EDIT").commit();
        }

    }catch (Exception e)
    {
        optimus.AddError("TasksActivity",e.getMessage(),e);
    }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // Up is treated like Back; the item then still falls through to super's handling.
            case android.R.id.home:

                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls onBackPressed and consumes the key event; other keys go on to super.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:

                onBackPressed();

                return true;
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
