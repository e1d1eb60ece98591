package ba.optimus.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.models.User;

public class LoginTest extends AppTestBase {

    /** A1: the launcher's form signs the user in against the backend and opens the home screen. */
    @Test
    public void loginOpensHome() {
        HomeActivity home = login();
        User user = optimus.getUser_2();
        assertNotNull(user);
        assertEquals(7, user.id);
        assertNotNull(home.findViewById(R.id.top_fragment_container));
        assertEquals(1, server.received("user/Login").size());
    }
}
