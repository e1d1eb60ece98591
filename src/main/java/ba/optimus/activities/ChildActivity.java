/*
 * Shows the clients list fragment under a custom action bar with a back button and a title, plus a
 * search box that filters the list. Each text change stores newFilter and posts a delayed message
 * to the handler. When the message runs, the handler copies newFilter into
 * clientsFragment.mCurFilter and restarts the fragment's loader. The fragment is added under the
 * tag "HOME" on first creation and found by that tag after re-creation, so the handler and the
 * listener act on the live instance.
 */
package ba.optimus.activities;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import ba.optimus.R;
import ba.optimus.fragments.clients.ClientsFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.CustomSearchView;

public class ChildActivity extends BaseActivity {

    /**
     * Holds the latest search text, or null when the box is empty. The handler reads it when its
     * delayed message runs.
     */
    String newFilter;
    CustomSearchView mSearchView;
    ClientsFragment clientsFragment;

    /**
     * Built with no looper argument, so it uses the looper of the thread that creates the
     * activity. handleMessage therefore runs there and can touch the fragment. Only message code 1
     * is acted on.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                clientsFragment.mCurFilter = newFilter;
                clientsFragment.restartLoader();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child);

        clientsFragment = new ClientsFragment();
        // After re-creation the fragment manager has already restored the fragment. Adding a new
        // one would give two, so the restored instance is looked up by tag instead.
        if(savedInstanceState == null)//create fragment only on first run
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, clientsFragment, "HOME").commit();
        }
        else
        {
            clientsFragment = (ClientsFragment) getSupportFragmentManager().findFragmentByTag("HOME");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_back_title);
        // The custom back button behaves like the home item and calls onBackPressed.
        getSupportActionBar().getCustomView().findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.lit_title)).setText(getString(R.string.actionbar_title_clients));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            // With no break, the home item also falls through to super, and super's result is
            // returned.
            case android.R.id.home: {
                onBackPressed();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        mSearchView = new CustomSearchView(this);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit is consumed without further action, because text changes already apply
                // the filter.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty string becomes null, so a cleared box and an empty box both mean no
                // filter.
                newFilter = !TextUtils.isEmpty(s) ? s : null;
                if (clientsFragment.mCurFilter == null && newFilter == null)
                    return true;
                // Skips scheduling when the filter would not change. For example, if mCurFilter is
                // "ab" and the text is "ab", no message is posted.
                if (clientsFragment.mCurFilter != null && clientsFragment.mCurFilter.equals(newFilter))
                    return true;
                // debounce: apply the filter only after typing pauses
                handler.removeMessages(1);
                // Any pending message is removed first, so only the last edit in a burst restarts
                // the loader. Typing "a", "ab" and "abc" within 500 ms gives one restart with
                // "abc".
                handler.sendEmptyMessageDelayed(1, 500);

                return true;
            }
        });

        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_search).setActionView((SearchView) mSearchView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        return super.onKeyDown(keyCode, event);
    }
}
