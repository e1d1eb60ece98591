package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;

import org.acra.ReportField;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSenderFactory;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ServiceLoader;

import ba.optimus.activities.BlankActivity;
import ba.optimus.helpers.OptimusSenderFactory;

/**
 * Errors the app catches and crashes ACRA collects reach the server's error log with the
 * user, account, device and version.
 */
public class ErrorReportTest extends SyncTestBase {

    @Test
    public void aCaughtErrorIsReported() {
        signIn();
        // A notification whose payload is broken.
        Robolectric.buildActivity(BlankActivity.class, new Intent(app(), BlankActivity.class).putExtra("data", "{\"caller_option_id\":")).setup();

        JsonNode[] found = new JsonNode[1];
        waitFor(() -> (found[0] = report("BlankActivity onCreate")) != null, 10000);
        JsonNode report = found[0];
        assertEquals("Ana Demo", report.path("UserName").asText());
        assertEquals("Demo Trade", report.path("AccountName").asText());
        assertEquals(7, report.path("UserID").asLong());
        assertTrue(report.has("IMEI") && report.has("Version") && report.has("MODEL"));
    }

    @Test
    public void aCrashReportIsSentByTheAppsSender() throws Exception {
        signIn();

        // ACRA finds the app's sender through its service registration.
        ReportSenderFactory factory = null;
        for (ReportSenderFactory f : ServiceLoader.load(ReportSenderFactory.class))
            if (f instanceof OptimusSenderFactory) factory = f;
        CrashReportData crash = new CrashReportData();
        crash.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        factory.create(app(), null).send(app(), crash);

        JsonNode report = report("IllegalStateException: boom");
        assertEquals("Ana Demo", report.path("UserName").asText());
        assertEquals("Demo Trade", report.path("AccountName").asText());
    }

    /** The error report the server received whose message contains the text. */
    private static JsonNode report(String text) {
        for (JsonNode r : server.received("system/SendError"))
            if (r.path("Message").asText().contains(text)) return r;
        return null;
    }
}
