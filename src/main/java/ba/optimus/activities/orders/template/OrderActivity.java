package ba.optimus.activities.orders.template;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.WindowManager;

import ba.optimus.R;
import ba.optimus.fragments.orders.template.OrderEditFragment;
import ba.optimus.fragments.orders.template.OrderItemsFragment;
import ba.optimus.fragments.products.ProductsCatalogFragment;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

/**
 * Order from an order template (extra order_template_id, the template's server id). TemplatesAdapter
 * has already filled the current order with the template's products. The header
 * (OrderEditFragment, clients of the template only) is shown in frame, where its submit opens
 * OrderViewFragment, and the order's items (OrderItemsFragment) below it.
 */
public class OrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_order_template);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try {
            // Without a template order (the template was not found) an empty order is started.
            if (optimus.getOrder() == null) {
                optimus.setOrder(Order.create_new_order());
            }

            if (savedInstanceState == null) {
                Bundle bundle = new Bundle();
                bundle.putLong("order_template_id", getIntent().getLongExtra("order_template_id", 0L));

                OrderEditFragment fragment = new OrderEditFragment();
                fragment.setArguments(bundle);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame, fragment, "ORDEREDIT")
                        .replace(R.id.items, new OrderItemsFragment(), "ORDERITEMS")
                        .commit();
            }
        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProducts() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.mainContent, new ProductsFragment(), "PRODUCTS").addToBackStack(null).commit();
    }

    public void showCatalog() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.mainContent, new ProductsCatalogFragment(), "CATALOG").addToBackStack(null).commit();
    }

    /**
     * The number of items of the order in the title, as in the other order screens.
     */
    public void setTitle() {
        try {
            if (isFinishing())
                return;
            if (optimus.getOrder() != null)
                getSupportActionBar().setTitle(Html.fromHtml(getString(R.string.order_items_title) + ": " + optimus.getOrder().items.size()));
            else
                getSupportActionBar().setTitle("");
        } catch (Exception e) {
            optimus.AddError("OrderActivity setTitle", e.getMessage(), e);
        }
    }
}
