/*
 * Forwards each broadcast's action and "id" extra, 0 when absent, to LogService.call, which takes
 * a wake lock and starts the logging service.
 */
package com.zalnovik.taskscore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovik.taskscore.service.LogService;

public class LogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // pass the intent to the log service
        LogService.call(context, intent.getAction(), intent.getLongExtra("id", 0));
    }

}
