/*
 * Drives the login screen through its views, typing into the fields and clicking the button, then
 * checks the toasts, the next activity and what the servers hold afterwards. logIn only clicks,
 * while logInToList waits for the screen to start another activity and follows it. Cases cover an
 * empty field, a linked parent, a first login that signs up and connects, an existing user not yet
 * linked and the two kinds of failed login.
 */
package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The login screen's jobs, typed in and pressed as a parent would, against the real servers. */
public class LoginTest extends AppTest {

    static Activity logIn(String username, String password) {
        Activity login = Start.launch();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /** Logs in and follows the login screen to the screen that it opens. */
    static Activity logInToList(String username, String password) {
        Activity login = logIn(username, password);
        // Login finishes off the main thread, so this polls until an activity start is recorded,
        // peeking so the recorded intent stays in place.
        Start.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Start.followFrom(login);
    }

    @Test
    public void anEmptyFieldAsksForBoth() {
        Activity login = Start.launch();
        ((EditText) login.findViewById(R.id.username)).setText("parent@example.com");
        login.findViewById(R.id.buttonLogin).performClick();
        // Only the username was typed; the toast is checked at once, with no wait.
        assertEquals("Please add both a username and password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkedParentLogsInAndTheInstallationPointsAtThem() throws Exception {
        String userId = Backend.linkedParent("linked@example.com", "linked-pass");
        assertEquals(MainActivity.class, logInToList("linked@example.com", "linked-pass").getClass());
        assertTrue(ShadowToast.showedToast("Successfully Logged in"));
        // The application object keeps the name of the user who logged in.
        assertEquals("linked@example.com", ApParent.getInstance().username);
        JSONObject where = new JSONObject().put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        // The installation is saved after login, so the test polls until exactly one installation
        // with this device's id points at the user.
        Start.waitFor(() -> {
            JSONArray found = Backend.find("_Installation", where);
            return found.length() == 1 && userId.equals(found.optJSONObject(0).optJSONObject("user").optString("objectId"));
        });
    }

    @Test
    public void aFirstLoginSignsUpAndConnectsToThePlanner() throws Exception {
        // With no user of this name left, the login has to take the sign-up path.
        Backend.forget("new@example.com");
        assertEquals(MainActivity.class, logInToList("new@example.com", "new-pass").getClass());
        assertTrue(ShadowToast.showedToast("Account connected to planner."));
        JSONObject user = Backend.find("_User", new JSONObject().put("username", "new@example.com")).getJSONObject(0);
        JSONObject parent = Backend.find("Parent", new JSONObject().put("user", Backend.pointer("_User", user.getString("objectId")))).getJSONObject(0);
        // A Parent record now points at the new user and carries its planner user id.
        assertEquals(102, parent.getInt("plannerUserId"));
    }

    @Test
    public void anExistingUserNotYetLinkedIsSynchronized() throws Exception {
        // Exists on Parse but has never been connected, so the login has to link it.
        Backend.signUp("existing@example.com", "existing-pass");
        assertEquals(MainActivity.class, logInToList("existing@example.com", "existing-pass").getClass());
        assertTrue(ShadowToast.showedToast("Account synchronized with planner."));
    }

    @Test
    public void aWrongPasswordAndAnUnknownNameAreToldApart() {
        // This test creates neither name, so its outcome rests on the accounts the servers already
        // hold.
        logIn("wrong@example.com", "not-the-password");
        // The failure toast arrives asynchronously, so it is polled for.
        Start.waitFor(() -> ShadowToast.showedToast("While this account exists, the password does not match, please try again."));
        logIn("nobody@example.com", "any-pass");
        Start.waitFor(() -> ShadowToast.showedToast("The supplied username is not in our system, please talk with your teacher."));
    }
}
