/*
 * Points the app at a local MockWebServer whose dispatcher scripts failing answers, then drives
 * three paths. The first is a progress screen whose client download ends in truncated JSON. The
 * second is the background service posting a visit against a 500 and then a 423 answer, and the
 * third is a direct client-change upload refused with 400. Each test sets up local rows, swaps
 * optimus.URL to the server's /api/ base, and then reads the tables back to check that nothing was
 * overwritten or marked sent. The server is shut down after each test.
 */
package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

import ba.optimus.R;
import ba.optimus.activities.SynchronizationActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Sync;
import ba.optimus.models.Visit;
import ba.optimus.services.SyncService;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The error paths the sync rests on: a download that breaks off leaves the tables as they were
 * and shows the error; an upload the server answers with an error stays unsent.
 */
public class SyncErrorTest extends SyncTestBase {

    private final MockWebServer failing = new MockWebServer();

    @After
    public void stopFailingServer() throws Exception {
        failing.shutdown();
    }

    @Test
    public void aBrokenDownloadLeavesTheTablesAsTheyWereAndShowsTheError() throws Exception {
        signIn();
        // Fills the client table first, so the failed download below has a known row to leave
        // untouched.
        Sync.sync(38, true);
        assertEquals("Market Centar", text("SELECT name FROM client WHERE client_id = 101"));

        // The client list breaks off after a changed client and in the middle of a new one.
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every other path gets 404, so the client list is the only thing served.
                if (!request.getPath().endsWith("clients/GET_Clients"))
                    return new MockResponse().setResponseCode(404);
                // The JSON ends inside the second row's name, so the document as a whole cannot be
                // parsed. A complete first row, giving client 101 a new name, comes before the
                // break.
                return new MockResponse().setBody("{\"status\":\"OK\",\"status_code\":200,\"message\":\"\",\"result\":[{\"count\":2,\"name\":\"Clients\",\"data\":["
                        + "{\"c8\":101,\"c20\":\"Renamed\",\"c30\":1800000000000,\"c5\":1},{\"c8\":103,\"c20\":\"New cl");
            }
        });
        failing.start();
        optimus.URL = failing.url("/api/").toString();

        Intent intent = new Intent(app(), SynchronizationActivity.class).putExtra("OptionID", 38).putExtra("isComplete", false);
        SynchronizationActivity sync = Robolectric.buildActivity(SynchronizationActivity.class, intent).setup().get();
        // The activity closes itself when the run ends, error or not; the 30 s is only an upper
        // limit for the wait.
        waitFor(sync::isFinishing, 30000);

        assertTrue(((TextView) sync.findViewById(R.id.label_subtitle)).getText().toString().contains("Error: "));
        // Client 101 keeps its old name and client 103 is absent: nothing from the broken download
        // reached the table.
        assertEquals("Market Centar", text("SELECT name FROM client WHERE client_id = 101"));
        assertEquals(0, number("SELECT COUNT(*) FROM client WHERE client_id = 103"));
    }

    @Test
    public void anUploadAnsweredWithAnErrorStaysUnsent() throws Exception {
        signIn();
        Visit visit = new Visit();
        visit.OptionID = 38;
        visit.ItemID = 101L;
        visit.Sync = false;
        // The visit is stored locally as unsent; the returned local row id is used later to read
        // its flags back.
        long _id = DL_Visits.AddOrUpdate(visit, true);

        // First a server error page, then "locked" (423).
        AtomicInteger posts = new AtomicInteger();
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Other endpoints get an empty JSON object rather than an error, so the visit post
                // is the only request that fails.
                if (!request.getPath().endsWith("visits/POST_Visit"))
                    return new MockResponse().setBody("{}");
                // The first post gets HTTP 500 with an HTML body. Later posts get HTTP 200 whose
                // JSON carries status_code 423. This covers both a transport error and an error
                // reported inside a normal reply.
                return posts.incrementAndGet() == 1
                        ? new MockResponse().setResponseCode(500).setBody("<html>Internal Server Error</html>")
                        : new MockResponse().setBody("{\"status_code\":423,\"message\":\"Locked\",\"obj\":null}");
            }
        });
        failing.start();
        optimus.URL = failing.url("/api/").toString();

        SyncService service = runService(SyncService.class);
        // Waits for two posts and for the service's working flag to drop, so the checks run after
        // the second answer was handled.
        waitFor(() -> posts.get() >= 2 && !SyncService.working, 20000);
        // Called directly because runService only creates and starts the service.
        service.onDestroy();

        assertEquals(0, number("SELECT sync FROM visit WHERE _id = ?", Long.toString(_id)));
        // visit_id stays 0: neither answer gave the row a server id.
        assertEquals(0, number("SELECT visit_id FROM visit WHERE _id = ?", Long.toString(_id)));
    }

    /** A client change the server refuses (400) stays unsent and leaves no transaction open on the database. */
    @Test
    public void aRefusedClientChangeStaysUnsent() throws Exception {
        signIn();
        Sync.sync(38, true);
        // Marks an already downloaded client as unsent, so the client-change upload has something
        // to send.
        optimus.dbHelper.getDB().execSQL("UPDATE client SET sync = 0 WHERE client_id = 101");
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the MobileUpdates path refuses, with status_code 400 inside an HTTP 200
                // reply; every other path gets an empty object.
                return new MockResponse().setBody(request.getPath().endsWith("Clients/MobileUpdates")
                        ? "{\"status_code\":400,\"message\":\"Refused\",\"obj\":null}" : "{}");
            }
        });
        failing.start();
        optimus.URL = failing.url("/api/").toString();

        // Called on the test thread, and the checks follow at once, relying on the upload attempt
        // being over when it returns.
        DL_Additional.Sync();

        assertFalse("a transaction stays open", optimus.dbHelper.getDB().inTransaction());
        assertEquals(0, number("SELECT sync FROM client WHERE client_id = 101"));
    }
}
