package ba.optimus.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.fragments.orders.normal.OrderEditFragment;
import ba.optimus.helpers.optimus;

/**
 * The debt rule: user "debt" works for an account that blocks orders of clients with a due amount
 * (BLOCK_CLIENTS_ORDER 1). Client 101 is checked against its credit limit and owes 120.00 (the
 * server's reports/GET_Client_Accounts), so its order stops at the header; client 102 is not
 * checked and goes on to the preview.
 */
public class DebtBlockTest extends OrdersTestBase {

    @Test
    public void clientWithDebtIsBlockedOthersAreNot() {
        HomeActivity home = signIn("debt");

        quickAction(home, 1);
        OrderActivity order = startedActivity(home, OrderActivity.class);
        OrderEditFragment header = shown(order, "ORDEREDIT");
        pick(header.getView().findViewById(R.id.txb_client), "Market");
        waitFor(() -> server.received("reports/GET_Client_Accounts").size() > 0, 10000);
        idle();
        assertEquals(-120.0, optimus.getOrder().client.CurrentLimit, 0.001);

        click(header.getView().findViewById(R.id.btn_submit));
        assertEquals(string(R.string.cant_create_order_climit), notification());
        assertEquals(View.GONE, header.getView().findViewById(R.id.btn_submit).getVisibility());
        assertEquals(View.GONE, header.getView().findViewById(R.id.btn_add).getVisibility());
        assertNull("no preview", order.getSupportFragmentManager().findFragmentByTag("ORDERVIEW"));
        optimus.setOrder(null);
        order.finish();

        quickAction(home, 1);
        order = startedActivity(home, OrderActivity.class);
        header = shown(order, "ORDEREDIT");
        pick(header.getView().findViewById(R.id.txb_client), "Kiosk");
        click(header.getView().findViewById(R.id.btn_submit));
        assertNotNull("preview opened", order.getSupportFragmentManager().findFragmentByTag("ORDERVIEW"));
    }
}
