/*
 * Starts the sync service through SyncService.callService for every broadcast received, ignoring
 * the intent's action and extras.
 */
package com.zalnovik.taskscore.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SyncService.callService(context);
    }

}
