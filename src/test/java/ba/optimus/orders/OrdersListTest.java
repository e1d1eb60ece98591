package ba.optimus.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.orders.normal.OrderEditFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

/**
 * The order list of the drawer (202) and the actions on an order's row: copy, cancel and info
 * for the delivered order 5001; then, in the drafts list (205), approving the copy, and opening
 * and deleting the copy in the order list; Edit in the info of an order sent as a draft.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // texts take the width they are drawn in, so a tab title broken in two shows
public class OrdersListTest extends OrdersTestBase {

    @Test
    public void listedOrdersAreCopiedCancelledApprovedAndDeleted() throws Exception {
        HomeActivity home = signIn(CODE);
        drawer(home, 202);
        Fragment orders = shown(home, "202");
        ListView list = orders.getView().findViewById(R.id.list);
        View delivered = row(list, "5001");
        assertNotNull("order 5001 listed", delivered);
        assertEquals("Market Centar", text(delivered, R.id.lit_text));
        assertEquals("Market Centar - Titova", text(delivered, R.id.lit_sub_text));
        assertEquals("56.86", text(delivered, R.id.lit_total));

        Menu menu = actions(home, delivered);
        // The action bar's title reads whole, and its entries in words.
        TextView modeTitle = find(home.getWindow().getDecorView(), TextView.class, R.id.action_mode_bar);
        assertShown(home.getWindow().getDecorView(), modeTitle);
        assertEquals(string(R.string.actions), modeTitle.getText().toString());
        assertEquals("letters of the title cut", 0, modeTitle.getLayout().getEllipsisCount(0));
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) entries.add(menu.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList(string(R.string.orders_void), string(R.string.new_proposal), string(R.string.orders_mail),
                string(R.string.orders_info), string(R.string.orders_copy), string(R.string.order_view_print)), entries);
        // A sent order cannot be edited or deleted on the device.
        assertFalse(menu.findItem(R.id.action_order_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_order_delete).isVisible());

        tap(menu, R.id.action_order_copy);
        Dialog confirm = shownDialog();
        assertEquals(string(R.string.question_about_copy_order), text(confirm.getWindow().getDecorView(), R.id.text));
        click(confirm.findViewById(R.id.btn_yes));
        assertEquals(string(R.string.order_is_copied_successfully), notification());
        assertEquals(1, number("SELECT COUNT(*) FROM orders WHERE order_status_id = 1 AND sync = 0 AND order_id = 0"));
        // The copy names the order it was copied from.
        Order copied = DL_Orders.GET(number("SELECT _id FROM orders WHERE order_status_id = 1 AND sync = 0 AND order_id = 0"));
        assertEquals("5001", new JSONObject(copied.Relations).getString("RefOrderID"));
        assertEquals(2, list.getAdapter().getCount());

        // Cancelling stores a void of the order: status 9, amounts negated.
        tap(actions(home, row(list, "5001")), R.id.action_order_cancel);
        assertEquals(string(R.string.order_is_canceled_successfully), notification());
        assertEquals(-5686, number("SELECT CAST(ROUND(grand_total * 100) AS INTEGER) FROM orders WHERE order_status_id = 9 AND sync = 0"));

        // "Info" shows the order in a dialog.
        tap(actions(home, row(list, "5001")), R.id.action_order_info);
        DialogFragment info = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialogOrderViewFragment");
        assertNotNull("info shown", info);
        Fragment view = info.getChildFragmentManager().findFragmentByTag("ORDERVIEW");
        assertNotNull("order shown in the dialog", view);
        assertEquals("Market Centar", text(view.getView(), R.id.lit_client));
        // each title of the tab row reads whole on one line; a tap on a tab shows its page
        for (int id : new int[]{R.id.btn_items, R.id.btn_details, R.id.lit_comments_label, R.id.action_print}) {
            TextView title = view.getView().findViewById(id);
            assertShown(view.getView(), title);
            assertEquals("lines of " + title.getText(), 1, title.getLineCount());
        }
        ViewPager pages = view.getView().findViewById(R.id.viewPager);
        tap(view.getView().findViewById(R.id.btn_details));
        assertEquals(1, pages.getCurrentItem());
        tap(view.getView().findViewById(R.id.btn_items));
        drawFrames(view.getView());
        assertEquals(0, pages.getCurrentItem());
        assertShown(view.getView(), view.getView().findViewById(R.id.list));
        tap(view.getView().findViewById(R.id.btn_details));
        assertCaptioned(view.getView().findViewById(R.id.sv_details), R.string.label_order_date, R.id.lit_orderdate, R.string.orders_net_total, R.id.lit_total,
                R.string.label_tax_amount, R.id.lit_tax, R.string.label_total_with_tax, R.id.lit_grand_total);
        info.dismiss();
        idle();

        // The drafts list holds the copy; it is selected and approved (status 4).
        drawer(home, 205);
        Fragment drafts = shown(home, "205");
        ListView draftList = drafts.getView().findViewById(R.id.list);
        layout(draftList);
        idle();
        layout(draftList);
        assertEquals(1, draftList.getAdapter().getCount());
        click(draftList.getChildAt(0).findViewById(R.id.lit_avatar));
        click(drafts.getView().findViewById(R.id.btn_approve));
        assertEquals(1, number("SELECT COUNT(*) FROM orders WHERE order_status_id = 4 AND sync = 0"));
        assertEquals(0, draftList.getAdapter().getCount());

        // A copy that was not sent yet opens in the order screen, and can be deleted.
        drawer(home, 202);
        orders = shown(home, "202");
        list = orders.getView().findViewById(R.id.list);
        tap(actions(home, copy(list)), R.id.action_order_edit);
        OrderActivity order = startedActivity(home, OrderActivity.class);
        OrderEditFragment header = shown(order, "ORDEREDIT");
        assertEquals("Market Centar", text(header.getView(), R.id.txb_client));
        assertEquals(2, optimus.getOrder().items.size());
        optimus.setOrder(null);
        order.finish();

        tap(actions(home, copy(list)), R.id.action_order_delete);
        click(shownDialog().findViewById(R.id.btn_yes));
        assertEquals(string(R.string.deleted), notification());
        assertEquals(0, number("SELECT COUNT(*) FROM orders WHERE order_status_id = 4"));

        // A copy sent as a draft is edited from its info: the order screen opens with it (a sent order in its
        // preview) and the dialog closes; back from it shows the order list again.
        tap(actions(home, row(list, "5001")), R.id.action_order_copy);
        click(shownDialog().findViewById(R.id.btn_yes));
        DL_Orders.Sync();
        long sent = number("SELECT order_id FROM orders WHERE order_status_id = 1 AND sync = 1");
        tap(actions(home, row(list, String.valueOf(sent))), R.id.action_order_info);
        info = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialogOrderViewFragment");
        tap(info.getChildFragmentManager().findFragmentByTag("ORDERVIEW").getView().findViewById(R.id.action_edit));
        order = startedActivity(home, OrderActivity.class);
        assertEquals("Market Centar", text(shown(order, "ORDERVIEW").getView(), R.id.lit_client));
        assertEquals(sent, optimus.getOrder().OrderID);
        assertNull("info closed", home.getSupportFragmentManager().findFragmentByTag("dialogOrderViewFragment"));
        assertNull("no dialog left over the list", shownDialog());
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("editor closed", order.isFinishing());
        assertShown(home.getWindow().getDecorView(), shown(home, "202").getView().findViewById(R.id.list));

        // With a new order kept on leaving it, Yes to the data-loss question of Edit drops that order and opens this one.
        quickAction(home, 1);
        OrderActivity kept = startedActivity(home, OrderActivity.class);
        kept.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        click(shownDialog().findViewById(R.id.positive));
        assertTrue("new order left", kept.isFinishing());
        tap(actions(home, row(list, String.valueOf(sent))), R.id.action_order_info);
        info = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialogOrderViewFragment");
        tap(info.getChildFragmentManager().findFragmentByTag("ORDERVIEW").getView().findViewById(R.id.action_edit));
        Dialog loss = shownDialog();
        assertEquals(string(R.string.order_remove_warning), text(loss.getWindow().getDecorView(), R.id.text));
        assertEquals(string(R.string.yes), text(loss.getWindow().getDecorView(), R.id.dialogButtonOK));
        click(loss.findViewById(R.id.dialogButtonOK));
        startedActivity(home, OrderActivity.class);
        assertEquals(sent, optimus.getOrder().OrderID);
    }

    /** The row of the copy: not sent yet (server id 0), the amount of order 5001. */
    private static View copy(ListView list) {
        layout(list);
        idle();
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.lit_sup_text).equals("0") && text(list.getChildAt(i), R.id.lit_total).equals("56.86"))
                return list.getChildAt(i);
        return null;
    }
}
