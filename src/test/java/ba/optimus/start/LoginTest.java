package ba.optimus.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.activities.SynchronizationActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.stubs.server.Backend;

public class LoginTest extends AppTestBase {

    /** The sample user's settings also carry the payment and delivery delays and the discount percentage. */
    @BeforeClass
    public static void userTerms() throws Exception {
        ObjectMapper json = new ObjectMapper();
        JsonNode data = json.readTree(new File("stubs/server/sample-data.json"));
        ((ObjectNode) data.path("users").get(0).path("user_settings")).put("PaymentDelay", 30).put("DeliveryDelay", 3).put("Percentage", 2.5);
        server.shutdown();
        server = new Backend(0).start(new ByteArrayInputStream(json.writeValueAsBytes(data)));
    }

    /**
     * A wrong password is refused and keeps the form; the right one signs the user in and opens
     * home; the next start resumes the stored user without the form.
     */
    @Test
    public void loginRefusesWrongPasswordThenSignsInAndResumes() {
        IntroActivity intro = startLauncher();
        View form = loginForm(intro);
        for (int id : new int[]{R.id.sp_language, R.id.et_code, R.id.et_password, R.id.btn_login})
            assertShown(form, form.findViewById(id));

        // the chosen language is applied to the app's resources and kept for the next start
        ((Spinner) form.findViewById(R.id.sp_language)).setSelection(2);
        idle();
        assertEquals("hr", intro.getBaseContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(2, app().getSharedPreferences("optimusprefs", 0).getLong("app_language", -1));
        assertEquals("Hrvatski", ((TextView) ((Spinner) form.findViewById(R.id.sp_language)).getSelectedView()).getText().toString());

        submitLogin(intro, CODE, "wrong");
        waitFor(() -> loginForm(intro).findViewById(R.id.btn_login).getVisibility() == View.VISIBLE, 20000);
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertNull(optimus.getUser_2());

        HomeActivity home = login();
        assertEquals(7, optimus.getUser_2().id);
        assertEquals("Ana", optimus.getUser_2().first_name);
        assertEquals(30, optimus.getUser_2().payment_delay);
        assertEquals(3, optimus.getUser_2().delivery_delay);
        assertEquals(2.5, optimus.getUser_2().discount_percentage, 0);
        assertNotNull(home.findViewById(R.id.top_fragment_container));
        assertEquals(2, server.received("user/Login").size());
        // the home screen starts the first synchronization of a user who syncs from the screen
        assertEquals(SynchronizationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        IntroActivity again = startLauncher();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, server.received("user/Login").size());
    }
}
