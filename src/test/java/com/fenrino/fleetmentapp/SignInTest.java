package com.fenrino.fleetmentapp;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    OTPActivity launch() {
        start(SplashActivity.class, null);
        return follow(OTPActivity.class);
    }

    String otpSentTo(String number) throws Exception {
        String otp = null;
        for (String line : Files.readAllLines(new File(DATA, "users.jsonl").toPath())) {
            if (line.contains("\"contact_no\":\"" + number + "\"")) {
                otp = line.replaceAll(".*\"otp\":\"([0-9]+)\".*", "$1");
            }
        }
        return otp;
    }

    @Test
    public void newUserSignsInWithTheOtpAndGoesOnToTheProfile() throws Exception {
        final OTPActivity otp = launch();
        String number = randomNumber();
        ((EditText) otp.findViewById(R.id.nameET)).setText("Ravi");
        ((EditText) otp.findViewById(R.id.mobileNumberET)).setText(number);
        otp.findViewById(R.id.submitOtp).performClick();
        waitFor(() -> otp.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);

        ((EditText) otp.findViewById(R.id.otpET)).setText(otpSentTo(number));
        otp.findViewById(R.id.verifyOtp).performClick();

        ProfileActivity profile = follow(ProfileActivity.class);
        assertEquals("Ravi", profile.getIntent().getStringExtra("name"));
        assertEquals("1", Config.getSharedPreferences(otp, "isVerified"));
        assertTrue(otp.isFinishing());
    }
}
