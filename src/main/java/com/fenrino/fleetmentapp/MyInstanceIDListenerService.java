/*
 * Reacts to an instance ID token refresh only by showing a short toast with a fixed text.
 */
package com.fenrino.fleetmentapp;

import android.widget.Toast;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    public MyInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {
        Toast.makeText(this, "New Token : ", Toast.LENGTH_SHORT).show();
    }
}
