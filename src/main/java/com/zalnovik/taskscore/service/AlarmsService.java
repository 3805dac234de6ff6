/*
 * Schedules a system alarm for the next due task, or a midnight rerun, and posts a notification
 * when a task alarm fires. AlarmsReceiver calls call, which takes the shared wake lock and starts
 * the service. onHandleIntent then notifies for an ACTION_ALARM intent and reads the next alarm
 * from the database. It schedules either that task's alarm or a midnight ACTION_UPDATE that reruns
 * the same scheduling. The lock taken in call is released in onHandleIntent's finally block, so
 * each started intent must reach the handler for the lock count to fall back.
 */
package com.zalnovik.taskscore.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.activity.TaskScreen;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.receiver.AlarmsReceiver;
import com.zalnovik.taskscore.util.Constants;

public class AlarmsService extends IntentService {

    /**
     * Shared by every call and handler in the process; it is created once, then reference counted
     * so each acquire in call is balanced by one release after its intent is handled.
     */
    public static PowerManager.WakeLock mWakeLock;
    /**
     * Type and trigger time of the most recent alarm set by alarm, kept in public fields so they
     * can be read after a handler run.
     */
    public long testTriggerTime;
    public int testType;


    public AlarmsService() {
        super("AlarmsService");
    }

    /**
     * Runs the handler directly on the caller's thread, without the service's worker queue.
     */
    public void testOnHandleIntent(Intent intent) {
        onHandleIntent(intent);
    }

    // must be called before the startService because we can have an
    // intent pending after the device turns off
    static synchronized public void acquireLock(Context context) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmsService");
            mWakeLock.setReferenceCounted(true);
        }
        mWakeLock.acquire();
    }

    /**
     * Releases one count; the isHeld check keeps an extra release from throwing when the count is
     * already zero.
     */
    static synchronized public void releaseLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Sets the action and id on an explicit intent and acquires the lock before startService, so
     * the device stays awake until onHandleIntent releases it.
     */
    static public void call(Context context, String action, long id) {
        Intent intent = new Intent(context, AlarmsService.class);
        intent.setAction(action);
        intent.putExtra("id", id);
        acquireLock(context);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("Tasks", "Updating alarms.");
        DB.init(this);
        try {
            DB db = DB.getDB();

            // Only a fired task alarm posts a notification; ACTION_UPDATE and other actions go
            // straight to rescheduling.
            if (intent.getAction().equalsIgnoreCase(AlarmsReceiver.ACTION_ALARM)) {
                long id = intent.getLongExtra("id", -1);

                // The title comes from the task row for the id carried in the alarm, and it serves
                // as both ticker and title.
                Cursor c = db.task.get(id);
                String title = c.getString(c.getColumnIndex("title"));
                c.close();
                notify(title, title, "Select to see details", id);
            }

            db.task.refresh();


            long now = System.currentTimeMillis();
            // Rounds now up to the next multiple of Constants.DAY, moving a full step when now is
            // already on one: with DAY 1000, now 2500 gives 3000 and now 3000 gives 4000.
            long nextDay = now + Constants.DAY - (now % Constants.DAY);

            // Null when no task has an alarm to set.
            Cursor c = db.task.nextAlarm();

            if (c != null) {
                long timestamp = c.getLong(c.getColumnIndex("due"));
                long id = c.getLong(c.getColumnIndex("_id"));

                c.close();

                // A task due after the next midnight is not scheduled directly. Instead an
                // ACTION_UPDATE alarm fires at midnight and reruns this scheduling, and an
                // ACTION_ALARM set before is cleared.
                if (timestamp > nextDay) cancelAlarms();
                // Continuing that example with nextDay 3000: a task due at 2800 gets an
                // ACTION_ALARM at 2800 with its id, while one due at 3200 gets an ACTION_UPDATE at
                // 3000; a due time of exactly 3000 still counts as an ACTION_ALARM.
                alarm(
                        timestamp > nextDay ?
                                AlarmsReceiver.ACTION_UPDATE : AlarmsReceiver.ACTION_ALARM,
                        timestamp > nextDay ? nextDay : timestamp, id);
            } else {
                // With nothing due, the task alarm is cleared and only the midnight rerun is set,
                // with id −1.
                cancelAlarms();
                alarm(AlarmsReceiver.ACTION_UPDATE, nextDay, -1);
            }

        } finally {
            // Balances the acquire done in call, also when the database work throws.
            releaseLock();
        }
    }

    private void notify(String ticker, String title, String text, long id) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        FlurryAgent.logEvent("AlarmFired");

        int defaults = Notification.DEFAULT_SOUND;
        // Vibration and lights are on unless the user switched them off, since both settings
        // default to true.
        if (settings.getBoolean("settings_vibrate", true)) defaults |= Notification.DEFAULT_VIBRATE;
        if (settings.getBoolean("settings_lights", true)) defaults |= Notification.DEFAULT_LIGHTS;

        Intent taskIntent = new Intent(this, TaskScreen.class);
        taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        taskIntent.putExtra("id", id);

        // The task id is the request code, so each task's notification opens its own task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) id, taskIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(defaults)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is the clock cast to int, so a new notification normally sits beside earlier ones
        // instead of replacing them.
        nm.notify((int) System.currentTimeMillis(), notification);
    }

    /**
     * Alarms use request code 0 and an id extra, which PendingIntent matching ignores, so there is
     * at most one pending alarm per action: FLAG_CANCEL_CURRENT and AlarmManager.set drop the
     * earlier one of the same action.
     */
    private void alarm(String action, long time, long id) {

        FlurryAgent.logEvent("AlarmSet");

        Intent intent = new Intent(action);
        intent.putExtra("id", id);

        testType = AlarmManager.RTC_WAKEUP;
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time is reached.
        testTriggerTime = time;// must be UTC

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(
                testType,
                testTriggerTime,
                PendingIntent.getBroadcast(
                        this,
                        0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Clears only the ACTION_ALARM alarm; a pending ACTION_UPDATE stays in place until the next
     * one set replaces it. Building a matching PendingIntent is what lets AlarmManager find the
     * alarm to cancel.
     */
    private void cancelAlarms() {
        Intent intent = new Intent(AlarmsReceiver.ACTION_ALARM);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);


        // Also cancels the PendingIntent itself, so the one just created is not left registered.
        pendingIntent.cancel();
    }
}
