/*
 * Feeds push messages through the app's message service and checks, per type, what is stored in
 * preferences and which notification and tap intent are posted. Each push stores its data under
 * modellist, which a helper reads and clears after every push so each check sees only its own
 * push. Tapping sends the notification's pending intent and reads the intent the app then starts,
 * while untapped notifications are read through their saved intent. A token refresh is checked by
 * its toast.
 */
package com.fenrino.fleetmentapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * Booking fields for a type 104 push; like each extra given to push it starts with a comma.
     */
    static final String BOOKING = ",\"booking_id\":\"B7\",\"car_name\":\"Innova\",\"car_id\":\"3\",\"car_image\":\"i.jpg\","
            + "\"seats\":\"6\",\"is_carrier\":\"0\",\"is_cancel\":\"0\",\"is_paid\":\"1\",\"is_ac\":\"1\",\"price\":\"900\","
            + "\"from_city_name\":\"Pune\",\"to_city_name\":\"Nashik\",\"date\":\"01 Apr, 24\",\"time\":\"10:00\","
            + "\"pickUpAddress\":\"Station Rd\",\"landmark\":\"Gate 2\",\"invoice_number\":\"INV9\","
            + "\"isDriverPresent\":\"1\",\"isFeedbackPresent\":\"0\",\"driver_name\":\"Sunil\","
            + "\"driver_number\":\"9811111111\",\"car_number\":\"MH12AB1\"";

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Clearing after reading means a push that stores nothing reads as null instead of passing on
     * an earlier push's data.
     */
    String modellist() throws Exception {
        String stored = Config.getSharedPreferences(app, "modellist");
        Config.saveSharedPreferences(app, "modellist", null);
        return stored;
    }

    /**
     * The expected store is the server's modellist data file, read as UTF-8 text.
     */
    String pushData() throws Exception {
        return new String(Files.readAllBytes(new File("stubs/server/data/modellist.json").toPath()), StandardCharsets.UTF_8);
    }

    /** The notification the push posted. */
    Notification shown(String type) {
        // Each check finds the newest push's text under id 0, so pushes replace one another there.
        Notification notification = notifications().getNotification(0);
        assertEquals("Fleet", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Push " + type, notification.extras.getString(Notification.EXTRA_TEXT));
        return notification;
    }

    /** Taps the notification the push posted and gives the intent the app then starts. */
    Intent tap(String type) throws Exception {
        shown(type).contentIntent.send();
        idle();
        return next();
    }

    /**
     * Types 100 and 101 open Expiring Documents, 103 the splash at My Vehicles, 104 the splash with the booking, 109
     * stores the cash; a tap opens its own push's screen though the one before was left untapped.
     */
    @Test
    public void pushesStoreTheirDataAndNotifyByType() throws Exception {
        push("100", "");
        assertEquals(pushData(), modellist());
        // Types 100 and 101 both lead to MainActivity at position 2, which starting it shows to be
        // the expiring documents fragment.
        Intent intent = tap("100");
        assertEquals(2, intent.getIntExtra("position", -1));
        MainActivity main = start(MainActivity.class, intent);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof ExpiringDocsFragment);

        push("101", "");
        assertEquals(pushData(), modellist());
        // Read without sending, so this notification stays untapped and the tap on 109 below must
        // still open 109's own screen.
        intent = shadowOf(shown("101").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", -1));

        push("109", ",\"cash\":250");
        // The cash, pushed as a JSON number, is stored as the string 250.
        assertEquals("250", Config.getSharedPreferences(app, "cash"));
        intent = tap("109");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));

        push("103", "");
        intent = shadowOf(shown("103").contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));

        push("104", BOOKING);
        intent = tap("104");
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("B7", intent.getStringExtra("booking_id"));
        assertEquals("Innova", intent.getStringExtra("title"));
        assertEquals("01 Apr, 24", intent.getStringExtra("from_date"));
        assertEquals("INV9", intent.getStringExtra("invoiceNumber"));
        assertEquals("Sunil", intent.getStringExtra("driver_name"));
    }

    /** 102 and unknown types are only stored, 104 or 109 missing a key post nothing, a malformed message stores nothing. */
    @Test
    public void storeOnlyAndBrokenPushes() throws Exception {
        Intent broken = new Intent(app, MyGcmListenerService.class).putExtra("from", "sender")
                .putExtra("Message", "{\"details\":{\"type\":\"100\",\"notification_title\":\"Fleet\",\"notification_message\":\"M\"}}");
        Robolectric.buildService(MyGcmListenerService.class, broken).create().startCommand(0, 1);
        assertNull(modellist());

        // Types 102 and 999 post nothing to check here but still store the pushed data.
        for (String type : new String[] {"102", "999"}) {
            push(type, "");
            assertEquals(type, pushData(), modellist());
        }
        // A 104 with only a booking id and a 109 without cash post no notification and store no
        // cash.
        push("104", ",\"booking_id\":\"B7\"");
        push("109", "");
        assertNull(Config.getSharedPreferences(app, "cash"));
        assertEquals(0, notifications().getAllNotifications().size());
    }

    /** A token refresh shows the toast "New Token : ". */
    @Test
    public void tokenRefreshShowsToast() {
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent(app, MyInstanceIDListenerService.class))
                .create().startCommand(0, 1);
        idle();
        assertEquals("New Token : ", ShadowToast.getTextOfLatestToast());
    }
}
