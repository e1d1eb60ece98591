package ba.optimus.records;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;

import ba.optimus.AppTestBase;

/**
 * The records and back-office screens: the stand-in serves src/test/resources/data/records.json (a user
 * with the records, expenses, locations, distributors and announcement modules and their permissions,
 * clients, products, record types and causes, expense types, distributors, locations, announcements and
 * messages). A test signs in, loads what the sync service would, opens its screen from the drawer or
 * the quick actions and checks what is saved and uploaded.
 */
public abstract class RecordsTestBase extends AppTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void recordsData() throws Exception {
        useData("src/test/resources/data/records.json");
    }

    protected static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Waits until the list shows at least that many rows and returns the row at that position, laid out. */
    protected static View row(ListView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 10000);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.getChildAt(position);
    }
}
