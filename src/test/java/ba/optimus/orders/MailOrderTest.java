/*
 * Follows an order from the orders list to Android's share chooser. The row's send action opens
 * the mail form, whose recipients, subject and message are filled in; its send button should
 * produce a chooser wrapping an ACTION_SEND intent, and the test reads the attached HTML back
 * through the content resolver to check the order's id, client and product.
 */
package ba.optimus.orders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.mail.MailSendFragment;
import ba.optimus.helpers.ContactsCompletionView;
import ba.optimus.helpers.Person;

/**
 * Order 5001 is e-mailed from its row's "send" action: the recipients, subject and message typed
 * in MailSendFragment go to Android's send chooser with the order attached as an HTML page.
 */
public class MailOrderTest extends OrdersTestBase {

    @Test
    public void orderIsHandedToTheMailApp() throws Exception {
        HomeActivity home = signIn(CODE);
        drawer(home, 202);
        Fragment orders = shown(home, "202");
        tap(actions(home, row(orders.getView().findViewById(R.id.list), "5001")), R.id.action_order_send);

        MailSendFragment mail = shown(home, "mailSendFragment");
        ContactsCompletionView to = mail.getView().findViewById(R.id.txb_emailaddress);
        to.addObject(new Person("Market Centar", "mc@shop.example"));
        // A second recipient with a malformed address is added so the test can see it filtered out
        // of EXTRA_EMAIL.
        to.addObject(new Person("not an address", "nobody"));
        ((TextView) mail.getView().findViewById(R.id.txb_subject)).setText("Order 5001");
        ((TextView) mail.getView().findViewById(R.id.txb_message)).setText("Your order, as agreed.");
        idle();
        click(mail.getView().findViewById(R.id.bt_save));

        // A one-element array lets the waiting lambda keep the intent it found; each poll takes
        // the next started activity until one is the chooser.
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        // Robolectric's list holds every start (the sign-in's too) and gives the latest: pass over those until the chooser's.
        waitFor(() -> (chooser[0] = shadowOf(home).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].intent.getAction()), 10000);
        // The chooser only wraps the real send intent, which sits in its EXTRA_INTENT.
        Intent send = chooser[0].intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals("only valid addresses", new String[]{"mc@shop.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Order 5001", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Your order, as agreed.", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull("order attached", attachment);
        assertEquals("content", attachment.getScheme());
        String html;
        // The attachment is a content URI, so it is read back through the activity's content
        // resolver and decoded as UTF-8.
        try (InputStream in = home.getContentResolver().openInputStream(attachment)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.startsWith("<!DOCTYPE HTML>"));
        // The id, the client and a product line together show the page was built from order 5001.
        assertTrue(html.contains("<p>ID: <strong>5001</strong></p>"));
        assertTrue(html.contains("<strong>Market Centar</strong>"));
        assertTrue(html.contains("<td>Ground coffee 200 g</td>"));
    }
}
