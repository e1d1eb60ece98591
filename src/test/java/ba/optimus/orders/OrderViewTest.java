package ba.optimus.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;

/**
 * A tap on order 5001 in the order list shows it read-only (lines and details) with the office's
 * unread comment counted on the comments button; a comment written there goes to the server with the
 * messages upload.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab and the comment's SEND are looked at as their windows draw them
public class OrderViewTest extends OrdersTestBase {

    @Test
    public void orderIsShownAndCommented() throws Exception {
        HomeActivity home = signIn(CODE);
        drawer(home, 202);
        Fragment orders = shown(home, "202");
        click(row(orders.getView().findViewById(R.id.list), "5001"));

        Fragment view = shown(home, "orderViewFragment");
        View v = view.getView();
        assertEquals("Market Centar", text(v, R.id.lit_client));
        assertEquals("Market Centar - Titova", text(v, R.id.lit_delivery_place));
        assertEquals("56.86", text(v, R.id.lit_grand_total));
        assertEquals(string(R.string.items) + " (2)", text(v, R.id.btn_items));
        ListView lines = v.findViewById(R.id.list);
        assertEquals(2, lines.getAdapter().getCount());
        assertNotNull(row(lines, "Ground coffee 200 g"));
        assertEquals(View.GONE, v.findViewById(R.id.action_edit).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_comments).getVisibility());
        assertEquals("1", text(v, R.id.lit_comments_count));

        TextView other = v.findViewById(R.id.btn_items), selected = v.findViewById(R.id.btn_details);
        tap(selected);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) v.findViewById(R.id.viewPager)).getCurrentItem());
        // the selected tab stands apart from the other by the bar along its lower edge; its title reads over it
        assertSelectedTab(selected, selected, other);
        // The details page shows each date and figure beside its caption.
        View details = v.findViewById(R.id.sv_details);
        assertCaptioned(details, R.string.label_order_date, R.id.lit_orderdate, R.string.delivery_date, R.id.lit_deliverydate,
                R.string.label_payment_date, R.id.lit_paymentdate, R.string.orders_net_total, R.id.lit_total,
                R.string.lit_discount, R.id.lit_discount, R.string.orders_discount_percentage, R.id.lit_discount_percentage,
                R.string.orders_order_discount, R.id.lit_order_discount, R.string.label_tax_amount, R.id.lit_tax,
                R.string.label_total_with_tax, R.id.lit_grand_total, R.string.orders_total_weight, R.id.lit_total_weight);
        assertEquals("11.01.2025", text(details, R.id.lit_orderdate));
        assertEquals("48.60", text(details, R.id.lit_total));
        assertEquals("8.26", text(details, R.id.lit_tax));

        click(v.findViewById(R.id.btn_comments));
        ThreadFragment thread = (ThreadFragment) view.getParentFragmentManager().findFragmentByTag("threadFragment");
        assertNotNull("comments shown", thread);
        ((TextView) thread.getView().findViewById(R.id.txb_message)).setText("Please call before delivery.");
        TextView send = thread.getView().findViewById(R.id.btn_send);
        // SEND's word reads on its face, which stands apart from the dialog (as the dialog's window draws them)
        int face = drawnAt(send, 4, send.getHeight() / 2);
        assertTrue("SEND reads", ColorUtils.calculateContrast(send.getCurrentTextColor(), face) >= 4.5);
        assertTrue("SEND apart", ColorUtils.calculateContrast(face, drawnAt(thread.getView(), 1, 1)) >= 3);
        click(send);
        // the office's comment and the one sent read on their bubbles, as the dialog draws them
        ListView comments = thread.getView().findViewById(R.id.list);
        String[] said = {"Delivered in two parts.", "Please call before delivery."};
        for (int i = 0; i < 2; i++) {
            assertEquals(said[i], text(comments.getChildAt(i), R.id.lit_text));
            // the name, text and time: their letters' drawn pixels against the bubble above the letters
            for (int id : new int[]{R.id.lit_sup_text, R.id.lit_text, R.id.lit_sub_total}) {
                TextView t = comments.getChildAt(i).findViewById(id);
                assertTrue(said[i] + " " + t.getText() + " reads", drawnLetterContrast(t, t.getWidth() / 2, 1) >= 4.5);
            }
        }

        DL_Messages.Sync();
        List<JsonNode> posts = server.received("message/POST_Message");
        assertFalse("comment uploaded", posts.isEmpty());
        JsonNode comment = JSON.readTree(posts.get(posts.size() - 1).path("item").asText());
        assertEquals(5001, comment.path("receiver_id").asLong());
        assertEquals(6, comment.path("option_id").asInt());
        assertEquals(3, comment.path("type_id").asInt());
        assertEquals("Please call before delivery.", JSON.readTree(comment.path("data").asText()).path("message").asText());
    }
}
