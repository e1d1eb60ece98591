/*
 * Shows one client as swipeable pages kept in step with action-bar tabs. The client is loaded from
 * DL_Clients by the _id extra, every page fragment except the chat gets the same argument bundle,
 * and which pages exist depends on the current user's permissions from optimus.getUser_2(). The
 * options menu starts a new order, a search or an action dialog, and back clears an unstarted
 * visit before popping the fragment back stack. The adapter and the tab list are built by two
 * separate runs of the same permission checks that must stay identical, because a tab's position
 * is used directly as a page index.
 */
package ba.optimus.activities.clients;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.fragments.ActionFragment;
import ba.optimus.fragments.SearchFragment;
import ba.optimus.fragments.clients.ClientDetailsFragment;
import ba.optimus.fragments.clients.ClientOrderHistoryFragment;
import ba.optimus.fragments.clients.ClientSOAFragment;
import ba.optimus.fragments.contacts.ContactsFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacesFragment;
import ba.optimus.fragments.deliveryplaces.PlacementFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateFragment;
import ba.optimus.fragments.map.MapFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.fragments.orders.normal.OrdersFragment;
import ba.optimus.fragments.polls.PollsLogFragment;
import ba.optimus.fragments.products.ProductCategoriesFragment;
import ba.optimus.fragments.reports.ReportProductFragment;
import ba.optimus.fragments.reports.ReportProductOverdueFragment;
import ba.optimus.fragments.visits.VisitsFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.Order;

import java.util.ArrayList;

public class ClientActivity extends BaseActivity {
    private ViewPager mViewPager;
    private FragmentAdapter mAdapter;
    /**
     * Page index to open after setup, taken from the SELECTED_TAB extra. Optional pages shift the
     * later ones, so the same number can mean different pages for users with different
     * permissions.
     */
    public int SelectedTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fragment_tabs);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try {

            if (getIntent().hasExtra("SELECTED_TAB")) {
                SelectedTab = getIntent().getIntExtra("SELECTED_TAB", 0);
            }

            // The code allows for a null client, which then affects only the statement-of-account
            // check and the title.
            Client client = DL_Clients.GET(getIntent().getLongExtra("_id", 0));

            // One bundle serves all page fragments: ID and ClientID both carry the ID extra, _id
            // carries the _id extra, and OptionID is fixed at 38.
            Bundle bundle = new Bundle();
            bundle.putLong("ID", getIntent().getLongExtra("ID", 0));
            bundle.putLong("ClientID", getIntent().getLongExtra("ID", 0));
            bundle.putLong("_id", getIntent().getLongExtra("_id", 0));
            bundle.putLong("OptionID", 38);

            Fragment clientDetails = new ClientDetailsFragment();
            clientDetails.setArguments(bundle);

            Fragment deliveryPlaces = new DeliveryPlacesFragment();
            deliveryPlaces.setArguments(bundle);

            Fragment orders = new OrdersFragment();
            orders.setArguments(bundle);

            Fragment clientReportProduct = new ReportProductFragment();
            clientReportProduct.setArguments(bundle);

            Fragment clientReportProductOverdue = new ReportProductOverdueFragment();
            clientReportProductOverdue.setArguments(bundle);

            Fragment visits = new VisitsFragment();
            visits.setArguments(bundle);

            Fragment clientOrderHistory = new ClientOrderHistoryFragment();
            clientOrderHistory.setArguments(bundle);

            Fragment clientSOA = new ClientSOAFragment();
            clientSOA.setArguments(bundle);

            Fragment polls = new PollsLogFragment();
            polls.setArguments(bundle);

            Fragment clientsMap = new MapFragment();
            clientsMap.setArguments(bundle);

            Fragment deliveryPlacesPlacement = new DeliveryPlacePlacementFragment();
            deliveryPlacesPlacement.setArguments(bundle);

            Fragment deliveryPlacesPlacementPlacement = new PlacementFragment();
            deliveryPlacesPlacementPlacement.setArguments(bundle);

            Fragment deliveryPlacesPlacementPriceFragment = new DeliveryPlacePriceFragment();
            deliveryPlacesPlacementPriceFragment.setArguments(bundle);

            Fragment deliveryPlacesStates = new PlacementStateFragment();
            deliveryPlacesStates.setArguments(bundle);

            // The chat page is configured through public fields instead of arguments: the sender
            // is the current user and the receiver is the ID extra, with type 3 and the same
            // option 38 as the bundle.
            ThreadFragment clientsChat = ThreadFragment.newInstance();
            clientsChat.sender_id = optimus.getUser_2().id;
            clientsChat.receiver_id = getIntent().getLongExtra("ID", 0);
            clientsChat.type_id = 3;
            clientsChat.option_id = 38;

            Fragment contacts = new ContactsFragment();
            contacts.setArguments(bundle);

            // The page order built here must match the tab order added below, since tab position
            // and pager position are treated as the same index.
            mAdapter = new FragmentAdapter(getSupportFragmentManager());
            mAdapter.addFragment(clientDetails);
            // The statement-of-account page needs AccessLevelID_MB above -1 and REPORT_DEBTS, and
            // at level 3 or higher it also needs a loaded client with ALLOW_REPORT_DEBTS. For
            // example, level 2 always sees it, while level 3 with ALLOW_REPORT_DEBTS false or no
            // client does not; the empty block adds nothing.
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().REPORT_DEBTS) {
                if (optimus.getUser_2().AccessLevelID_MB >= 3 && (client == null || !client.ALLOW_REPORT_DEBTS)) {
                }

                else {
                    mAdapter.addFragment(clientSOA);
                }
            }
            mAdapter.addFragment(deliveryPlaces);
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().VISITS) {
                mAdapter.addFragment(visits);
            }
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                mAdapter.addFragment(orders);
            }
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().SURVEYS) {
                mAdapter.addFragment(polls);
            }
            // ORDERS gates three more pages here, after polls, so they do not sit next to the
            // orders page.
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                mAdapter.addFragment(clientOrderHistory);
                mAdapter.addFragment(clientReportProduct);
                mAdapter.addFragment(clientReportProductOverdue);
            }
            // The remaining seven pages are added for every user, giving 9 pages with no optional
            // permission and 16 with all of them.
            mAdapter.addFragment(deliveryPlacesPlacement);
            mAdapter.addFragment(deliveryPlacesPlacementPlacement);
            mAdapter.addFragment(deliveryPlacesPlacementPriceFragment);
            mAdapter.addFragment(deliveryPlacesStates);
            mAdapter.addFragment(clientsMap);
            mAdapter.addFragment(clientsChat);
            mAdapter.addFragment(contacts);

            mViewPager = findViewById(R.id.pager);
            // Swiping selects the matching tab, and the tab listener below does the reverse, which
            // keeps the two in step in both directions.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    getSupportActionBar().setSelectedNavigationItem(position);
                }
            });

            // Keeps up to five pages on each side of the current one alive instead of letting the
            // adapter destroy them.
            mViewPager.setOffscreenPageLimit(5);
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(0);

            ActionBar.TabListener listener = new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(tab.getPosition());
                    }
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

                }
            };

            // Tabs repeat the adapter's checks in the same order. For example, a user above -1
            // with only ORDERS gets overview 0, delivery places 1, orders 2, order history 3,
            // products 4 and overdue 5, then placement at 6.
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.overview)).setTabListener(listener));
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().REPORT_DEBTS) {
                // Same statement-of-account rule as the adapter; the empty block adds no tab,
                // matching the skipped page.
                if (optimus.getUser_2().AccessLevelID_MB >= 3 && (client == null || !client.ALLOW_REPORT_DEBTS)) {}
                else {
                    getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.soa)).setTabListener(listener));
                }
            }
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.delivery_places)).setTabListener(listener));
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().VISITS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.visits)).setTabListener(listener));
            }
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.orders)).setTabListener(listener));
            }
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().SURVEYS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.polls)).setTabListener(listener));
            }
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.order_history)).setTabListener(listener));
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.products)).setTabListener(listener));
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.overdue)).setTabListener(listener));
            }
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.placement)).setTabListener(listener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.facings)).setTabListener(listener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.prices)).setTabListener(listener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.state)).setTabListener(listener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.map)).setTabListener(listener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.chat)).setTabListener(listener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.contacts)).setTabListener(listener));

            // Applied after all tabs exist, so the page listener's setSelectedNavigationItem has a
            // tab at that position. ViewPager clamps an index past the last page.
            if (SelectedTab > 0) {
                mViewPager.setCurrentItem(SelectedTab);
            }

            // The title stays unchanged when no client was loaded.
            if (client != null)
                getSupportActionBar().setTitle(client.Name);
        } catch (Exception e) {
            optimus.AddError("ClientActivity onCreate", e.getMessage(), e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        } catch (Exception ex) {
            optimus.AddError("HomeActivity onCreateOptionsMenu", ex.getMessage(), ex);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // Home is routed through onBackPressed and then falls through to the other checks,
            // none of which match its id.
            if (id == android.R.id.home) {
                onBackPressed();
            }

            // region NEW ORDER
            if (id == R.id.NewOrder) {
                // Refused when the access level is -1 or ORDERS is off; a notification is shown
                // and the event is handed to the superclass.
                if (optimus.getUser_2().AccessLevelID_MB == -1 || (optimus.getUser_2().AccessLevelID_MB > -1 && !optimus.getUser_2().ORDERS)) {
                    Notifications.showNotification(this, "", this.getString(R.string.permission_access_error_orders), 2);
                    return super.onOptionsItemSelected(item);
                }

                // With category filtering on, a missing order or one with no selected categories
                // opens the category picker instead. The picker receives this activity through its
                // activity field, and no order screen is started in that case.
                if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && (optimus.getOrder() == null || optimus.getOrder().selected_category_list.size() == 0)) {
                    ProductCategoriesFragment categories = ProductCategoriesFragment.newInstance();
                    categories.activity = this;
                    categories.show(getSupportFragmentManager(), "productCategoriesFragment");
                }
                else {
                    // A shared order is created only if none exists, so an existing one is reused
                    // by the order screen started next.
                    if (optimus.getOrder() == null) {
                        optimus.setOrder(Order.create_new_order());
                    }

                    // ORDER_MODEL 3 selects the OrderActivity in the quantity_and_distributors
                    // package, and every other value uses the standard one.
                    if (optimus.getUser_2().ORDER_MODEL != 3) {
                        startActivity(new Intent(this, OrderActivity.class));
                    }

                    else {
                        startActivity(new Intent(this, ba.optimus.activities.orders.quantity_and_distributors.OrderActivity.class));
                    }
                }
            }
            // endregion

            // region LOOKUP
            if (id == R.id.Lookup) {
                // Lookup and Action each only open a dialog fragment; what happens next is handled
                // inside those fragments.
                SearchFragment search = SearchFragment.newInstance();
                search.show(getSupportFragmentManager(), "searchFragment");
            }
            // endregion

            // region ACTION
            if (id == R.id.Action) {
                ActionFragment actions = ActionFragment.newInstance();
                actions.show(getSupportFragmentManager(), "actionFragment");
            }
            // endregion

            return super.onOptionsItemSelected(item);
        }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first discards the shared visit if a fragment tagged visitEditFragment is present
        // or the visit was never started (startDT 0).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (getSupportFragmentManager().findFragmentByTag("visitEditFragment") != null) {
                    optimus.setVisit(null);
                }

                if (optimus.getVisit() != null && optimus.getVisit().startDT == 0) {
                    optimus.setVisit(null);
                }

                // A pushed fragment is popped and the key consumed. Only with an empty back stack
                // does back leave through onBackPressed, after which the key is still passed to
                // the superclass.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                    return true;
                }

                onBackPressed();
            } catch (Exception e) {
                optimus.AddError("ClientActivity", e.getMessage(), e);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pager adapter over a pre-built list of fragments. getItem returns the same instance for a
     * position each time, and pages are only ever appended, never removed.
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

        /**
         * Notifies the pager after each append, though every append in onCreate happens before the
         * adapter is set on the pager.
         */
        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // The position must be below getCount(); the pager asks only for indices in that
            // range.
            return mFragments.get(position);
        }
    }
}
