/*
 * Builds a tabbed screen for one delivery place. The launching intent's IDs are repacked into a
 * shared argument bundle, a set of fragments is created, and only the ones the current user may
 * see are added to a ViewPager adapter. Each added page gets a matching action-bar tab, and
 * listeners keep page and tab selection in step in both directions. The options menu opens search,
 * an action dialog or the order flow. The back key clears an unsaved visit before popping the
 * fragment back stack or leaving.
 */
package ba.optimus.activities.deliveryplaces;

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
import ba.optimus.fragments.contacts.ContactsFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlaceDetailsFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePropertiesFragment;
import ba.optimus.fragments.deliveryplaces.PlacementFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateFragment;
import ba.optimus.fragments.deliveryplaces.StoreCheckViewFragment;
import ba.optimus.fragments.map.MapFragment;
import ba.optimus.fragments.marketing.materials.MaterialsFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.fragments.orders.PosFragment;
import ba.optimus.fragments.orders.normal.OrdersFragment;
import ba.optimus.fragments.polls.PollsLogFragment;
import ba.optimus.fragments.products.ProductCategoriesFragment;
import ba.optimus.fragments.records.RecordsFragment;
import ba.optimus.fragments.reports.ReportProductFragment;
import ba.optimus.fragments.reports.ReportProductOverdueFragment;
import ba.optimus.fragments.visits.VisitsFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Order;

import java.util.ArrayList;

public class DeliveryPlaceActivity extends BaseActivity {

    /**
     * Index into the filtered page list, read from the SELECTED_TAB extra. Gated pages are
     * skipped, so the same value can open different pages for users with different rights. With
     * VISITS and ORDERS but no option 56, index 3 is orders and 4 the product report; without
     * VISITS, index 3 is the product report.
     */
    public int SelectedTab = 0;


    /**
     * Holds the pages in the order they are added; tab positions map onto this order one to one.
     */
    private FragmentAdapter mAdapter;

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen flags are set before the content view is inflated.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_client);

        // Tabs added further down are shown only in tab navigation mode.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The whole setup shares one try block, so a failure at any step is logged through
        // optimus.AddError and leaves only the pages and tabs created up to that point.
        try {

            if (getIntent().hasExtra("SELECTED_TAB"))
                SelectedTab = getIntent().getIntExtra("SELECTED_TAB", 0);


            // Every fragment given this bundle receives the same instance, so keys added to it
            // later in this method are part of the same object.
            Bundle bundle = new Bundle();


            // The intent's ID is the delivery place and SecondID the client; fragments expect them swapped
            if (getIntent().getExtras() != null) {
                bundle.putLong("ID", getIntent().getLongExtra("SecondID", 0));
                bundle.putLong("SecondID", getIntent().getLongExtra("ID", 0));
                // ClientID and DeliveryPlaceID repeat the same two values under explicit keys.
                // Without extras the bundle stays empty.
                bundle.putLong("ClientID", getIntent().getLongExtra("SecondID", 0));
                bundle.putLong("DeliveryPlaceID", getIntent().getLongExtra("ID", 0));
                // The _id extra is passed through unchanged; it is also the key for the title
                // lookup at the end of onCreate.
                bundle.putLong("_id", getIntent().getLongExtra("_id", 0));
            }

            Fragment deliveryPlaceDetailsFragment = new DeliveryPlaceDetailsFragment();
            deliveryPlaceDetailsFragment.setArguments(bundle);


            Fragment deliveryPlacePropertiesFragment = new DeliveryPlacePropertiesFragment();
            deliveryPlacePropertiesFragment.setArguments(bundle);

            Fragment deliveryPlacePlacementFragment = new DeliveryPlacePlacementFragment();
            deliveryPlacePlacementFragment.setArguments(bundle);

            Fragment placement = new PlacementFragment();
            placement.setArguments(bundle);


            Fragment deliveryPlacePriceFragment = new DeliveryPlacePriceFragment();
            deliveryPlacePriceFragment.setArguments(bundle);


            Fragment ordersFragment = new OrdersFragment();
            ordersFragment.setArguments(bundle);

            Fragment posFragment = new PosFragment();
            posFragment.setArguments(bundle);

            Fragment reportProductFragment = new ReportProductFragment();
            reportProductFragment.setArguments(bundle);

            Fragment reportProductOverdueFragment = new ReportProductOverdueFragment();
            reportProductOverdueFragment.setArguments(bundle);

            Fragment visitsFragment = new VisitsFragment();
            visitsFragment.setArguments(bundle);

            Fragment pollsLogFragment = new PollsLogFragment();
            pollsLogFragment.setArguments(bundle);

            Fragment placementState = new PlacementStateFragment();
            placementState.setArguments(bundle);

            Fragment mapFragment = new MapFragment();
            mapFragment.setArguments(bundle);

            // The message thread is configured through fields rather than the bundle. The sender
            // is the logged-in user and the receiver is the intent's ID, which is 0 when the extra
            // is missing.
            ThreadFragment threadFragment = ThreadFragment.newInstance();
            threadFragment.sender_id = optimus.getUser_2().id;
            threadFragment.receiver_id = getIntent().getLongExtra("ID", 0);
            threadFragment.type_id = 3;
            threadFragment.option_id = 18;


            Fragment materials = new MaterialsFragment();
            // ObjectID and OptionID go into the shared bundle after the earlier fragments were
            // given it. They carry the same option id 18 as the message thread, and the records
            // and contacts fragments below get the same bundle.
            bundle.putLong("ObjectID", getIntent().getLongExtra("ID", 0));
            bundle.putLong("OptionID", 18);
            materials.setArguments(bundle);


            Fragment recordsFragment = new RecordsFragment();
            recordsFragment.setArguments(bundle);

            ContactsFragment contactsFragment = new ContactsFragment();
            contactsFragment.setArguments(bundle);


            // The store check view also takes the intent's ID through a field, not through
            // arguments.
            StoreCheckViewFragment storeCheckViewFragment = StoreCheckViewFragment.newInstance();
            storeCheckViewFragment.item_id = getIntent().getLongExtra("ID", 0);

            // Adapter pages are managed by the activity's support fragment manager.
            this.mAdapter = new FragmentAdapter(getSupportFragmentManager());

            this.mAdapter.addFragment(deliveryPlaceDetailsFragment);

            this.mAdapter.addFragment(threadFragment);


            // Each gated page needs AccessLevelID_MB above -1 plus a feature flag. A user at -1
            // gets only details, messages, properties, map, contacts and store check, plus records
            // when option 82 allows it.
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().VISITS) {
                this.mAdapter.addFragment(visitsFragment);
            }

            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                this.mAdapter.addFragment(ordersFragment);
            }

            // The POS page needs both the ORDERS flag and view permission on option 56.
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS && Common.check_option_permission(56, "view", "true")) {
                this.mAdapter.addFragment(posFragment);
            }

            // Both report pages share the ORDERS gate, so they are added together and always sit
            // next to each other.
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                this.mAdapter.addFragment(reportProductFragment);
                this.mAdapter.addFragment(reportProductOverdueFragment);
            }


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().SURVEYS) {
                this.mAdapter.addFragment(pollsLogFragment);
            }


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PRODUCT_PLACEMENT) {
                this.mAdapter.addFragment(deliveryPlacePlacementFragment);
            }


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PLACEMENT) {
                this.mAdapter.addFragment(placement);
            }


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PRODUCT_PRICE) {
                this.mAdapter.addFragment(deliveryPlacePriceFragment);
            }

            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PLACEMENT_STATE) {
                this.mAdapter.addFragment(placementState);
            }


            this.mAdapter.addFragment(deliveryPlacePropertiesFragment);


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_MANAGE_MARKETING_MATERIAL) {
                this.mAdapter.addFragment(materials);
            }

            if (Common.check_option_permission(82, "view", "true"))
                this.mAdapter.addFragment(recordsFragment);


            this.mAdapter.addFragment(mapFragment);
            this.mAdapter.addFragment(contactsFragment);

            this.mAdapter.addFragment(storeCheckViewFragment);


            this.mViewPager = ((ViewPager) findViewById(R.id.pager));
            // A swipe selects the tab at the same position. Together with the tab listener this
            // gives a two-way sync, which stays correct only while the tab list mirrors the
            // adapter order.
            this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                public void onPageSelected(int position) {
                    DeliveryPlaceActivity.this.getSupportActionBar().setSelectedNavigationItem(position);
                }
            });
            // Up to five pages on each side of the current one stay alive instead of being rebuilt
            // on every swipe.
            this.mViewPager.setOffscreenPageLimit(5);
            this.mViewPager.setAdapter(this.mAdapter);


            // The pager is reset to the first page unless the intent carries ACTION 3. In that
            // case this step is skipped and only SelectedTab below can move it.
            if (getIntent().getExtras() == null || getIntent().getIntExtra("ACTION", 0) != 3) {
                this.mViewPager.setCurrentItem(0);
            }


            // Only selection matters here. The pager jumps to the tab's position; the null check
            // covers a tab event that arrives before the pager is assigned.
            ActionBar.TabListener tabListener = new ActionBar.TabListener() {


                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(tab.getPosition());
                    }

                }

                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            };


            // Tabs must be added in the same order and under the same conditions as the fragments above
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.details)).setTabListener(tabListener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.messages)).setTabListener(tabListener));


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().VISITS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.visits)).setTabListener(tabListener));
            }

            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.orders)).setTabListener(tabListener));
            }

            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS && Common.check_option_permission(56, "view", "true")) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.pos)).setTabListener(tabListener));
            }

            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.products_for_report)).setTabListener(tabListener));
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.products_for_report_overdue)).setTabListener(tabListener));
            }


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().SURVEYS) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.polls)).setTabListener(tabListener));
            }

            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PRODUCT_PLACEMENT) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.product_placements)).setTabListener(tabListener));
            }


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PLACEMENT) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.placement)).setTabListener(tabListener));
            }


            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PRODUCT_PRICE) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.price)).setTabListener(tabListener));
            }

            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PLACEMENT_STATE) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.placement_state)).setTabListener(tabListener));
            }


            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.properties)).setTabListener(tabListener));
            if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_MANAGE_MARKETING_MATERIAL) {
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.marketing_materials)).setTabListener(tabListener));

            }

            if (Common.check_option_permission(82, "view", "true"))
                getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.contact_records)).setTabListener(tabListener));

            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.TAB_MAP)).setTabListener(tabListener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.contacts)).setTabListener(tabListener));
            getSupportActionBar().addTab(getSupportActionBar().newTab().setText(getString(R.string.View_Data_For_Store_Check)).setTabListener(tabListener));


            // Applied after the tabs exist, so onPageSelected can select the matching tab. A value
            // of 0 or below keeps the current page.
            if (this.SelectedTab > 0)
                this.mViewPager.setCurrentItem(this.SelectedTab);

            // The title comes from a lookup by the _id extra (0 when absent). If no place is
            // found, the default title stays.
            DeliveryPlace deliveryPlace = DL_Clients.GET_BY_id(getIntent().getLongExtra("_id", 0));

            if (deliveryPlace != null)
                getSupportActionBar().setTitle(deliveryPlace.Name);

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlaceActivity", ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        try {
            // The menu comes from the orders action layout. An inflation failure is logged, and
            // the superclass result is still returned.
            getMenuInflater().inflate(R.menu.actions_for_orders, menu);
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlaceActivity onCreateOptionsMenu", ex.getMessage(), ex);
        }

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Serves pre-built fragment instances in insertion order. getItem hands back the stored
     * instance instead of constructing a new one.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter

    {
        private final ArrayList<Fragment> mFragments = new ArrayList();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);

        }

        public int getCount() {
            return this.mFragments.size();
        }

        /**
         * Appends to the end and notifies the pager. Pages are only ever added, never removed or
         * reordered.
         */
        public void addFragment(Fragment fragment) {
            this.mFragments.add(fragment);
            notifyDataSetChanged();
        }

        /**
         * The position must be below getCount; the list lookup is not guarded.
         */
        public Fragment getItem(int position) {
            return this.mFragments.get(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Going back does not end the method. The other id checks still run, and the superclass
        // result is returned.
        if (id == android.R.id.home) {
            onBackPressed();

        }

        if (id == R.id.action_orders) {


            // Users at access level -1 or without ORDERS only see a notification, and no order
            // screen opens.
            if (optimus.getUser_2().AccessLevelID_MB == -1 || !optimus.getUser_2().ORDERS) {

                Notifications.showNotification(this, "", getString(R.string.you_are_not_access_to_this_menu), 2);
                return super.onOptionsItemSelected(item);
            }
            // The category picker is shown first when SHOW_FILTER_CATEGORIES is on and there is
            // either no current order or one with no selected categories. The picker receives this
            // activity as a reference.
            if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && (optimus.getOrder() == null || optimus.getOrder().selected_category_list.size() == 0)) {


                ProductCategoriesFragment productCategoriesFragment = ProductCategoriesFragment.newInstance();
                productCategoriesFragment.activity = this;

                productCategoriesFragment.show(getSupportFragmentManager(), "productCategoriesFragment");
            } else {
                // A fresh order is created only when none exists, so an order already in progress
                // is reused.
                if (optimus.getOrder() == null)
                    optimus.setOrder(Order.create_new_order());


                // ORDER_MODEL 3 opens the quantity_and_distributors order screen; every other
                // value opens the default OrderActivity.
                if (optimus.getUser_2().ORDER_MODEL != 3)
                    startActivity(new Intent(this, OrderActivity.class));
                else
                    startActivity(new Intent(this, ba.optimus.activities.orders.quantity_and_distributors.OrderActivity.class));
            }
        }

        if (id == R.id.action_search) {

            // Search opens as a dialog fragment tagged searchFragment.
            SearchFragment searchFragment = SearchFragment.newInstance();
            searchFragment.show(getSupportFragmentManager(), "searchFragment");
        }
        if (id == R.id.action_menu) {

            // The action menu opens as a dialog fragment tagged actionFragment.
            ActionFragment actionFragment = ActionFragment.newInstance();
            actionFragment.show(getSupportFragmentManager(), "actionFragment");
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key gets special handling; every other key goes straight to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // If a visit edit dialog is on screen, the shared current visit is cleared before
                // going back.
                if (getSupportFragmentManager().findFragmentByTag("visitEditFragment") != null)
                    optimus.setVisit(null);

                // A visit that was never started is discarded on back
                if (optimus.getVisit() != null && optimus.getVisit().startDT == 0)
                    optimus.setVisit(null);
                // With an empty back stack the activity goes back and the event still reaches the
                // superclass. Otherwise only the top entry is popped and the event is consumed by
                // returning true.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {

                    onBackPressed();
                } else {
                    getSupportFragmentManager().popBackStackImmediate();
                    return true;
                }
            } catch (Exception ex) {
                optimus.AddError("ClientActivity", ex.getMessage(), ex);
            }
        }

        // Reached for non-back keys, after onBackPressed, or after a logged exception.
        return super.onKeyDown(keyCode, event);
    }


}
