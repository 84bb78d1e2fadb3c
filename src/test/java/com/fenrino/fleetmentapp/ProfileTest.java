/*
 * Tests the profile form: a new user's details are sent with their registration flag and shown
 * again when the profile is reopened from the main screen, the drawer's profile entry is prefilled
 * from saved preferences, and empty fields, bad email addresses, no network or a server error each
 * stop the form without opening another screen. Sending happens off the main thread, so each test
 * waits for a started activity or a snackbar before reading the request log.
 */
package com.fenrino.fleetmentapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    private static void type(ProfileActivity profile, int id, String text) {
        ((EditText) profile.findViewById(id)).setText(text);
    }

    /**
     * Returns an empty string when nothing has been logged, so a value taken before a test can be
     * compared with one taken after.
     */
    private String lastUpdate() throws Exception {
        List<String> log = requests("update_profile.php");
        return log.isEmpty() ? "" : log.get(log.size() - 1);
    }

    @Test
    public void newUsersDetailsAreSentKeptAndTheMainScreenOpens() throws Exception {
        String userId = signedInUser();
        // The number comes from preferences and the name from the intent extra; is_registered 0 is
        // sent at the end of the request body.
        Config.saveSharedPreferences(app, "mobileNumber", "9811122233");
        Config.saveSharedPreferences(app, "is_registered", "0");
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("name", "Ravi"));
        assertEquals("Ravi", text(profile, R.id.nameET));
        assertEquals("9811122233", text(profile, R.id.mobileNumberET));

        type(profile, R.id.emailAddressET, "ravi.k@fleet.co.in");
        type(profile, R.id.businessTypeET, "Transport");
        type(profile, R.id.addressET, "12 MG Road, Pune");
        type(profile, R.id.alternateMobileNumberET, "9822233344");
        profile.findViewById(R.id.submitDetails).performClick();

        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertTrue(lastUpdate().startsWith("POST https://api.example /fleetment/api/update_profile.php "));
        // The three space-separated tokens before the body are method, host and path, stripped so
        // the whole body can be compared; @ goes as %40, the comma as %2C and spaces as +.
        assertEquals("user_name=Ravi&contact_no2=9822233344&email=ravi.k%40fleet.co.in&business_type=Transport"
                + "&address=12+MG+Road%2C+Pune&user_id=" + userId + "&is_registered=0", lastUpdate().replaceAll("^\\S+ \\S+ \\S+ ", ""));
        // Section 10 reopens the profile, which must show the values just sent.
        section(follow(MainActivity.class), 10);
        ProfileActivity reopened = follow(ProfileActivity.class);
        assertEquals("Ravi", text(reopened, R.id.nameET));
        assertEquals("ravi.k@fleet.co.in", text(reopened, R.id.emailAddressET));
        assertEquals("Transport", text(reopened, R.id.businessTypeET));
        assertEquals("12 MG Road, Pune", text(reopened, R.id.addressET));
        assertEquals("9822233344", text(reopened, R.id.alternateMobileNumberET));
    }

    @Test
    public void drawerProfileIsPrefilledFromTheSavedDetails() throws Exception {
        String userId = signedInUser();
        Config.saveSharedPreferences(app, "name", "Suresh");
        Config.saveSharedPreferences(app, "mobileNumber", "9800000001");
        Config.saveSharedPreferences(app, "user_email", "suresh@roadways.in");
        Config.saveSharedPreferences(app, "user_business_type", "Logistics");
        Config.saveSharedPreferences(app, "user_address", "Hubli");
        Config.saveSharedPreferences(app, "user_cono2", "9800000002");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ListView drawer = main.findViewById(R.id.drawerList);
        // The row view is built by the adapter and clicked at position 10, so the drawer's own
        // click handling opens the profile.
        drawer.performItemClick(drawer.getAdapter().getView(10, null, drawer), 10, 10);
        ProfileActivity profile = follow(ProfileActivity.class);

        assertEquals("Suresh", text(profile, R.id.nameET));
        assertEquals("9800000001", text(profile, R.id.mobileNumberET));
        assertEquals("suresh@roadways.in", text(profile, R.id.emailAddressET));
        assertEquals("Logistics", text(profile, R.id.businessTypeET));
        assertEquals("Hubli", text(profile, R.id.addressET));
        assertEquals("9800000002", text(profile, R.id.alternateMobileNumberET));

        type(profile, R.id.addressET, "Dharwad");
        profile.findViewById(R.id.submitDetails).performClick();
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        // Only the span from name to user id is checked; the changed address is sent as typed and
        // the rest of the prefilled values unchanged.
        assertTrue(lastUpdate(), lastUpdate().contains("user_name=Suresh&contact_no2=9800000002&email=suresh%40roadways.in"
                + "&business_type=Logistics&address=Dharwad&user_id=" + userId));
    }

    @Test
    public void emptyNameOrEmailOrAnInvalidEmailOrNoNetworkSendsNothing() throws Exception {
        signedInUser();
        // An empty name extra leaves the name field empty, so the first submit fails on the name
        // even with an email filled.
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("name", ""));
        String before = lastUpdate();
        type(profile, R.id.emailAddressET, "ravi@fleet.in");
        profile.findViewById(R.id.submitDetails).performClick();
        assertEquals("Name cannot be Empty", snackbar(profile));

        type(profile, R.id.nameET, "Ravi");
        type(profile, R.id.emailAddressET, "");
        profile.findViewById(R.id.submitDetails).performClick();
        assertEquals("Email Address cannot be Empty", snackbar(profile));

        // Refused forms: no dot in the domain, a one-letter ending, a space before the @, and
        // nothing before the @.
        for (String invalid : new String[]{"ravi@fleet", "ravi@fleet.i", "ravi fleet@x.in", "@fleet.in"}) {
            type(profile, R.id.emailAddressET, invalid);
            profile.findViewById(R.id.submitDetails).performClick();
            assertEquals(invalid, "Invalid Email Id", snackbar(profile));
        }

        // With no active network the submit shows the connection alert instead of sending.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(profile, R.id.emailAddressET, "ravi@fleet.in");
        profile.findViewById(R.id.submitDetails).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("internet connection is needed"));

        Thread.sleep(300);
        idle();
        assertEquals(before, lastUpdate());
        assertNull(next());
    }

    @Test
    public void serverErrorIsShownAndTheProfileStays() throws Exception {
        // User id 0 is saved without signing in; the server answers with an error that the form
        // shows as a snackbar, and no screen opens.
        Config.saveSharedPreferences(app, "user_id", "0");
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("name", "Ravi"));
        type(profile, R.id.emailAddressET, "ravi@fleet.in");
        profile.findViewById(R.id.submitDetails).performClick();
        waitFor(() -> "Unknown user_id".equals(snackbar(profile)));
        assertNull(next());
    }
}
