/*
 * Tests the scheduled and completed task screens and the two helpers below them: DayCursor, which
 * narrows a cursor to one day's rows in time order, and Cron, which builds repeat strings from a
 * date. The screen tests insert tasks, build the activity with Robolectric and call AppTest's idle
 * so background loads and reloads can finish before the list rows are read as text. Inserting a
 * task while a screen is open is expected to refresh its list. Shares finish in the background and
 * are dropped if the screen is gone by then.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalor.tasks.Tabs;
import com.zalnovik.taskscore.activity.CompletedScreen;
import com.zalnovik.taskscore.activity.ScheduledScreen;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.db.DayCursor;
import com.zalnovik.taskscore.util.Cron;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The scheduled screen, the completed screen, and the day and repeat rules under them.
 */
public class ScheduledScreenTest extends AppTest {

    /**
     * The cron value is put only when it is not null, so plain tasks keep the column's default.
     */
    long task(String title, long due, String cron) {
        ContentValues values = new ContentValues();
        values.put("list", DB.List.INBOX);
        values.put("title", title);
        values.put("due", due);
        if (cron != null) values.put("cron", cron);
        return db.task.create(values);
    }

    @Test
    public void pagesShowEachDaysTasksByTime() {
        // Tomorrow holds early (8:00) and late (10:00); a daily 7:00 repeat due three days ago
        // should appear on tomorrow's page as well, and "after" is due the day after, so it stays
        // off it.
        task("late", at(1, 10), null);
        task("early", at(1, 8), null);
        task("every day", at(-3, 7), "0 0 7 * * ? *");
        task("after", at(2, 9), null);

        ActivityController<ScheduledScreen> controller = Robolectric.buildActivity(ScheduledScreen.class).setup();
        ScheduledScreen screen = controller.get();
        // Lets the pages' background loads finish before the pager and list are read.
        idle();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The pager is expected to hold 365 day pages, starting with tomorrow, titled with the
        // same "MMM dd" format used here.
        assertEquals(365, pager.getAdapter().getCount());
        String tomorrow = new SimpleDateFormat("MMM dd").format(at(1, 0));
        assertEquals(tomorrow, pager.getAdapter().getPageTitle(0).toString());
        assertEquals(tomorrow, ((TextView) screen.mFirstFragment.getView().findViewById(R.id.date)).getText().toString());

        ListView list = screen.mFirstFragment.getListView();
        assertEquals(Arrays.asList("every day", "early", "late"), texts(list, R.id.text));
        // Rows are sorted by time of day, so the repeat's 07:00 comes before the two fixed tasks.
        assertEquals(Arrays.asList("07:00", "08:00", "10:00"), texts(list, R.id.due));

        // Added while the screen is open; after idle, the list is expected to reload and place it
        // by time between early and late.
        task("added", at(1, 9), null);
        idle();
        assertEquals(Arrays.asList("every day", "early", "added", "late"), texts(list, R.id.text));

        // The share result is a chooser, and the actual send intent is inside it under
        // EXTRA_INTENT.
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        idle();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("List: " + tomorrow, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is each title in list order, with every title followed by a newline.
        assertEquals("every day\nearly\nadded\nlate\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // Up navigation goes through ShadowUpActivity and takes this started activity off the
        // queue, so the assertion after the destroy sees only what follows it.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Tabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A share that finishes after the screen is gone is dropped.
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        // The screen is paused, stopped and destroyed before idle lets the share's background work
        // run.
        controller.pause().stop().destroy();
        idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void completedScreenShowsTheLastFiftyNewestFirstAndShares() throws InterruptedException {
        // Leaving before the first load ends is safe.
        List<Runnable> later = new ArrayList<Runnable>();
        // Background tasks are queued in a list instead of run, so the screen below is destroyed
        // with its first load not yet done.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        Robolectric.buildActivity(CompletedScreen.class).setup().pause().stop().destroy();
        // The executor is set back to run tasks inline before the queued loads run against the
        // destroyed screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable run : later) run.run();
        idle();
        db.task.done(db.task.create(DB.List.INBOX, "first"));
        // Keeps the two done calls at least two milliseconds apart before the share expects
        // "second" ahead of "first".
        Thread.sleep(2);
        db.task.done(db.task.create(DB.List.INBOX, "second"));
        CompletedScreen screen = Robolectric.buildActivity(CompletedScreen.class).setup().get();
        idle();
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        idle();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser's title is "Share", and the subject names the Completed list.
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("List: Completed", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("second\nfirst\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // Fifty-one more completed tasks bring the total to fifty-four, more than the fifty the
        // list shows.
        for (int i = 0; i < 51; i++) db.task.done(db.task.create(DB.List.INBOX, "t" + i));
        long old = db.task.create(DB.List.INBOX, "old");
        ContentValues values = new ContentValues();
        // The completed time ten days back is set with update, not done, and "old" is then
        // expected at the top of the list.
        values.put("completed", at(-10, 9));
        db.task.update(old, values);

        idle();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        List<String> titles = texts(list, R.id.text);
        // The list stops at fifty entries even though more tasks are completed.
        assertEquals(50, titles.size());
        assertEquals("old", titles.get(0));
        // A completion on another day is shown as "MMM dd", and one from today as a two-digit hour
        // and minute.
        assertEquals(new SimpleDateFormat("MMM dd").format(at(-10, 9)), texts(list, R.id.completed).get(0));
        assertTrue(texts(list, R.id.completed).get(1).matches("\\d\\d:\\d\\d"));

        // After done is called on "old", "t50", the last task from the loop, is expected at the
        // top.
        db.task.done(old);
        idle();
        assertEquals("t50", texts(list, R.id.text).get(0));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Tabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks the cursor with moveToFirst and moveToNext and collects column 0, the row's _id, as a
     * string.
     */
    static List<Object> ids(DayCursor c) {
        List<Object> ids = new ArrayList<Object>();
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) ids.add(c.getString(0));
        return ids;
    }

    @Test
    public void dayCursorKeepsTheDaysRowsByTime() {
        // GregorianCalendar months start at zero, so this is 14 March 2030, a Thursday, at 15:00.
        GregorianCalendar day = new GregorianCalendar(2030, 2, 14, 15, 0);
        MatrixCursor rows = new MatrixCursor(new String[] { "_id", "due", "cron" });
        // Kept: "late" (20:00 that day), "noon", and "weekly", a Thursday repeat whose 06:00 lands
        // on the 14th. Dropped: "tomorrow" (the 15th), "before" (the 1st with no cron), "broken"
        // (an unparseable cron) and "monday" (its day does not match).
        rows.addRow(new Object[] { "late", new GregorianCalendar(2030, 2, 14, 20, 0).getTimeInMillis(), "" });
        rows.addRow(new Object[] { "tomorrow", new GregorianCalendar(2030, 2, 15, 1, 0).getTimeInMillis(), "" });
        rows.addRow(new Object[] { "before", new GregorianCalendar(2030, 2, 1, 9, 0).getTimeInMillis(), "" });
        rows.addRow(new Object[] { "broken", new GregorianCalendar(2030, 2, 1, 9, 0).getTimeInMillis(), "nonsense" });
        rows.addRow(new Object[] { "weekly", new GregorianCalendar(2030, 2, 7, 6, 0).getTimeInMillis(), "0 0 6 ? * THU *" });
        rows.addRow(new Object[] { "monday", new GregorianCalendar(2030, 2, 4, 6, 0).getTimeInMillis(), "0 0 6 ? * MON *" });
        rows.addRow(new Object[] { "noon", new GregorianCalendar(2030, 2, 14, 12, 0).getTimeInMillis(), "" });

        DayCursor cursor = new DayCursor(rows, day);
        // The cursor starts before its first row, so the first moveToNext lands on the earliest
        // kept row.
        assertTrue(cursor.moveToNext());
        assertEquals("weekly", cursor.getString(0));
        assertEquals(3, cursor.getCount());
        assertEquals(Arrays.asList((Object) "weekly", "noon", "late"), ids(cursor));
        // After the walk, the cursor is past the last row, at a position equal to its count of 3.
        assertTrue(cursor.isAfterLast());
        assertEquals(3, cursor.getPosition());
    }

    @Test
    public void cronStringsForEachRepeat() {
        // 07:05 on Thursday 14 March 2030; the strings give seconds, minutes, hours, day of month,
        // month, day of week and year.
        GregorianCalendar due = new GregorianCalendar(2030, 2, 14, 7, 5);
        assertEquals("0 5 7 * * ? *", Cron.daily(due));
        assertEquals("0 5 7 ? * MON-FRI *", Cron.everyWeekday(due));
        assertEquals("0 5 7 ? * THU *", Cron.weekly(due));
        assertEquals("0 5 7 14 * ? *", Cron.monthly(due));
        // Calendar month 2 becomes 3 in the string, and "?" leaves whichever of day-of-month and
        // day-of-week is unused unset.
        assertEquals("0 5 7 14 3 ? *", Cron.yearly(due));
    }
}
