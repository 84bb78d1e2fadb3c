/*
 * Forwards an alarm broadcast to AlarmService and keeps the device awake until that service calls
 * completeWakefulIntent. The incoming intent is reused with the action that AlarmService checks.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("In Alarm Receiver","In Alarm Receiver ");

        ComponentName comp = new ComponentName(context.getPackageName(), AlarmService.class.getName());

        intent.setAction("com.fenrino.ambica.myalarmreceiver");
        // Re-putting count with a default of 0 makes the extra present even when the alarm set
        // none.
        intent.putExtra("count",intent.getIntExtra("count",0));
        Log.e("In Alarm Receiver","Count : "+intent.getIntExtra("count",0));
        intent.putExtra("type",intent.getStringExtra("type"));
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
