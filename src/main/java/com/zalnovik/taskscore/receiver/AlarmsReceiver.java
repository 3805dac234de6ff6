/*
 * Hands each broadcast's action and "id" extra, −1 when absent, to AlarmsService.call, which holds
 * a wake lock until the service has handled the intent.
 */
package com.zalnovik.taskscore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovik.taskscore.service.AlarmsService;

public class AlarmsReceiver extends BroadcastReceiver {
    /**
     * Actions of the alarms that AlarmsService sets; only ACTION_ALARM posts a notification.
     */
    public static final String ACTION_UPDATE = "com.zalnovik.tasks.ACTION_ALARM_UPDATE";
    public static final String ACTION_ALARM = "com.zalnovik.tasks.ACTION_ALARM_FIRE";


    @Override
    public void onReceive(Context context, Intent intent) {
        // pass the intent to the alarms service
        AlarmsService.call(context, intent.getAction(), intent.getLongExtra("id", -1));
    }

}
