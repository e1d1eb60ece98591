/*
 * Shows the dispatch orders list for one route and controls leaving the screen while a shared
 * current order, held by optimus, may still be open. onCreate passes the route id from the intent
 * to an OrdersFragment in the container. onKeyDown handles the back key only when nothing is on
 * the fragment back stack. It then leaves at once if there is no order or its Sync is 1, and
 * otherwise asks through a three-button dialog whether to keep, discard or return to the order.
 */
package ba.optimus.activities.orders.dispatch;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.fragments.orders.dispatch.OrdersFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

public class OrderActivity  extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is set before setContentView, so the first layout pass already uses the full
        // window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_order);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        try{
            Bundle bundle = new Bundle();
            // A missing extra gives RouteID 0, which is still passed on to the fragment.
            long RouteID = getIntent().getLongExtra("RouteID", 0);
            bundle.putLong("RouteID", RouteID);

            Fragment fragment = new OrdersFragment();
            fragment.setArguments(bundle);
            // Replace without addToBackStack keeps the back stack count at 0, so onKeyDown's
            // dialog logic applies while this list is shown.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, "ORDERS").commit();

        }catch (Exception e){
            // On failure the error is logged and the container stays empty.
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (optimus.getOrder() == null) {
                    onBackPressed();
                    return true;
                } else if (optimus.getOrder().Sync == 1) {
                    // The shared order is cleared before leaving, so a screen opened later does
                    // not pick it up.
                    optimus.setOrder(null);
                    onBackPressed();
                    return true;
                }else{
                    // Reached only when an order exists and Sync is not 1.
                    final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    // The positive button is made visible here, so the dialog offers all three
                    // choices.
                    dialog.findViewById(R.id.positive).setVisibility(View.VISIBLE);

                    ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
                    ((TextView) dialog.findViewById(R.id.text)).setText(R.string.order_open_not_saved);

                    ((TextView) dialog.findViewById(R.id.neutral)).setText(R.string.order_leave_continue);
                    ((TextView) dialog.findViewById(R.id.negative)).setText(R.string.order_leave_discard);
                    ((TextView) dialog.findViewById(R.id.positive)).setText(R.string.order_leave_close);

                    // Closes the screen but leaves the shared order set.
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

                    // Discards the shared order, then closes.
                    dialog.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            optimus.setOrder(null);
                            dialog.dismiss();
                            finish();
                        }
                    });

                    dialog.show();
                    // True consumes the key, so the default back handling does not also run.
                    return true;
                }
            }
        } catch (Exception e) {
            optimus.AddError("OrderActivity", e.getMessage(), e);
        }

        // Other keys, and back while fragments are on the back stack, get default handling.
        return super.onKeyDown(keyCode, event);
    }
}
