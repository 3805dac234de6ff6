/*
 * Records a log entry in the database for each broadcast that LogReceiver forwards. call takes a
 * shared reference-counted wake lock before starting the service. onHandleIntent maps the action
 * to a type and writes it with the id, releasing the lock in a finally block so the count drops
 * even when the database call throws.
 */
package com.zalnovik.taskscore.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.zalnovik.taskscore.db.DB;

public class LogService extends IntentService {

    /**
     * Created on first acquire and shared by all calls in the process; each acquire is matched by
     * one release per handled intent.
     */
    public static PowerManager.WakeLock mWakeLock;

    public LogService() {
        super("LogService");
    }

    // must be called before the startService because we can have an
    // intent pending after the device turns off
    static synchronized public void acquireLock(Context context) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LogService");
            mWakeLock.setReferenceCounted(true);
        }
        mWakeLock.acquire();
    }

    static synchronized public void releaseLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    static public void call(Context context, String action, long id) {
        Intent intent = new Intent(context, LogService.class);
        intent.setAction(action);
        intent.putExtra("id", id);
        acquireLock(context);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DB.init(this);

        try {
            DB db = DB.getDB();

            long id = intent.getLongExtra("id", 0);
            String action = intent.getAction();

            // List actions give "list", task actions give "task", and any other action is logged
            // with an empty type.
            String type = "";

            if (action.equals("com.zalnovik.tasks.ACTION_LIST_CREATED") || action.equals("com.zalnovik.tasks.ACTION_LIST_UPDATED")) {
                type = "list";
            } else if (action.equals("com.zalnovik.tasks.ACTION_TASK_CREATED") || action.equals("com.zalnovik.tasks.ACTION_TASK_UPDATED")) {
                type = "task";
            }

            // save the log
            db.log.log(type, id);

        } finally {
            releaseLock();
        }

    }

    public void testOnHandleIntent(Intent intent) {
        onHandleIntent(intent);
    }
}
