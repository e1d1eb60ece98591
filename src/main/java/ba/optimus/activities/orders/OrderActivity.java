/*
 * Edits or views the single current order held by optimus: it creates a new order when none is
 * set, then shows the header for an unsynced order (Sync 0) or the preview for any other.
 * showItems, showProducts and showCatalog stack their fragments over the header on the back stack.
 * Back and Up pop that stack, and only when it is empty does leave decide whether the order is
 * kept, dropped or the user stays. Order events from the bus and every resume refresh the title
 * with the order's item count.
 */
package ba.optimus.activities.orders;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;

import ba.optimus.fragments.orders.normal.OrderEditFragment;
import ba.optimus.fragments.orders.normal.OrderItemsFragment;
import ba.optimus.fragments.orders.normal.OrderPreviewFragment;
import ba.optimus.fragments.products.ProductsCatalogFragment;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.fragments.products.assisted.AlreadyOrderedFragment;
import ba.optimus.fragments.products.assisted.MandatoryAssortmentFragment;
import ba.optimus.fragments.products.assisted.NextBestSKUAssortmentFragment;
import ba.optimus.fragments.products.assisted.RecommendedAssortmentFragment;
import ba.optimus.fragments.products.assisted.StoreCheckAssortmentFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

import ba.optimus.R;

import io.reactivex.functions.Consumer;

/**
 * Hosts the standard order: the header (OrderEditFragment) for an unsynced order, the preview for
 * a synced one, and on top of them the item list, the product list and the catalog.
 * The number of items in the order is shown in the title.
 */
public class OrderActivity extends BaseActivity {
    /**
     * Created anew in every onCreate and reused by each showItems call, so the item list keeps
     * this one instance for the activity's life.
     */
    OrderItemsFragment orderItemsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen hides the status bar for the whole order flow, including the fragments shown
        // over the header.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_order);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try {
            Bundle bundle = new Bundle();
            // Both ids default to 0 when the extra is missing. The same bundle goes to the header
            // and the item list, so both see the same ids.
            long ID = getIntent().getLongExtra("ID", 0);
            long _ID = getIntent().getLongExtra("_id", 0);

            bundle.putLong("ID", ID);
            bundle.putLong("_id", _ID);

            // A caller that set an order beforehand gets that order edited; opening with no order
            // current starts a new one, and the rest of onCreate relies on it being non-null.
            if (optimus.getOrder() == null) {
                optimus.setOrder(Order.create_new_order());
            }

            // A visit is proposed only for an unsynced order when no visit is current.
            if (optimus.getVisit() == null && optimus.getOrder().Sync == 0) {
                Common.ProposeVisit(OrderActivity.this);
            }

            // Built even on recreation, but used only when there is no saved state. After
            // recreation the fragment manager restores its own header or preview.
            OrderEditFragment fragment = new OrderEditFragment();
            fragment.setArguments(bundle);

            orderItemsFragment = new OrderItemsFragment();
            orderItemsFragment.setArguments(bundle);

            if (savedInstanceState == null) {
                // Only an unsynced order is editable; every other order opens in the preview.
                if (optimus.getOrder().Sync == 0) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment, "ORDEREDIT").commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new OrderPreviewFragment(), "ORDERVIEW").commit();
                }
            }

            // Only ORDER_UPDATED and ORDER_SAVED refresh the title; any other message is ignored.
            // An event that is not EventData throws in the cast and is only logged.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // An event can arrive while the activity is closing; setTitle is skipped
                        // then.
                        if (OrderActivity.this.isFinishing())
                            return;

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
            // Resuming picks up item changes made in other screens, because the count is read
            // again from the current order.
            setTitle();
        } catch (Exception e) {
            optimus.AddError("OrderActivity onResume", e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                // With nothing stacked, Up acts like leaving the order screen; otherwise it pops
                // the top fragment just as Back does.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    leave();
                    return true;
                } else {
                    onBackPressed();
                    return true;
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
            // Back is intercepted only at the header or preview level. With fragments stacked, the
            // default handling pops them one by one.
            if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                leave();
                return true;
            }
        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves the order screen. A synced (or no) order is dropped at once; an unsynced one asks
     * whether to keep it (positive), drop it (negative) or stay (neutral).
     */
    private void leave() {
        if (optimus.getOrder() == null) {
            finish();
        } else if (optimus.getOrder().Sync == 1) {
            optimus.setOrder(null);
            finish();
        } else {
            // The full-screen theme with a transparent background and no dimming leaves the whole
            // look to the dialog_confirm layout.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_confirm);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // The positive button is made visible explicitly; the three buttons are keep, drop and
            // stay.
            dialog.findViewById(R.id.positive).setVisibility(View.VISIBLE);

            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.order_open_not_saved);

            ((TextView) dialog.findViewById(R.id.neutral)).setText(R.string.order_leave_continue);
            ((TextView) dialog.findViewById(R.id.negative)).setText(R.string.order_leave_discard);
            ((TextView) dialog.findViewById(R.id.positive)).setText(R.string.order_leave_close);

            dialog.findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order stays current in optimus. The next OrderActivity therefore reuses
                    // it at the create-new check instead of starting a fresh order.
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.findViewById(R.id.neutral).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the dialog closes; the user stays in the order with nothing changed.
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order is cleared before finishing, so the next order screen starts with
                    // a new order.
                    optimus.setOrder(null);
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.show();
        }
    }

    /** Opens the item list of the order over the header; back returns to the header. */
    public void showItems() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        // Added over the header rather than replacing it, so Back or Up pops back to the header
        // with its state intact.
        fragmentTransaction.add(R.id.container, orderItemsFragment, "ORDERITEMS").addToBackStack(null).commit();
    }

    public void showProducts() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        fragmentTransaction.add(R.id.container, new ProductsFragment(), "PRODUCTS").addToBackStack(null).commit();
        // The assisted dialogs are shown over the product list just added, each one after the
        // other.
        showAssisted();
    }

    /**
     * Offers over the product list each assisted product list of the user's settings
     * (assisted.product_lists: type_id 1 mandatory, 2 already ordered, 3 recommended, 4 next best
     * SKU, 5 store check; name is the dialog's title) that the order has not recorded yet. Each
     * dialog records its list in the order when it closes, so it is offered once per order.
     */
    private void showAssisted() {
        // path() returns a missing node when "assisted" or "product_lists" is absent, and
        // iterating it yields nothing, so no dialog appears.
        for (JsonNode list : optimus.getUser_2().data.path("assisted").path("product_lists")) {
            int type_id = list.path("type_id").asInt();
            // A list that the current order already records is skipped, so reopening the product
            // list does not offer it again.
            if (Order.check_assisted_data_added(4, type_id))
                continue;
            String title = list.path("name").asText();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Only type_id 1 to 5 map to a dialog. Any other value, such as 6 or a missing type_id
            // read as 0, shows nothing.
            if (type_id == 1) {
                MandatoryAssortmentFragment fragment = MandatoryAssortmentFragment.newInstance();
                fragment.type_id = type_id;
                fragment.title = title;
                // The tag is "assisted" plus the type, e.g. "assisted1". Each dialog gets its type
                // and the list's name as its title before it is shown.
                fragment.show(fragmentManager, "assisted" + type_id);
            } else if (type_id == 2) {
                AlreadyOrderedFragment fragment = AlreadyOrderedFragment.newInstance();
                fragment.type_id = type_id;
                fragment.title = title;
                fragment.show(fragmentManager, "assisted" + type_id);
            } else if (type_id == 3) {
                RecommendedAssortmentFragment fragment = RecommendedAssortmentFragment.newInstance();
                fragment.type_id = type_id;
                fragment.title = title;
                fragment.show(fragmentManager, "assisted" + type_id);
            } else if (type_id == 4) {
                NextBestSKUAssortmentFragment fragment = NextBestSKUAssortmentFragment.newInstance();
                fragment.type_id = type_id;
                fragment.title = title;
                fragment.show(fragmentManager, "assisted" + type_id);
            } else if (type_id == 5) {
                StoreCheckAssortmentFragment fragment = StoreCheckAssortmentFragment.newInstance();
                fragment.type_id = type_id;
                fragment.title = title;
                fragment.show(fragmentManager, "assisted" + type_id);
            }
        }
    }

    public void showCatalog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        // Like the other screens here it is added over the current top with a fade and goes on the
        // back stack.
        fragmentTransaction.add(R.id.container, new ProductsCatalogFragment(), "CATALOG").addToBackStack(null).commit();
    }

    /** Shows the order's item count after the label, e.g. "<label>: 3". */
    public void setTitle() {
        try {
            if (optimus.getOrder() != null) {
                // A title update can arrive from the bus while the activity is finishing, so it is
                // skipped then.
                if (OrderActivity.this.isFinishing())
                    return;
                // The text is parsed as HTML, so markup in the label string is rendered. Example:
                // with 3 items the title reads as the label, a colon and 3.
                getSupportActionBar().setTitle(Html.fromHtml(getString(R.string.order_items_title) + ": " + optimus.getOrder().items.size()));
            } else {
                // With no current order both title and subtitle are cleared rather than left from
                // an earlier order.
                getSupportActionBar().setTitle("");
                getSupportActionBar().setSubtitle("");
            }
        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }
    }
}
