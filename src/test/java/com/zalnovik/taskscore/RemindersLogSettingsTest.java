/*
 * Tests that drive AlarmsService, LogService and SettingsScreen directly under Robolectric, then
 * read back the shadowed alarm manager, the notification manager and the database from AppTest.
 * Each step writes a change to the database or preferences first and only then runs the service,
 * so the service sees that change when it handles its intent. Helpers create due tasks with notify
 * set, run AlarmsService's handler on the intent returned by AppTest's started, and unwrap the
 * next scheduled alarm into the intent it would fire.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ixvalor.tasks.Tabs;
import com.zalnovik.taskscore.activity.LoginScreen;
import com.zalnovik.taskscore.activity.SettingsScreen;
import com.zalnovik.taskscore.activity.TaskScreen;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.receiver.AlarmsReceiver;
import com.zalnovik.taskscore.service.AlarmsService;
import com.zalnovik.taskscore.service.LogService;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Reminders, the activity log and the settings screen, each from the broadcast or screen that
 * starts it.
 */
public class RemindersLogSettingsTest extends AppTest {

    /**
     * Creates the service through Robolectric and calls testOnHandleIntent on the calling thread
     * with the same intent, so its work is finished when this returns and assertions can follow at
     * once.
     */
    void runAlarms(Intent intent) {
        Robolectric.buildService(AlarmsService.class, intent).create().get().testOnHandleIntent(intent);
    }

    /**
     * Asks the shadow of the system AlarmManager for the alarm it reports as next, the one the
     * tests compare against expected trigger times and actions.
     */
    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * Unwraps an alarm's PendingIntent into the Intent it was built from, so its action and extras
     * can be checked.
     */
    static Intent fired(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Rounds up to the next whole multiple of a day in epoch milliseconds, which is midnight UTC
     * rather than local midnight. For example, now = 90,000,000 gives 90,000,000 + 86,400,000 −
     * 3,600,000 = 172,800,000, and a now that is already a multiple gives now plus one full day.
     */
    static long nextMidnight() {
        long now = System.currentTimeMillis();
        return now + 86400000 - (now % 86400000);
    }

    /**
     * Inserts an inbox task with the given due time and notify set to 1, and returns the id that
     * db.task.create reports.
     */
    long dueTask(String title, long due) {
        ContentValues values = new ContentValues();
        values.put("list", DB.List.INBOX);
        values.put("title", title);
        values.put("due", due);
        values.put("notify", 1);
        return db.task.create(values);
    }

    @Test
    public void savingATaskSetsTheAlarmForTheEarliestDueTime() {
        // Reads the clock once so the expected trigger time can be compared exactly with the due
        // time written below.
        long now = System.currentTimeMillis();
        // With the only task three days out, the next alarm is expected to be the midnight update
        // and not an alarm for the task itself.
        dueTask("in three days", now + 3 * 86400000L);
        runAlarms(started(AlarmsService.class));
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmsReceiver.ACTION_UPDATE, fired(alarm).getAction());
        assertEquals(nextMidnight(), alarm.getTriggerAtMs());

        // A task due five seconds ahead becomes the earliest, so the next alarm is expected to
        // switch to ACTION_ALARM, carry this task's id and fire at exactly its due time.
        long soon = dueTask("soon", now + 5000);
        runAlarms(started(AlarmsService.class));
        alarm = nextAlarm();
        assertEquals(AlarmsReceiver.ACTION_ALARM, fired(alarm).getAction());
        assertEquals(soon, fired(alarm).getLongExtra("id", 0));
        assertEquals(now + 5000, alarm.getTriggerAtMs());

        // Moved past midnight, a task set for an alarm has it cleared.
        ContentValues later = new ContentValues();
        // The due time is first moved only slightly, with a run in between, so an alarm for this
        // task is scheduled before the task is moved days ahead.
        later.put("due", now + 6000);
        db.task.update(soon, later);
        runAlarms(started(AlarmsService.class));
        later.put("due", now + 4 * 86400000L);
        db.task.update(soon, later);
        runAlarms(started(AlarmsService.class));
        // After the move, the midnight update is expected to be next again, which shows the alarm
        // for the moved task was replaced.
        assertEquals(AlarmsReceiver.ACTION_UPDATE, fired(nextAlarm()).getAction());
    }

    @Test
    public void anAlarmPostsTheReminderAsTheSettingsSay() throws InterruptedException {
        // commit writes the preference synchronously, so the vibrate setting is already stored
        // when the alarm handler reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_vibrate", false).commit();
        // The due time is one second in the past, so the task is already due when its alarm
        // arrives.
        long task = dueTask("Dentist", System.currentTimeMillis() - 1000);
        // setPackage limits the broadcast to this app, so AlarmsReceiver gets it; the receiver's
        // start of AlarmsService is then handled by runAlarms.
        app.sendBroadcast(new Intent(AlarmsReceiver.ACTION_ALARM).setPackage(app.getPackageName()).putExtra("id", task));
        runAlarms(started(AlarmsService.class));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Dentist", shadowOf(notification).getContentTitle());
        // The defaults field is a bitmask, so each flag is tested alone: vibrate must be clear
        // because of the setting, and lights must be set.
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults & Notification.DEFAULT_LIGHTS);
        // Tapping the reminder must open TaskScreen on this task, which the saved intent's
        // component and id extra show.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(task, open.getLongExtra("id", 0));
        // Once the reminder is posted, the next alarm falls back to the midnight update.
        assertEquals(AlarmsReceiver.ACTION_UPDATE, fired(nextAlarm()).getAction());

        // A second reminder, while the first is still shown, opens its own task.
        Thread.sleep(2);
        long other = dueTask("Bank", System.currentTimeMillis() - 1000);
        app.sendBroadcast(new Intent(AlarmsReceiver.ACTION_ALARM).setPackage(app.getPackageName()).putExtra("id", other));
        runAlarms(started(AlarmsService.class));
        // Each notification is matched to its task by title, and its content intent must carry
        // that task's id; if the two shared one intent, one of them would carry the wrong id.
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            long id = "Bank".equals(shadowOf(shown).getContentTitle()) ? other : task;
            assertEquals(id, shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("id", 0));
        }
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void anAlarmsUpdateMovesPassedRepeatsOnAndReopensThem() {
        long task = db.task.create(DB.List.INBOX, "gym");
        ContentValues stale = new ContentValues();
        // A seven-field cron string (seconds, minutes, hours, day of month, month, day of week,
        // year) that repeats daily at 18:00.
        stale.put("cron", "0 0 18 * * ? *");
        stale.put("due", System.currentTimeMillis() - 5 * 86400000L);
        // Both due and completed lie five days back, so this repeat has passed and is marked done;
        // updateraw writes the values as given.
        stale.put("completed", System.currentTimeMillis() - 5 * 86400000L);
        db.task.updateraw(task, stale);
        long broken = db.task.create(DB.List.INBOX, "unreadable");
        // The same ContentValues is reused, so the second task gets the same stale due and
        // completed times, with a cron string that cannot be parsed.
        stale.put("cron", "nonsense");
        db.task.updateraw(broken, stale);
        long soon = dueTask("soon", System.currentTimeMillis() + 5000);

        // An ACTION_UPDATE broadcast makes AlarmsReceiver start AlarmsService, which is then run
        // on that start.
        app.sendBroadcast(new Intent(AlarmsReceiver.ACTION_UPDATE).setPackage(app.getPackageName()));
        runAlarms(started(AlarmsService.class));

        long due = Long.parseLong(column(task, "due"));
        // A moved-on repeat is reopened, with completed reset to "0".
        assertEquals("0", column(task, "completed"));
        assertEquals(18, DBTaskTest.hour(due));
        // The new due time must lie today, between the bounds that at gives for day 0 and day 1,
        // at the cron's hour 18.
        assertTrue(due >= at(0, 0) && due < at(1, 0));
        // An unreadable cron is cleared to an empty string rather than left in place.
        assertEquals("", column(broken, "cron"));
        // After the update, the next alarm is for the task due in five seconds.
        assertEquals(soon, fired(nextAlarm()).getLongExtra("id", 0));
    }

    @Test
    public void changesAreLoggedAndALogAppliesBack() throws Exception {
        long work = db.list.create("Work");
        Intent intent = started(LogService.class);
        // LogService runs synchronously, like runAlarms, so the list created above is in the log
        // before it is read.
        Robolectric.buildService(LogService.class, intent).create().get().testOnHandleIntent(intent);

        // The list creation is expected to give exactly one "db" log row, with its entry stored as
        // JSON text in the data column.
        Cursor log = db.log.get(0, "db");
        assertEquals(1, log.getCount());
        log.moveToFirst();
        JSONObject entry = new JSONObject(log.getString(log.getColumnIndex("data")));
        log.close();
        assertEquals("list", entry.getString("item"));
        assertEquals("Work", entry.getJSONObject("data").getString("name"));
        // Ids are stored in the log entry's data as strings, not numbers.
        assertEquals(String.valueOf(work), entry.getJSONObject("data").getString("_id"));

        entry.getJSONObject("data").put("name", "Office");
        // The list entry is renamed and its last value raised by one; applying it is then expected
        // to rename the stored list.
        entry.getJSONObject("data").put("last", entry.getJSONObject("data").getLong("last") + 1);
        // A task entry for a new id, 42, in the same list, with ids and the list reference given
        // as strings, as the log stores them.
        JSONObject task = new JSONObject().put("item", "task").put("data", new JSONObject()
                .put("_id", "42").put("list", String.valueOf(work)).put("title", "synced")
                .put("created", 1).put("last", 1));
        // Both entries are applied in array order, so the list entry is applied before the task
        // that names it.
        db.log.apply(new JSONArray().put(entry).put(task));
        assertEquals("Office", db.list.name(work));
        assertEquals(Arrays.asList("synced"), DBListTest.titles(db.task.list(work)));
    }

    @Test
    public void settingsShowTheirEntriesAndOpenTheLoginScreen() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        assertNotNull(screen.findPreference("settings_vibrate"));
        assertNotNull(screen.findPreference("settings_lights"));
        ListView list = screen.getListView();
        // Three rows are expected: the two preferences checked above and one more, which is row 0,
        // the entry that opens LoginScreen.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(LoginScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Up navigation goes through ShadowUpActivity.navigateUpTo, which starts the parent, Tabs,
        // and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Tabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Nothing else is queued, so the click started exactly one activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
