package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: a verified user goes to MainActivity at the "position" extra, anyone else to OTPActivity.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if ("1".equals(Config.getSharedPreferences(this, "isVerified"))) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("position", getIntent().getIntExtra("position", 0));
        } else {
            intent = new Intent(this, OTPActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
