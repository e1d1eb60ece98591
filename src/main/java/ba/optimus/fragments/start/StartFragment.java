/*
 * Hosts a ViewPager whose adapter holds a single HomeFragment, and before building it runs a
 * time-throttled server sync check. onCreateView inflates fragment_start; onViewCreated calls
 * check_prefs, creates the adapter with the child fragment manager, attaches it to startPager and
 * installs a back-key listener on the root view. Pressing back while a later page is showing
 * returns to page 0 and consumes the key; on page 0 the key passes through. Exceptions in setup
 * and in the key handler are logged through optimus.AddError and not rethrown.
 */
package ba.optimus.fragments.start;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import java.util.ArrayList;

public class StartFragment extends BaseFragment {

    FragmentAdapter mAdapter;
    public ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    /**
     * Syncs at most once per 8 hours, and only while optimus.SYNC_SERVER_ENABLED is false. Any
     * exception, including a null activity, is logged and swallowed. The home fragments of the order
     * approver and the stockman run it too.
     */
    static void check_prefs(FragmentActivity activity){
        try{
            if(!optimus.SYNC_SERVER_ENABLED) {
                SharedPreferences pref = activity.getSharedPreferences("optimusprefs", activity.MODE_PRIVATE);
                long millis = pref.getLong("process_server_sync_interval", 0);
                // The stored value defaults to 0, so on first run the difference is the full
                // current time, far above 28800000 ms (8 × 3600 × 1000), and a sync starts.
                if (System.currentTimeMillis() - millis > 28800000L) //8 sati
                {
                    SharedPreferences.Editor editoruser = pref.edit();
                    // The new timestamp is saved before Common.Sync runs, so a sync that throws is
                    // still not retried for another 8 hours.
                    editoruser.putLong("process_server_sync_interval", System.currentTimeMillis());
                    editoruser.apply();
                    Common.Sync(activity,false);
                }
            }

        }
        catch (Exception e) {
            optimus.AddError("StartFragment check_prefs", e.getMessage(),e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            check_prefs(getActivity());
            // Only this one page is added, so the adapter's count is 1.
            HomeFragment h = new HomeFragment();
            mAdapter = new FragmentAdapter(getChildFragmentManager());
            mAdapter.addFragment(h);
            mPager = getView().findViewById(R.id.startPager);
            // Keeps up to two pages on each side of the current one alive when they scroll off
            // screen.
            mPager.setOffscreenPageLimit(2);
            mPager.setAdapter(mAdapter);
            // The root view needs focus to receive key events at all; without these two calls the
            // back-key listener below would never fire.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey( View v, int keyCode, KeyEvent event ) {
                    try {
                        // On a later page, back scrolls smoothly to page 0 and returns true to
                        // consume the event; otherwise false lets the activity handle back as
                        // usual.
                        if (keyCode == KeyEvent.KEYCODE_BACK && mPager.getCurrentItem()>0) {
                            mPager.setCurrentItem(0, true);
                            return true;
                        }
                    }
                    catch (Exception e) {
                        optimus.AddError("StartFragment onKey", e.getMessage(),e);
                    }
                    return false;
                }
            } );


        } catch (Exception e) {
            // Setup failures are logged and swallowed, which can leave mPager without an adapter
            // or the view without a key listener.
            optimus.AddError("StartFragment onViewCreated", e.getMessage(),e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stores pages in an in-memory list in the order they are added, and the list index is the
     * page position.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<Fragment> mFragments = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
            // Notifies the attached ViewPager so it picks up the new count.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance itself; a position at or past the list size throws
            // IndexOutOfBoundsException.
            return mFragments.get(position);
        }

    }
}
