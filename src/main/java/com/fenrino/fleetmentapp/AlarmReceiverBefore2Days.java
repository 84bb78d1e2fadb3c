/*
 * Forwards an alarm broadcast to AlarmServiceBefore2Days under a wake lock taken by
 * startWakefulService. The incoming intent is reused with this receiver's action, its count and
 * type extras are copied back, and RESULT_OK is set as the broadcast result.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class AlarmReceiverBefore2Days extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("In Alarm Receiver", "Alarm Receiver Before 2 Days");

        ComponentName comp = new ComponentName(context.getPackageName(), AlarmServiceBefore2Days.class.getName());

        intent.setAction("com.fenrino.fleetmentapp.alarmreceiverbefore2days");
        intent.putExtra("count",intent.getIntExtra("count",0));
        Log.e("In Alarm Receiver", "Before 2 Days Count : " + intent.getIntExtra("count", 0));
        intent.putExtra("type",intent.getStringExtra("type"));
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
