/*
 * Walks sign-in from the splash screen to the OTP form: a name and number request an OTP, the code
 * the server stored for that number is typed in, and the user lands on the profile if new or the
 * main screen if known. Form checks and resend are tested against the count of logged OTP
 * requests.
 */
package com.fenrino.fleetmentapp;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    /**
     * The splash is started without an intent and moves on to the OTP form every test begins from.
     */
    OTPActivity launch() {
        start(SplashActivity.class, null);
        return follow(OTPActivity.class);
    }

    /**
     * Keeps the OTP of the last line for the number, so after two requests the newest code wins;
     * null when no line has the number.
     */
    String otpSentTo(String number) throws Exception {
        String otp = null;
        for (String line : Files.readAllLines(new File(DATA, "users.jsonl").toPath())) {
            if (line.contains("\"contact_no\":\"" + number + "\"")) {
                otp = line.replaceAll(".*\"otp\":\"([0-9]+)\".*", "$1");
            }
        }
        return otp;
    }

    void askForOtp(final OTPActivity otp, String name, String number) throws Exception {
        ((EditText) otp.findViewById(R.id.nameET)).setText(name);
        ((EditText) otp.findViewById(R.id.mobileNumberET)).setText(number);
        otp.findViewById(R.id.submitOtp).performClick();
    }

    /** A new number goes on to the profile, though it asked for the OTP twice. */
    @Test
    public void newUserSignsInWithTheOtpAndGoesOnToTheProfile() throws Exception {
        final OTPActivity otp = launch();
        String number = randomNumber();
        askForOtp(otp, "Ravi", number);
        waitFor(() -> otp.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);
        List<String> log = requests("otp.php");
        assertTrue(log.get(log.size() - 1).startsWith("POST https://backend.example /fleetment/api/otp.php "));
        // Edit details returns to the form and a second request is made for the same number; the
        // verify below uses the newest OTP.
        otp.findViewById(R.id.editDetails).performClick();
        askForOtp(otp, "Ravi", number);
        waitFor(() -> otp.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);

        ((EditText) otp.findViewById(R.id.otpET)).setText(otpSentTo(number));
        otp.findViewById(R.id.verifyOtp).performClick();

        ProfileActivity profile = follow(ProfileActivity.class);
        assertEquals("Ravi", profile.getIntent().getStringExtra("name"));
        // Verifying saves isVerified as 1 and finishes the OTP screen.
        assertEquals("1", Config.getSharedPreferences(otp, "isVerified"));
        assertTrue(otp.isFinishing());
    }

    /** A known number gets its stored profile back and, once verified, the main screen; a wrong OTP does not pass. */
    @Test
    public void knownUserGetsProfileBackAndWrongOtpIsRefused() throws Exception {
        String number = randomNumber();
        // Registers the number and sets an email on the server before the app sees it; the id may
        // come quoted or bare in the reply.
        String reply = post("http://backend.example/fleetment/api/otp.php", "user_name=Ravi&contact_no=" + number);
        String userId = reply.replaceAll(".*\"user_id\":\"?([0-9]+).*", "$1");
        post("http://api.example/fleetment/api/update_profile.php", "user_id=" + userId + "&email=ravi@mail.example");

        final OTPActivity otp = launch();
        askForOtp(otp, "Ravi", number);
        waitFor(() -> otp.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);
        // Asking for a known number's OTP already fills user_email and user_id from the server.
        assertEquals("ravi@mail.example", Config.getSharedPreferences(otp, "user_email"));
        assertEquals(userId, Config.getSharedPreferences(otp, "user_id"));

        ((EditText) otp.findViewById(R.id.otpET)).setText("0");
        otp.findViewById(R.id.verifyOtp).performClick();
        assertEquals("Invalid OTP", snackbar(otp));
        assertEquals(null, next());

        ((EditText) otp.findViewById(R.id.otpET)).setText(otpSentTo(number));
        otp.findViewById(R.id.verifyOtp).performClick();
        follow(MainActivity.class);
    }

    /** Name and number are checked before any request; edit details goes back to the form, resend asks again. */
    @Test
    public void formIsCheckedAndOtpCanBeResent() throws Exception {
        final OTPActivity otp = launch();
        // Baseline count; the two invalid forms below must not raise it.
        int asked = requests("otp.php").size();
        askForOtp(otp, "", "9876543210");
        assertEquals("Name cannot be Empty", snackbar(otp));
        askForOtp(otp, "Ravi", "98x");
        assertEquals("Invalid Phone Number", snackbar(otp));
        assertEquals(asked, requests("otp.php").size());

        String number = randomNumber();
        askForOtp(otp, "Ravi", number);
        waitFor(() -> otp.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);
        otp.findViewById(R.id.editDetails).performClick();
        assertEquals(View.VISIBLE, otp.findViewById(R.id.registerLayout).getVisibility());
        otp.findViewById(R.id.resendOtp).performClick();
        // Resend is the second request after the baseline, at index asked + 1, for the same
        // number.
        waitFor(() -> requests("otp.php").size() == asked + 2);
        assertTrue(requests("otp.php").get(asked + 1).contains("contact_no=" + number));
    }
}
