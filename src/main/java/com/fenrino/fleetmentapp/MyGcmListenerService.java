/*
 * Turns each push into a stored data update plus, for some types, a system notification. The
 * bundle's "Message" string is parsed as JSON and its "details" object is read; the "json" field
 * is stored under "modellist", the key NewsFragment reads, before anything depends on the type.
 * The "type" value then picks the branch: 100 and 101 open MainActivity at position 2, 103 opens
 * SplashActivity at position 1, 104 opens SplashActivity with booking details, and 109 first
 * stores a cash value then opens MainActivity at position 1. Any other type only updates the
 * stored data. All notifications share ID 0, so a new one replaces the one showing.
 */
package com.fenrino.fleetmentapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    public MyGcmListenerService() {
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("Message");
        Log.e("GCM Service", "Msg Bundle: "+data);
        Log.e("GCM Service", "Msg : "+message);
        // All parsing and failure handling happen in sendNotification, so a malformed message is
        // caught and logged there.
        sendNotification(message);
    }

    private void sendNotification(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // The payload is expected as an outer object wrapping everything in "details"; the
            // rest of the method reads only from that inner object.
            json = json.getJSONObject("details");
            String type = json.getString("type");
            String title = json.getString("notification_title");
            String messageNotify = json.getString("notification_message");
            // getString throws when a key is absent, so a payload lacking title, message or "json"
            // stores nothing and shows no notification.
            String jsonNotify = json.getString("json");
            // Saved before the type check, so the stored data changes even for types that post no
            // notification.
            Config.saveSharedPreferences(MyGcmListenerService.this,"modellist",jsonNotify);
            // Types are compared as strings ignoring case; the 100 and 101 branches build
            // identical notifications.
            if(type.equalsIgnoreCase("100")){
                Intent intent = new Intent(MyGcmListenerService.this, MainActivity.class);
                intent.putExtra("position",2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Every notification uses request code 0 and FLAG_ONE_SHOT, so its tap can open
                // the activity only once; FLAG_UPDATE_CURRENT gives an unused earlier one this
                // push's extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // Every branch uses the device's default notification sound and auto-cancels the
                // notification when it is tapped.
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_profile)
                        .setContentTitle(title)
                        .setContentText(messageNotify)
                        .setAutoCancel(true)

                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The fixed ID 0 makes each push replace the previous notification instead of
                // adding another entry.
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }else if(type.equalsIgnoreCase("101")){
                Intent intent = new Intent(MyGcmListenerService.this, MainActivity.class);
                intent.putExtra("position",2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_profile)
                        .setContentTitle(title)
                        .setContentText(messageNotify)
                        .setAutoCancel(true)

                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }else if(type.equalsIgnoreCase("103")){
                // Types 103 and 104 go through SplashActivity rather than straight to
                // MainActivity.
                Intent intent = new Intent(MyGcmListenerService.this, SplashActivity.class);
                intent.putExtra("position",1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_profile)
                        .setContentTitle(title)
                        .setContentText(messageNotify)
                        .setAutoCancel(true)

                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }else if (type.equalsIgnoreCase("104")){
                Intent intent = new Intent(MyGcmListenerService.this, SplashActivity.class);
                // Each getString throws if its key is missing, so a booking payload lacking any
                // one field reaches the catch and posts no notification.
                intent.putExtra("booking_id",json.getString("booking_id"));
                intent.putExtra("title",json.getString("car_name"));
                intent.putExtra("car_id",json.getString("car_id"));
                intent.putExtra("carImage",json.getString("car_image"));
                intent.putExtra("numOfPersons",json.getString("seats"));
                intent.putExtra("isCarrier",json.getString("is_carrier"));
                intent.putExtra("isCancel",json.getString("is_cancel"));
                intent.putExtra("isPaid",json.getString("is_paid"));
                intent.putExtra("isAc",json.getString("is_ac"));
                intent.putExtra("price",json.getString("price"));
                intent.putExtra("from_city_name",json.getString("from_city_name"));
                intent.putExtra("to_city_name",json.getString("to_city_name"));
                intent.putExtra("from_date",json.getString("date"));
                intent.putExtra("from_time",json.getString("time"));
                intent.putExtra("pickUpAddress",json.getString("pickUpAddress"));
                intent.putExtra("landmark",json.getString("landmark"));
                intent.putExtra("invoiceNumber",json.getString("invoice_number"));
                intent.putExtra("isDriverPresent",json.getString("isDriverPresent"));
                intent.putExtra("isFeedbackPresent",json.getString("isFeedbackPresent"));
                // Driver name, driver number and car number are read only when isDriverPresent is
                // "1", so the payload may omit them otherwise.
                if(json.getString("isDriverPresent").equalsIgnoreCase("1")) {
                    intent.putExtra("driver_name", json.getString("driver_name"));
                    intent.putExtra("driver_number", json.getString("driver_number"));
                    intent.putExtra("car_number", json.getString("car_number"));

                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Android matches PendingIntents by target and request code, not by extras, so
                // FLAG_UPDATE_CURRENT puts this booking's extras into a still-pending earlier one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_profile)
                        .setContentTitle(title)
                        .setContentText(messageNotify)
                        .setAutoCancel(true)

                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }else if(type.equalsIgnoreCase("109")){
                // getInt accepts a number or a numeric string; the value is stored as its decimal
                // text, so cash 250 is saved as "250".
                int cash = json.getInt("cash");
                Config.saveSharedPreferences(MyGcmListenerService.this,"cash",cash+"");
                Intent intent = new Intent(MyGcmListenerService.this, MainActivity.class);
                // Unlike types 100 and 101, this opens MainActivity at position 1.
                intent.putExtra("position",1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_profile)
                        .setContentTitle(title)
                        .setContentText(messageNotify)
                        .setAutoCancel(true)

                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        } catch (Exception e) {
            // A failing push is only logged with its message; the user sees no notification for
            // it.
            Log.e("JSON Exception", "Message : "+e.getMessage());
        }
    }
}
