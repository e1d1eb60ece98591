/*
 * Signs in, runs two sync passes and opens the screen of one client. It then opens that screen's
 * lookup dialog, types a query and picks the second suggestion. Finally it checks that the
 * delivery-place screen was asked to start with the place's server id, its client's id and its
 * local row id.
 */
package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.fragments.SearchFragment;
import ba.optimus.models.Sync;

/**
 * The search of a client's workspace finds clients, delivery places and products by name and
 * opens the one picked.
 */
public class SearchTest extends SyncTestBase {

    @Test
    public void aFoundDeliveryPlaceOpens() {
        signIn();
        // Two passes with different option numbers run before any screen opens, because the lookup
        // below must find both a client and one of its delivery places.
        Sync.sync(38, true);
        Sync.sync(4, true);

        Intent intent = new Intent(app(), ClientActivity.class)
                .putExtra("ID", 101L).putExtra("_id", number("SELECT _id FROM client WHERE client_id = 101"));
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, intent).setup().get();
        shadowOf(client).clickMenuItem(R.id.Lookup);
        // Idling the main looper lets the fragment work started by the menu click finish, so the
        // fragment can then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        SearchFragment search = (SearchFragment) client.getSupportFragmentManager().findFragmentByTag("searchFragment");
        SearchView view = search.getDialog().findViewById(R.id.searchView);
        view.setQuery("dobrinja", false);
        // Advances the main looper's clock by 600 ms, so delayed query work posted by the search
        // view runs before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // Sorted by name: the client "Kiosk Dobrinja", then its place "Kiosk Dobrinja - Mall".
        assertEquals(2, view.getSuggestionsAdapter().getCount());
        AutoCompleteTextView box = view.findViewById(R.id.search_src_text);
        // Position 1 is the second suggestion, the delivery place; the listener is called directly
        // with null views because only the position and id are needed.
        box.getOnItemClickListener().onItemClick(null, null, 1, 1);

        Intent opened = started(DeliveryPlaceActivity.class);
        // The place's own server id goes under "ID" and its client's id, 102, under "SecondID".
        assertEquals(1021L, opened.getLongExtra("ID", 0));
        assertEquals(102L, opened.getLongExtra("SecondID", 0));
        assertEquals(number("SELECT _id FROM delivery_place WHERE delivery_place_id = 1021"), opened.getLongExtra("_id", 0));
    }
}
