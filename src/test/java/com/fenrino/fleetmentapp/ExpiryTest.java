/*
 * Robolectric tests of document expiry. store() seeds three vehicles (MH01 to MH03) and documents
 * due a given number of days from today. The main screen's expired and expiring sections must list
 * each affected vehicle once and open it on tap. Starting the main screen must schedule the 15-
 * and 2-day reminder alarms, and firing one runs AlarmReceiver, then AlarmService, which posts a
 * notification. The separate 15- and 2-day receivers are also driven directly by broadcast.
 */
package com.fenrino.fleetmentapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExpiryTest extends AppTestBase {

    /**
     * vehicleIds[i] and days[i] form one document each. The type cycles through 1 to 4 via 1 + i %
     * 4, so the fifth document (i = 4) is type 1 again.
     */
    void store(int[] vehicleIds, int[] days) {
        DAL dal = new DAL(app);
        dal.openDB();
        for (int id = 1; id <= 3; id++) {
            dal.insertIntoVehicle(id, "Tata Ace", "MH0" + id, "2020", 1);
        }
        for (int i = 0; i < days.length; i++) {
            dal.insertIntoDocument(0, "N", 1 + i % 4, inDays(days[i]), "", "", 0, "", vehicleIds[i], 0);
        }
        dal.closeDB();
    }

    /**
     * Reads only the rows currently laid out, which suffices for the short lists used here.
     */
    static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.expireDocsList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.registrationNumberTv)).getText().toString());
        }
        return out;
    }

    void tapFirstRowOpensVehicle(MainActivity main, int vehicleId, String registration) {
        RecyclerView list = main.findViewById(R.id.expireDocsList);
        list.getChildAt(0).performClick();
        VehicleDetails details = follow(VehicleDetails.class);
        assertEquals(vehicleId, details.getIntent().getIntExtra("vehicleId", 0));
        assertTrue(screen(details).contains(registration));
    }

    /**
     * Requires exactly one posted notification, so a later reminder must replace the earlier one
     * rather than add a second.
     */
    static String notificationText(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Drawer 4 lists vehicles with expired documents, drawer 2 those expiring within 29 days, one row each; a tap opens the vehicle. */
    @Test
    public void expiredAndExpiringListsOpenTheVehicle() {
        MainActivity main = home();
        assertTrue(section(main, 4) instanceof ExpireDocsFragment);
        // With nothing stored, the expired section shows this snackbar.
        assertEquals("None of the documents are expiring recently...", snackbar(main));

        // Vehicle 1 has two expired documents (-3 and -40 days), vehicle 2 has two due within 29
        // days (5 and 20), and vehicle 3 has one due in 45 days, which appears in neither list.
        // Each list must show its vehicle once.
        store(new int[] {1, 1, 2, 2, 3}, new int[] {-3, -40, 5, 20, 45});
        section(main, 4);
        assertEquals(List.of("MH01"), rows(main));
        tapFirstRowOpensVehicle(main, 1, "MH01");

        assertTrue(section(main, 2) instanceof ExpiringDocsFragment);
        assertEquals(List.of("MH02"), rows(main));
        tapFirstRowOpensVehicle(main, 2, "MH02");

        // A position extra of 4 opens the expired section directly.
        MainActivity direct = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("position", 4));
        assertEquals(List.of("MH01"), rows(direct));
    }

    /** Starting the main screen sets alarms with the 15- and 2-day counts; firing them makes AlarmService post the reminder. */
    @Test
    public void remindersForDocumentsDueIn15And2Days() throws Exception {
        // One document is due in exactly 15 days (vehicle 1), two in exactly 2 days (vehicle 2),
        // and one in 16 days, which triggers nothing. The messages count documents, not vehicles:
        // 1 and 2.
        store(new int[] {1, 2, 2, 3}, new int[] {15, 2, 2, 16});
        home();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm's pending intent targets AlarmReceiver, and its "type" extra tells the
            // 15-day reminder apart.
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), saved.getComponent().getClassName());
            alarms.fireAlarm(alarm);
            idle();
            // The receiver only starts AlarmService; Robolectric records the start without running
            // it.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
            // Runs the service's work directly on the recorded intent, so the notification is
            // posted before it is read.
            Robolectric.buildService(AlarmService.class, started).create().get().onHandleIntent(started);
            String expected = "15 Days".equals(saved.getStringExtra("type"))
                    ? "1 document(s) are going to be expired in 15 days"
                    : "2 document(s) are going to be expired in 2 days";
            assertEquals(expected, notificationText(app));
        }
        // Each alarm is removed once fired, so none remain.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** The manifest's 15- and 2-day receivers pass their broadcast to their service, which posts the reminder. */
    @Test
    public void before15And2DaysReceiversPostTheirReminders() {
        Class<?>[][] pairs = {{AlarmReceiverBefore15Days.class, AlarmServiceBefore15Days.class},
                {AlarmReceiverBefore2Days.class, AlarmServiceBefore2Days.class}};
        String[] texts = {"3 document(s) are going to be expired in 15 days", "4 document(s) are going to be expired in 2 days"};
        for (int i = 0; i < 2; i++) {
            // Explicit broadcasts with counts 3 and 4, which reappear in the notification text.
            app.sendBroadcast(new Intent(app, pairs[i][0]).putExtra("count", 3 + i));
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(pairs[i][1].getName(), started.getComponent().getClassName());
            // buildService needs the concrete class, so each service type gets its own branch.
            if (i == 0) {
                Robolectric.buildService(AlarmServiceBefore15Days.class, started).create().get().onHandleIntent(started);
            } else {
                Robolectric.buildService(AlarmServiceBefore2Days.class, started).create().get().onHandleIntent(started);
            }
            assertEquals(texts[i], notificationText(app));
        }
    }
}
