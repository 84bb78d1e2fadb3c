/*
 * Posts a notification with sound saying how many documents expire in 2 days, if the intent's
 * action is the 2-day alarm action. The count is read from the "count" extra. After the check, the
 * intent always goes back to AlarmReceiverBefore2Days.completeWakefulIntent.
 */
package com.fenrino.fleetmentapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmServiceBefore2Days extends IntentService {

    int leadId;
    int activityId;
    int count;
    String type = "";

    public AlarmServiceBefore2Days() {
        super("AlarmServiceBefore2Days");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("In Handle Intent","In Handle Intent");

        // The match ignores case. Any other action posts nothing but still falls through to the
        // wake lock release.
        if (intent.getAction().equalsIgnoreCase("com.fenrino.fleetmentapp.alarmreceiverbefore2days")) {
            Log.e("In Alarm Intent", "Alarm Intent Before 2 Days");

            // If the extra is absent the default 0 is shown.
            count = intent.getIntExtra("count", 0);
            type = intent.getStringExtra("type");

            Log.e("In Alarm Intent", "Before 2 Days Count : " + count);

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Fleetment App")
                    .setContentText(count + " document(s) are going to be expired in 2 days")
                    .setAutoCancel(true)
                    .setSound(notification);

            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // This shares notification id 0 with AlarmServiceBefore15Days, so whichever posts last
            // replaces the other.
            mNotificationManager.notify(0, mBuilder.build());


        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AlarmReceiverBefore2Days.completeWakefulIntent(intent);
    }

}
