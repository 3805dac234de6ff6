/*
 * Checks the task rules in DB.task. The task helper fills in the Inbox list and a title, copies
 * any alternating key and value pairs, and creates the row; column then reads values back. at from
 * AppTest gives times measured from local midnight, so the Today cases come out the same at any
 * hour of the test run. DAY is one day in milliseconds, used for due times relative to now.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalnovik.taskscore.db.DB;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The rules that tasks rest on: done, today, the Today list, deleting, due times and repeats.
 */
public class DBTaskTest extends AppTest {

    static final long DAY = 86400000L;

    /**
     * Pairs alternate a column name and a value: a String value is stored as text, and any other
     * value must be a Number and is stored as a long.
     */
    long task(String title, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("list", DB.List.INBOX);
        values.put("title", title);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof String) values.put((String) pairs[i], (String) pairs[i + 1]);
            else values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
        }
        return db.task.create(values);
    }

    @Test
    public void doneOnAnUnknownIdAndTodayOnAnEarlierMark() {
        // done on an id with no row returns false.
        assertFalse(db.task.done(999L));

        // A mark from an earlier day is renewed, not cleared.
        long a = task("a", "today", at(-1, 0));
        assertTrue(db.task.toggleToday(a));
        // toggleToday on a mark left from yesterday returns true and moves the mark to today's
        // midnight.
        assertEquals(at(0, 0), Long.parseLong(column(a, "today")));
    }

    @Test
    public void todayHoldsMarkedDueTodayAndOverdueTasks() {
        long marked = task("marked");
        db.task.toggleToday(marked);
        // Adding 1000 ms to a midnight puts the due time one second into that day, so "due today"
        // lies inside today and "tomorrow" lies after it.
        task("due today", "due", at(0, 0) + 1000);
        task("overdue", "due", at(-2, 0));
        long finished = task("overdue done today", "due", at(-3, 0));
        db.task.done(finished);
        task("overdue done before", "due", at(-2, 0), "completed", at(-1, 0));
        task("tomorrow", "due", at(1, 0) + 1000);
        task("no date");
        db.task.delete(task("deleted", "due", at(0, 0) + 1000));

        // The expected rows are the marked task, the overdue task done today, the open overdue
        // task and the one due today, in that order. The task completed yesterday is left out, as
        // are the tomorrow, no-date and deleted tasks. todayLeft counts the three that are still
        // open.
        assertEquals(Arrays.asList("marked", "overdue done today", "overdue", "due today"), DBListTest.titles(db.task.today()));
        assertEquals(3, db.task.todayLeft());
    }

    @Test
    public void aPassedDueTimeMovesToTheCronsNextTime() {
        long now = System.currentTimeMillis();
        // The cron "0 0 9 * * ? *" means 9:00 every day, so a due time three days back moves to
        // the next 9:00 after now, which falls within one day.
        long daily = task("daily", "cron", "0 0 9 * * ? *", "due", now - 3 * DAY);
        long next = Long.parseLong(column(daily, "due"));
        assertTrue(next > now && next <= now + DAY);
        assertEquals(9, hour(next));

        // A cron that cannot be parsed is cleared to empty text, and the past due time stays as
        // given.
        long broken = task("broken", "cron", "not a cron", "due", now - DAY);
        assertEquals("", column(broken, "cron"));
        assertEquals(now - DAY, Long.parseLong(column(broken, "due")));

        // A due time still in the future is not moved, even with a valid cron.
        long later = task("later", "cron", "0 0 9 * * ? *", "due", now + 5 * DAY);
        assertEquals(now + 5 * DAY, Long.parseLong(column(later, "due")));

        ContentValues values = new ContentValues();
        // "0 30 7 ? * MON *" means 7:30 on Mondays, so the update moves the past due time to a
        // Monday after now.
        values.put("cron", "0 30 7 ? * MON *");
        values.put("due", now - DAY);
        db.task.update(later, values);
        GregorianCalendar moved = new GregorianCalendar();
        moved.setTimeInMillis(Long.parseLong(column(later, "due")));
        assertEquals(GregorianCalendar.MONDAY, moved.get(GregorianCalendar.DAY_OF_WEEK));
        assertTrue(moved.getTimeInMillis() > now);

        // update clears a bad cron in the same way that create does.
        values.put("cron", "bad");
        values.put("due", now - DAY);
        db.task.update(later, values);
        assertEquals("", column(later, "cron"));
    }

    static int hour(long time) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(time);
        return c.get(GregorianCalendar.HOUR_OF_DAY);
    }

    @Test
    public void nextAlarmIsTheEarliestFutureOpenNotifyingTask() {
        long now = System.currentTimeMillis();
        // past has a due time behind now, silent has notify 0, done is completed and deleted is
        // gone. None of them can be the next alarm, so later wins until soon, due earlier, is
        // added.
        task("past", "notify", 1, "due", now - 1000);
        task("silent", "notify", 0, "due", now + 1000);
        task("done", "notify", 1, "due", now + 2000, "completed", now);
        db.task.delete(task("deleted", "notify", 1, "due", now + 3000));
        task("later", "notify", 1, "due", now + 9000);
        assertEquals("later", nextTitle());
        task("soon", "notify", 1, "due", now + 5000);
        assertEquals("soon", nextTitle());
    }

    String nextTitle() {
        Cursor c = db.task.nextAlarm();
        String title = c.getString(c.getColumnIndex("title"));
        c.close();
        return title;
    }

    @Test
    public void aSyncedRowReplacesOnlyAnOlderLocalRow() {
        // A synced row with the same last time as the local row leaves it unchanged. One with last
        // + 1 replaces it, and an unknown id is inserted as a new row.
        long a = task("local");
        long last = Long.parseLong(column(a, "last"));
        ContentValues values = new ContentValues();
        values.put("_id", a);
        values.put("list", DB.List.INBOX);
        values.put("title", "same time");
        values.put("created", last);
        values.put("last", last);
        db.task.createOrUpdateNewer(values);
        assertEquals(Arrays.asList("local"), DBListTest.titles(db.task.all()));

        values.put("title", "newer");
        values.put("last", last + 1);
        db.task.createOrUpdateNewer(values);
        values.put("_id", a + 1);
        values.put("title", "new row");
        db.task.createOrUpdateNewer(values);
        assertEquals(Arrays.asList("new row", "newer"), DBListTest.titles(db.task.all()));
    }
}
