/*
 * Posts a notification about documents nearing expiry when AlarmReceiver starts it. IntentService
 * runs onHandleIntent on a worker thread, one intent at a time. Only the action AlarmReceiver sets
 * is handled. The "type" extra picks a 15-day or a 2-day message, "count" fills in the number, and
 * then the wake lock from startWakefulService is released.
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

public class AlarmService extends IntentService {

    String type="";
    int activityId,leadId;

    int count;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("In Handle Intent","In Handle Intent");
        // Matches the action string that AlarmReceiver writes before starting this service.
        if(intent.getAction().equalsIgnoreCase("com.fenrino.ambica.myalarmreceiver"))
        {
            Log.e("In Alarm Intent","In Alarm Intent");

            count = intent.getIntExtra("count",0);
            type = intent.getStringExtra("type");

            Log.e("In Alarm Intent","Count : "+count);

            if(type != null)
            {

                // Compared ignoring case. Any other type posts nothing but still reaches the
                // wake-lock release below.
                if(type.equalsIgnoreCase("15 Days"))
                {
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // Example: count 3 gives "3 document(s) are going to be expired in 15 days".
                    // count is 0 when the extra is missing.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Fleetment App")
                            .setContentText(count+" document(s) are going to be expired in 15 days")
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri);

                    NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Both branches use notification id 0, so a newer alarm replaces whichever of
                    // the two messages is still shown.
                    notificationManager.notify(0, notificationBuilder.build());
                }

                else if(type.equalsIgnoreCase("2 Days"))
                {
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Fleetment App")
                            .setContentText(count+" document(s) are going to be expired in 2 days")
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri);

                    NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(0, notificationBuilder.build());
                }
            }

            // Releases the wake lock that AlarmReceiver took with startWakefulService.
            AlarmReceiver.completeWakefulIntent(intent);
        }

    }
}
