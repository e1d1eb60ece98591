/*
 * Full-screen host that, when launched with a true "Location" extra, shows a map fragment for the
 * ID and SecondID from the launch intent. Back and the action-bar home button close the activity
 * instead of popping that last fragment. Without the extra the container stays empty. Errors in
 * setup or navigation go to optimus.AddError under the "ActionActivity" tag.
 */
package ba.optimus.activities.actions;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.map.MapFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;

public class ActionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Runs only on first creation; after a configuration change the fragment manager restores
        // the map, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            try {
                Bundle bundle = new Bundle();
                // Missing extras read as 0, and Action is fixed at 1 for every fragment started
                // here.
                bundle.putLong("ID", getIntent().getLongExtra("ID", 0));
                bundle.putLong("SecondID", getIntent().getLongExtra("SecondID", 0));
                bundle.putInt("Action", 1);

                if (getIntent().getExtras() != null) {

                    if (getIntent().getBooleanExtra("Location", false)) {
                        Fragment map = new MapFragment();
                        map.setArguments(bundle);
                        // The map is added to the back stack, so once it is shown the stack count
                        // is 1, which the back handlers below treat as the last screen.
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, map, "MAP").addToBackStack(null).commit();
                    }

                }
            } catch (Exception e) {
                optimus.AddError("ActionActivity", e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                // A count of 1 means only the map is on the stack, so the activity finishes rather
                // than popping it and leaving an empty container; other counts are left to the
                // superclass.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    finish();
                    return true;
                }
            } catch (Exception e) {
                optimus.AddError("ActionActivity", e.getMessage(), e);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Same rule as the home button: with only the map left, back finishes the activity
                // and consumes the key.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    finish();
                    return true;
                }
            }
        } catch (Exception e) {
            optimus.AddError("ActionActivity", e.getMessage(), e);
        }

        return super.onKeyDown(keyCode, event);
    }
}
