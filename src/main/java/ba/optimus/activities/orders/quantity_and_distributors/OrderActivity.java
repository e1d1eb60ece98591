/*
 * Hosts the work on the shared current order: onCreate creates the order if none exists, then
 * shows an edit fragment or a read-only preview. showItems, showProducts and showCatalog stack
 * further screens on the back stack. The action-bar title shows the item count and is refreshed on
 * resume and when RxBus reports an update or save. The home button and the back key use the same
 * exit rule: leave directly when there is no order or Sync is 1, otherwise ask in a confirmation
 * dialog whether to keep, discard or stay.
 */
package ba.optimus.activities.orders.quantity_and_distributors;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.fragments.orders.quantity_and_distributor.OrderEditFragment;
import ba.optimus.fragments.orders.quantity_and_distributor.OrderItemsFragment;
import ba.optimus.fragments.orders.quantity_and_distributor.OrderPreviewFragment;
import ba.optimus.fragments.products.ProductStartCategoriesFragment;
import ba.optimus.fragments.products.ProductsCatalogFragment;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

import ba.optimus.R;

import io.reactivex.functions.Consumer;

import org.json.JSONObject;

public class OrderActivity extends BaseActivity  {
    /**
     * Built anew in each onCreate and reused by showItems. It is null until onCreate reaches that
     * point.
     */
    OrderItemsFragment orderItemsFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_order);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try {
            Bundle bundle = new Bundle();
            // Both ids default to 0 when absent, and the same bundle goes to the edit and items
            // fragments.
            long ID = getIntent().getLongExtra("ID", 0);
            long _ID = getIntent().getLongExtra("_id", 0);

            bundle.putLong("ID", ID);
            bundle.putLong("_id", _ID);

            // A new order is created when none exists, so later steps normally find an order.
            if (optimus.getOrder() == null) {
                optimus.setOrder(Order.create_new_order());

            }

            // The category picker opens only when the user setting is on and the order has no
            // selected categories yet.
            if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() != null && optimus.getOrder().selected_category_list.size() == 0) {
                ProductStartCategoriesFragment dialog = ProductStartCategoriesFragment.newInstance();
                dialog.show(getSupportFragmentManager(), "productStartCategoriesFragment");
            }

            // A visit is proposed only for an unsynced order (Sync 0) when no visit is active.
            if (optimus.getVisit() == null && optimus.getOrder() != null && optimus.getOrder().Sync == 0) {
                Common.ProposeVisit(OrderActivity.this);
            }

            final OrderEditFragment fragment = new OrderEditFragment();
            fragment.setArguments(bundle);

            orderItemsFragment = new OrderItemsFragment();
            orderItemsFragment.setArguments(bundle);

            // On recreation the fragment manager restores the earlier fragments, so adding one
            // here again would stack a duplicate.
            if (savedInstanceState == null) {

                // Relations must be JSON object text. If parsing fails, the catch below logs it,
                // the container stays empty and the RxBus subscription is skipped.
                JSONObject json = new JSONObject(optimus.getOrder().Relations);
                // Edit mode needs Sync 0 and an OrderTypeID that is absent, null or not 4. For
                // example, Sync 0 with OrderTypeID 4 opens the preview, and so does any order with
                // Sync 1.
                if (optimus.getOrder() != null && optimus.getOrder().Sync == 0 && (json.isNull("OrderTypeID") || json.getInt("OrderTypeID") != 4)) {

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment, "ORDEREDIT").commit();

                } else {

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new OrderPreviewFragment(), "ORDERVIEW").commit();
                }

            }

            // Only ORDER_UPDATED and ORDER_SAVED messages refresh the title; every other event is
            // ignored.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {

                    try {
                        // Events that arrive while the activity is finishing are dropped.
                        if (OrderActivity.this == null || OrderActivity.this.isFinishing())
                            return;

                        // An event that is not EventData throws on this cast, and the throw is
                        // caught and logged below.
                        String message = ((EventData) event).message;
                        if ("ORDER_UPDATED".equals(message) || "ORDER_SAVED".equals(message)) {
                            setTitle();
                        }
                    } catch (Exception e) {
                        optimus.AddError("OrderActivity onReceive", e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The item count may have changed while another screen was in front, so the title is
            // rebuilt on each resume.
            setTitle();
        } catch (Exception e) {
            optimus.AddError("OrderActivity onResume", e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            try {
                // With fragments on the back stack, home pops one of them (see the else branch).
                // Otherwise it follows the same exit rule as onKeyDown.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    if (optimus.getOrder() == null) {
                        onBackPressed();
                        return true;
                    } else if (optimus.getOrder() != null && optimus.getOrder().Sync == 1) {
                        optimus.setOrder(null);
                        onBackPressed();
                        return true;
                    } else {
                        // Same dialog as onKeyDown: positive closes and keeps the order, neutral
                        // stays, and negative discards the order and closes.
                        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        dialog.findViewById(R.id.positive).setVisibility(View.VISIBLE);

                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.order_open_not_saved);

                        ((TextView) dialog.findViewById(R.id.neutral)).setText(R.string.order_leave_continue);
                        ((TextView) dialog.findViewById(R.id.negative)).setText(R.string.order_leave_discard);
                        ((TextView) dialog.findViewById(R.id.positive)).setText(R.string.order_leave_close);

                        dialog.findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                        dialog.findViewById(R.id.neutral).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                optimus.setOrder(null);
                                dialog.dismiss();
                                finish();
                            }
                        });

                        dialog.show();
                        return true;
                    }
                } else {
                    // After popping, execution falls through to super.onOptionsItemSelected.
                    onBackPressed();
                }
            } catch (Exception e) {
                optimus.AddError("OrderActivity", e.getMessage(), e);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        try {
            // Back with an empty back stack uses the exit rule. With a non-empty stack it falls
            // through to super, which pops the top fragment.
            if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (optimus.getOrder() == null) {
                    onBackPressed();
                    return true;
                } else if (optimus.getOrder() != null && optimus.getOrder().Sync == 1) {
                    optimus.setOrder(null);
                    onBackPressed();
                    return true;
                }else{
                    // Only an existing order whose Sync is not 1 reaches the confirmation dialog.
                    final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    dialog.findViewById(R.id.positive).setVisibility(View.VISIBLE);

                    ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
                    ((TextView) dialog.findViewById(R.id.text)).setText(R.string.order_open_not_saved);

                    ((TextView) dialog.findViewById(R.id.neutral)).setText(R.string.order_leave_continue);
                    ((TextView) dialog.findViewById(R.id.negative)).setText(R.string.order_leave_discard);
                    ((TextView) dialog.findViewById(R.id.positive)).setText(R.string.order_leave_close);

                    dialog.findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    dialog.findViewById(R.id.neutral).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            optimus.setOrder(null);
                            dialog.dismiss();
                            finish();
                        }
                    });

                    dialog.show();
                    // True consumes the back key, so the default back handling does not also run.
                    return true;
                }
            }
        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The search menu is added on top of whatever super contributes.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Add rather than replace keeps the edit fragment underneath, so back returns to it. The
     * single orderItemsFragment instance must not be shown again while it is still added.
     */
    public void showItems() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, orderItemsFragment, "ORDERITEMS").addToBackStack(null).commit();
    }

    public void showProducts() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        // A fresh ProductsFragment each time, with fade animations, added to the back stack so
        // back removes it.
        fragmentTransaction.add(R.id.container, new ProductsFragment(), "PRODUCTS").addToBackStack(null).commit();
    }

    public void showCatalog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        // Same pattern as showProducts, with a fresh ProductsCatalogFragment tagged CATALOG.
        fragmentTransaction.add(R.id.container, new ProductsCatalogFragment(), "CATALOG").addToBackStack(null).commit();
    }

    public void setTitle() {
        try {
            if (optimus.getOrder() != null) {
                if (OrderActivity.this == null || OrderActivity.this.isFinishing())
                    return;

                // For an order with 3 items the title is the order_items_title text followed by ":
                // 3". Html.fromHtml renders any markup in that string.
                getSupportActionBar().setTitle(Html.fromHtml(getString(R.string.order_items_title) + ": " + optimus.getOrder().items.size()));
            } else {
                // Without an order both title and subtitle are blanked.
                getSupportActionBar().setTitle("");
                getSupportActionBar().setSubtitle("");
            }
        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }
    }
}
