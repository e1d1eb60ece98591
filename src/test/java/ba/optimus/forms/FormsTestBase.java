package ba.optimus.forms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Sync;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

/**
 * The forms filled at a delivery place: the stand-in serves src/test/resources/data/forms.json (a user
 * with the merchandising modules and permissions, a competitor with one product, a placement category,
 * ...). A test signs in, loads the lists as the sync service does, starts a visit at delivery place 1011,
 * opens the form from the quick-action menu, saves it, and checks the upload the sync service makes.
 */
public abstract class FormsTestBase extends AppTestBase {
    protected static final long DELIVERY_PLACE = 1011;
    protected static final ObjectMapper JSON = new ObjectMapper();
    /** The home screen the visit was started from. */
    private static HomeActivity home;

    @BeforeClass
    public static void formsData() throws Exception {
        useData("src/test/resources/data/forms.json");
    }

    /** Signs in, downloads clients, products and the additional lists, and starts a visit at the place. */
    protected static HomeActivity visitStarted() {
        home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Products(true, false);
        DL_Sync.Load_Pricelist(true, false);
        DL_Sync.Load_Additional(true, false);
        DL_Sync.Load_Forms(true, false);
        DL_Sync.Load_RetailProductActivity(true, false);
        // As VisitsFragment's add button and VisitEditFragment's save do for a visit without an end.
        Visit visit = new Visit();
        visit.client = DL_Clients.GetByClientID(101);
        visit.delivery_place = DL_Clients.GetByDeliveryPlaceID(DELIVERY_PLACE);
        assertNotNull("delivery place downloaded", visit.delivery_place);
        visit.ItemID = DELIVERY_PLACE;
        visit.OptionID = 18;
        visit.UserID = optimus.getUser_2().id;
        visit.startDT = System.currentTimeMillis() - 60000;
        optimus.setVisit(visit);
        Common.send_broadcast("VISIT_STARTED", null, null);
        idle();
        return home;
    }

    /** The user ends the running visit (its row on the home screen, then Stop); the sync service uploads the visit, then the photos. */
    protected static void visitEndedAndUploaded() {
        if (optimus.getVisit() != null) {
            click(home.findViewById(R.id.lit_current_visit));
            Intent started;
            while (!VisitActivity.class.getName().equals((started = shadowOf(home).getNextStartedActivity()).getComponent().getClassName())) ;
            click(Robolectric.buildActivity(VisitActivity.class, started).setup().get().findViewById(R.id.btn_stop));
        }
        DL_Visits.Sync();
        DL_Documents.Sync();
    }

    /** Ends the visit, runs the uploads of the sync service and returns the uploaded document rows of that name or uid (as forms refer to photos). */
    protected static List<JsonNode> uploadedDocuments(String name) throws Exception {
        visitEndedAndUploaded();
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode post : server.received("documents/POST_Document")) {
            JsonNode item = JSON.readTree(post.path("item").asText());
            if (item.path("name").asText().equals(name) || item.path("uid").asText().equals(name))
                found.add(item);
        }
        return found;
    }

    /** The row view a list shows at that position (laid out as on a screen), once its loader has filled it. */
    protected static View row(Fragment f, int listId, int position) {
        return row(f.getView(), listId, position);
    }

    protected static View row(View root, int listId, int position) {
        AdapterView<?> list = root.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 10000);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " of list " + listId, row);
        return row;
    }

    /** The user scrolls down to the list: its first row is shown, and the list has room for rows (half the screen at least). */
    protected static void assertListShown(Fragment f, int listId) {
        AdapterView<?> list = f.getView().findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        scrollTo(list);
        assertTrue("list " + list.getHeight() + " px high on a screen of " + f.getView().getHeight(), 2 * list.getHeight() >= f.getView().getHeight());
        assertShown(f.getView(), list.getChildAt(0));
    }

    /** Types into a product search field and taps the first suggestion, as a user picks from its drop-down. */
    protected static void pick(Fragment f, int id, String text) {
        AutoCompleteTextView field = f.getView().findViewById(id);
        field.setText(text);
        ListAdapter suggestions = field.getAdapter();
        ((Filterable) suggestions).getFilter().filter(text);
        waitFor(() -> suggestions.getCount() > 0, 10000);
        View rowView = suggestions.getView(0, null, new FrameLayout(field.getContext()));
        field.getOnItemClickListener().onItemClick(null, rowView, 0, suggestions.getItemId(0));
        idle();
    }

    /** Selects the spinner entry at that position. */
    protected static void chooseAt(Fragment f, int id, int position) {
        ((AdapterView<?>) f.getView().findViewById(id)).setSelection(position);
        idle();
    }

    /** Runs the forms upload of the sync service (not the object forms, unlike AppTestBase's) and returns the uploaded form of that option. */
    protected static JsonNode uploadedForm(int option) throws Exception {
        DL_Forms.Sync();
        List<JsonNode> posts = server.received("forms/POST_Form");
        for (int i = posts.size() - 1; i >= 0; i--) {
            JsonNode item = JSON.readTree(posts.get(i).path("item").asText());
            if (item.path("option_id").asInt() == option)
                return item;
        }
        throw new AssertionError("no form of option " + option + " uploaded; errors:" + errors());
    }

    /** How many forms of the option the app stored. */
    protected static long formsSaved(int option) {
        return number("SELECT COUNT(*) FROM form WHERE option_id = ?", Integer.toString(option));
    }
}
