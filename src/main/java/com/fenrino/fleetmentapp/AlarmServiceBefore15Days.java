/*
 * Posts a notification with sound telling the user how many documents expire in 15 days, but only
 * when the intent carries this alarm's action. The number comes from the intent's "count" extra.
 * For any action, the intent is handed back to AlarmReceiverBefore15Days.completeWakefulIntent at
 * the end.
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

public class AlarmServiceBefore15Days extends IntentService {

    int leadId;
    int activityId;
    int count;
    String type = "";

    public AlarmServiceBefore15Days() {
        super("AlarmServiceBefore15Days");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("In Handle Intent","In Handle Intent");

        // The action is compared ignoring case. A different action skips the notification but
        // still reaches the wake lock release below.
        if (intent.getAction().equalsIgnoreCase("com.fenrino.fleetmentapp.alarmreceiverbefore15days")) {
            Log.e("In Alarm Intent", "Alarm Intent Before 15 Days");

            // A missing "count" extra gives 0, so the text would read "0 document(s) ...".
            count = intent.getIntExtra("count", 0);
            type = intent.getStringExtra("type");

            Log.e("In Alarm Intent", "Before 15 Days Count : " + count);

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Fleetment App")
                    .setContentText(count + " document(s) are going to be expired in 15 days")
                    .setAutoCancel(true)
                    .setSound(notification);

            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // AlarmServiceBefore2Days also uses id 0, so a later post from either service replaces
            // the earlier notification instead of adding a second one.
            mNotificationManager.notify(0, mBuilder.build());


        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AlarmReceiverBefore15Days.completeWakefulIntent(intent);
    }

}
