/*
 * Builds the post-login home screen: it picks the home fragment for the user's access level and
 * fills a side drawer whose rows open list screens. create_menu calls section and item in order,
 * and these fill three shared structures keyed by menu id: the row list handed to
 * NavDrawerAdapter, the screen class map and the argument map. A tap on a row passes its id to
 * open_screen, which looks the id up in those maps. It then starts the class as an activity, or
 * stacks it as a fragment over the home fragment. The drawer badges are recounted every time the
 * drawer opens.
 */
package ba.optimus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ba.optimus.R;
import ba.optimus.adapters.NavDrawerAdapter;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.fragments.start.Start_OrderManager_Fragment;
import ba.optimus.fragments.start.Start_Stockman_Fragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.NavMenuItem;
import ba.optimus.helpers.NavMenuSection;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.NavDrawerItem;
import ba.optimus.models.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen after login. It shows the home fragment of the user's role in top_fragment_container
 * (StartFragment, Start_Stockman_Fragment for access level 12, Start_OrderManager_Fragment for
 * access level 6, the order approver) and a side drawer whose menu ids open the list screens.
 */
public class HomeActivity extends BaseActivity {

    DrawerLayout drawerLayout;
    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    NavDrawerAdapter navDrawerAdapter;
    /**
     * The same list object goes to the adapter, so it must be filled by create_menu before the
     * adapter is built. It mixes section headers and item rows in display order.
     */
    ArrayList<NavDrawerItem> menu = new ArrayList<>();

    /**
     * Screen class and arguments of every menu id shown in the drawer.
     */
    HashMap<Integer, Class<?>> screens = new HashMap<>();
    /**
     * Holds null for every id that has no arguments. open_screen passes that null on as is.
     */
    HashMap<Integer, Bundle> screen_args = new HashMap<>();

    /**
     * Section header waiting for its first visible item; a section without items is not shown.
     */
    NavMenuSection pendingSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen hides the status bar, so the toolbar and drawer start at the top edge of the
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);

        try {
            Toolbar toolbar = findViewById(R.id.home_toolbar);
            setSupportActionBar(toolbar);

            drawerLayout = findViewById(R.id.home_drawer_layout);
            drawerList = findViewById(R.id.home_drawer_list);

            // The badges are counted again each time the drawer opens.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    navDrawerAdapter.get_totals();
                    navDrawerAdapter.notifyDataSetChanged();
                }
            };
            // Registering the toggle as a listener makes the toolbar icon follow the drawer. It is
            // also what routes drawer openings to the badge refresh above.
            drawerLayout.addDrawerListener(drawerToggle);

            // Must run before the adapter is created, because the adapter is built over the menu
            // list that this call fills.
            create_menu();
            navDrawerAdapter = new NavDrawerAdapter(this, R.layout.nav_row_item, menu);
            drawerList.setAdapter(navDrawerAdapter);
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NavDrawerItem item = navDrawerAdapter.getItem(position);
                    // Only NavMenuItem.ITEM_TYPE rows navigate. A tap on any other row type does
                    // nothing, and the drawer stays open.
                    if (item.getType() == NavMenuItem.ITEM_TYPE) {
                        open_screen(item.getId());
                    }
                }
            });

            // On recreation the fragment manager restores the home fragment itself.
            if (savedInstanceState == null) {
                Fragment home;
                // Example: a user with access_level_id 12 gets the stockman home and one with 6
                // gets the order manager home. Any other value, including 0, gets StartFragment.
                if (optimus.getUser_2().access_level_id == 12) {
                    home = new Start_Stockman_Fragment();
                } else if (optimus.getUser_2().access_level_id == 6) {
                    home = new Start_OrderManager_Fragment();
                } else {
                    home = new StartFragment();
                }
                // The tag "HOME" marks the bottom fragment; open_screen adds drawer screens above
                // it and never removes it.
                getSupportFragmentManager().beginTransaction().replace(R.id.top_fragment_container, home, "HOME").commit();
            }
        } catch (Exception ex) {
            // Any failure here, a missing user for instance, is only logged. The activity stays up
            // with whatever was set up before the exception.
            optimus.AddError("HomeActivity onCreate", ex.getMessage(), ex);
        }
    }

    /**
     * The drawer menu: menu id (NavDrawerAdapter's badge key), title, whether the user's modules
     * allow it, and the screen (activity or fragment class) it opens. To add a menu id, add one
     * line here.
     */
    private void create_menu() {
        User u = optimus.getUser_2();
        // mb is true for any AccessLevelID_MB of 0 or more. A value of -1 hides every item that is
        // gated on mb, which leaves only the approvals row (240) and the expenses row (230)
        // possible.
        boolean mb = u.AccessLevelID_MB > -1;
        // Both order models have their own orders list; drafts are its orders with status 1.
        Class<?> orders = u.ORDER_MODEL == 3 ? ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment.class : ba.optimus.fragments.orders.normal.OrdersFragment.class;
        Bundle drafts = new Bundle();
        drafts.putInt("OrderStatusID", 1);

        section(R.string.nav_section_sales);
        item(201, R.string.nav_clients, mb && u.CLIENTS, ba.optimus.activities.ChildActivity.class, null);
        item(202, R.string.nav_orders, mb && u.ORDERS, orders, null);
        // Uses the same screen class as 202. Only the OrderStatusID 1 argument tells the two rows
        // apart.
        item(205, R.string.nav_drafts, mb && u.ORDERS, orders, drafts);
        // Depends only on access level 6 and ignores mb, so the order approver sees it even
        // without module access.
        item(240, R.string.nav_orders_approvement, u.access_level_id == 6, ba.optimus.fragments.orders.approvement.OrdersFragment.class, null);
        item(241, R.string.nav_order_templates, mb && u.ORDERS, ba.optimus.fragments.orders.template.TemplatesFragment.class, null);
        item(203, R.string.nav_products, mb && u.PRODUCTS, ba.optimus.fragments.products.ProductsCatalogFragment.class, null);
        item(211, R.string.nav_proposals, mb && u.CAN_MANAGE_PROPOSAL, ba.optimus.fragments.proposals.ProposalsFragment.class, null);

        section(R.string.nav_section_field_work);
        item(204, R.string.nav_visits, mb && u.VISITS, ba.optimus.fragments.visits.VisitsFragment.class, null);
        item(206, R.string.nav_workflow, mb && u.ROUTES, ba.optimus.fragments.routes.RoutesFragment.class, null);
        item(223, R.string.nav_manifests, mb && u.ROUTES, ba.optimus.fragments.routes.ManifestsFragment.class, null);
        item(221, R.string.nav_deliveries, mb && u.ROUTES, ba.optimus.fragments.products.delivery.OrdersFragment.class, null);
        item(222, R.string.nav_hosts, mb && u.ROUTES, ba.optimus.fragments.hosts.HostsFragment.class, null);
        item(224, R.string.nav_inventory, mb, ba.optimus.fragments.inventory.InventoryFragment.class, null);
        item(213, R.string.nav_tasks, mb && u.TASKS, ba.optimus.fragments.tasks.TasksFragment.class, null);
        item(501, R.string.nav_activity_logs, mb, ba.optimus.fragments.activities.ActivityLogsFragment.class, null);
        item(210, R.string.nav_poll_logs, mb && u.SURVEYS, ba.optimus.fragments.polls.PollsLogFragment.class, null);
        item(207, R.string.nav_documents, mb && u.DOCUMENTS, ba.optimus.fragments.documents.ImagesFragment.class, null);

        section(R.string.nav_section_merchandising);
        item(214, R.string.nav_product_placement, mb && u.PRODUCT_PLACEMENT, ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementFragment.class, null);
        item(215, R.string.nav_placement, mb && u.PLACEMENT, ba.optimus.fragments.deliveryplaces.PlacementFragment.class, null);
        item(216, R.string.nav_product_price, mb && u.PRODUCT_PRICE, ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceFragment.class, null);
        item(225, R.string.nav_out_of_stock, mb && u.OUT_OF_STOCK, ba.optimus.fragments.deliveryplaces.OutOfStockFragment.class, null);
        item(226, R.string.nav_placement_state, mb && u.PLACEMENT_STATE, ba.optimus.fragments.deliveryplaces.PlacementStateFragment.class, null);
        item(227, R.string.nav_competition_activity, mb && u.COMPETITION_ACTIVITY, ba.optimus.fragments.deliveryplaces.CompetitionActivityFragment.class, null);
        item(220, R.string.nav_distribution_index, mb && u.DISTRIBUTION_INDEX, ba.optimus.fragments.products.distribution.ProductDistributionFragment.class, null);
        item(217, R.string.nav_events, mb && u.CAN_MANAGE_EVENT, ba.optimus.fragments.events.EventsFragment.class, null);
        item(218, R.string.nav_promotional_materials, mb && u.CAN_MANAGE_MARKETING_MATERIAL, ba.optimus.fragments.marketing.materials.MaterialsFragment.class, null);
        item(219, R.string.nav_free_products, mb && u.CAN_ADD_FREE_PRODUCTS, ba.optimus.fragments.products.Product_Free_Action_Fragment.class, null);

        section(R.string.nav_section_reports);
        item(250, R.string.nav_report_sales, mb && u.REPORT_SALES, ba.optimus.fragments.reports.ReportSalesFragment.class, null);
        item(251, R.string.nav_report_debts, mb && u.REPORT_DEBTS, ba.optimus.fragments.reports.ReportDebtsFragment.class, null);
        item(252, R.string.nav_report_temperature, mb && u.REPORT_TEMPERATURE_SENSORS, ba.optimus.fragments.reports.ReportTemperatureFragment.class, null);
        item(253, R.string.nav_report_cold_chain, mb && u.REPORT_TEMPERATURE_COLD_CHAIN, ba.optimus.fragments.reports.Temperature.ReportColdChainFragment.class, null);
        item(254, R.string.nav_report_daily, mb && u.REPORT_DAILY, ba.optimus.fragments.reports.ReportsDailyFragment.class, null);
        item(255, R.string.nav_report_promotion_sale, mb, ba.optimus.fragments.reports.ReportPromotionSale.class, null);

        section(R.string.nav_section_office);
        item(208, R.string.nav_locations, mb && u.LOCATIONS, ba.optimus.fragments.locations.LocationsFragment.class, null);
        item(209, R.string.nav_distributors, mb && u.DISTRIBUTORS, ba.optimus.fragments.distributors.DistributorsFragment.class, null);
        // Like the expenses entry of ActionFragment, this one does not check the access level.
        item(230, R.string.nav_expenses, u.EXPENSES, ba.optimus.fragments.expenses.ExpensesFragment.class, null);
        item(232, R.string.nav_records, mb && u.RECORD, ba.optimus.fragments.records.RecordsFragment.class, null);
        item(233, R.string.nav_approvements, mb && u.APPROVEMENT, ba.optimus.fragments.approvement.ApprovementFragment.class, null);
        // Plans have no user flag; visibility comes from Common.check_option_permission on option
        // 85 with "view" = "true".
        item(234, R.string.nav_plans, mb && Common.check_option_permission(85, "view", "true"), ba.optimus.fragments.plans.PlansFragment.class, null);
        item(1002, R.string.nav_announcements, mb && u.SHOW_ANNOUNCEMENT, ba.optimus.fragments.announcement.AnnouncementsFragment.class, null);
    }

    /**
     * Only stores the header. If the next section call comes before any allowed item, this header
     * is replaced and never shown. Example: with every merchandising flag false, the reports
     * header overwrites the merchandising one.
     */
    private void section(int title) {
        pendingSection = new NavMenuSection(0, getString(title));
    }

    private void item(int id, int title, boolean allowed, Class<?> screen, Bundle args) {
        // A denied item adds nothing and leaves the pending header waiting for a later allowed
        // item in the same section.
        if (!allowed) return;
        if (pendingSection != null) {
            // The header goes into the list just before the first allowed item of its section, and
            // it is cleared so it is added only once.
            menu.add(pendingSection);
            pendingSection = null;
        }
        menu.add(new NavMenuItem(id, getString(title)));
        // Ids must be unique in create_menu. A repeated id would add a second row while
        // overwriting the first row's screen and arguments in both maps.
        screens.put(id, screen);
        screen_args.put(id, args);
    }

    /**
     * An activity screen is started; a fragment screen goes into top_fragment_container above the
     * home fragment, replacing the screen opened before it, so Back returns home.
     */
    private void open_screen(int id) {
        try {
            // The drawer is closed first, so it is closed even when starting the screen fails.
            drawerLayout.closeDrawer(GravityCompat.START);
            Class<?> screen = screens.get(id);
            Bundle args = screen_args.get(id);

            // The choice depends on the class alone: any Activity subclass is started with an
            // Intent, and anything else is treated as a fragment.
            if (Activity.class.isAssignableFrom(screen)) {
                Intent intent = new Intent(this, screen);
                // Arguments become Intent extras here. For fragments the same bundle is set as
                // fragment arguments instead.
                if (args != null) intent.putExtras(args);
                startActivity(intent);
                return;
            }

            FragmentManager fm = getSupportFragmentManager();
            // The fragment manager's factory builds the fragment from its class name. With the
            // default factory this needs a public no-argument constructor, and a failure lands in
            // the catch below.
            Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), screen.getName());
            fragment.setArguments(args);
            // Clearing the whole back stack at once leaves only the home fragment. Example: open
            // Orders and then Visits, and Orders is popped before Visits is added, so a single
            // Back returns home.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // add, not replace, keeps the home fragment alive underneath. The tag is the menu id
            // as text, e.g. "202", and addToBackStack lets Back remove the screen again.
            fm.beginTransaction().add(R.id.top_fragment_container, fragment, String.valueOf(id)).addToBackStack(null).commit();
        } catch (Exception ex) {
            optimus.AddError("HomeActivity open_screen", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restore sets the toolbar icon to match the drawer's restored state.
        // The null check covers an onCreate that failed before the toggle was built.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // An open drawer swallows the first Back; only a later Back reaches the fragment back
        // stack or closes the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * NotificationService and HubService read this through optimus.isActivityVisible().
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused below, so the visibility flag only reflects this activity
        // while it is in the foreground.
        optimus.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        optimus.activityPaused();
    }
}
