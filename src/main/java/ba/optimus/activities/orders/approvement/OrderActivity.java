package ba.optimus.activities.orders.approvement;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import ba.optimus.R;
import ba.optimus.fragments.orders.approvement.OrderItemsFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;

/**
 * Order editor of the order approver (access level 6). The order taken over by the approvement
 * OrderViewFragment is checked item by item in OrderItemsFragment (keypad, camera or Bluetooth
 * scanner); its preview and the scanner list open over it in mainLayout.
 */
public class OrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_order_approvement);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try {
            // On recreation the fragment manager restores the fragments itself.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainLayout, new OrderItemsFragment(), "ORDERITEMS").commit();
            }
        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up pops the preview or the scanner list first, then leaves.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
