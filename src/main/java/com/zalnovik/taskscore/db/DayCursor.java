/*
 * Presents a filtered, reordered view of a task cursor that holds only the rows falling on one
 * calendar day. The constructor sizes two arrays to the wrapped cursor's count, and init fills
 * them once. Every move method goes through moveToPosition, which maps a view position through
 * mFiltered onto the wrapped cursor. Column getters inherited from CursorWrapper therefore read
 * the mapped row.
 */
package com.zalnovik.taskscore.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.quartz.CronExpression;

public class DayCursor extends CursorWrapper {

    private Cursor mCursor;

    /**
     * Indexed by original cursor position; only entries for kept rows are written, and they are
     * read only by the sort.
     */
    private long[] mDues;
    /**
     * The first mSize entries are the kept original positions, later sorted by due time; the array
     * is sized for the case where every row is kept.
     */
    private Integer[] mFiltered;
    /**
     * mPosition is the view position, with -1 meaning before the first row and mSize after the
     * last.
     */
    private int mSize = 0, mPosition = -1;

    /**
     * init moves the wrapped cursor, so any position the caller held on it is lost.
     */
    public DayCursor(Cursor cursor, Calendar day) {
        super(cursor);

        mCursor = cursor;

        mFiltered = new Integer[cursor.getCount()];
        mDues = new long[cursor.getCount()];

        init(day);
    }

    // Keeps only the rows due on the given day (directly or by their cron
    // schedule) and orders them by due time.
    private void init(Calendar day) {
        if (mCursor.moveToFirst()) {

            // The clone keeps the caller's Calendar unchanged.
            Calendar midnight = (Calendar) day.clone();

            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            Date start = midnight.getTime();

            // Adding one calendar day rather than a fixed length keeps end at the next local
            // midnight even on days that gain or lose an hour; the window is [start, end).
            midnight.add(Calendar.DATE, 1);
            Date end = midnight.getTime();

            int cron_index = mCursor.getColumnIndex("cron");
            int due_index = mCursor.getColumnIndex("due");

            long due_time;
            int index = 0;
            do {
                due_time = mCursor.getLong(due_index);
                // A row due at or after end is dropped without looking at its cron.
                if (due_time >= end.getTime()) {
                    index++;
                } else if (due_time >= start.getTime()) {
                    mDues[index] = due_time;
                    mFiltered[mSize++] = index++;
                } else {
                    CronExpression cron;
                    try {
                        cron = new CronExpression(mCursor.getString(cron_index));
                    } catch (ParseException e) {
                        // The continue jumps to the moveToNext test, so index is advanced here to
                        // stay equal to the cursor position.
                        index++;
                        continue;
                    }
                    // getNextValidTimeAfter returns a time strictly after its argument, hence the
                    // one millisecond back. For example, a daily 09:00 cron and a start at
                    // midnight give 09:00 that day, which is before end, so the row is kept with
                    // that time.
                    Date next = cron.getNextValidTimeAfter(new Date(start.getTime() - 1));
                    if (next != null && next.before(end)) {
                        // The next occurrence becomes this row's due time for sorting; one at start
                        // itself counts.
                        mDues[index] = next.getTime();
                        mFiltered[mSize++] = index;
                    }
                    index++;
                }
            } while (mCursor.moveToNext());

            // Comparing with explicit tests avoids the overflow that subtracting two longs into an
            // int could cause. Arrays.sort on objects is stable, so rows with equal times keep
            // their cursor order.
            Arrays.sort(mFiltered, 0, mSize, new Comparator<Integer>() {
                public int compare(Integer o1, Integer o2) {
                    return mDues[o1] > mDues[o2] ? 1 : (mDues[o1] < mDues[o2] ? -1 : 0);
                }
            });

            // Parks the wrapped cursor on the first kept row; the view itself starts before it.
            if (mSize > 0) mCursor.moveToPosition(mFiltered[0]);
        }
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mSize - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        // Out-of-range moves return false and park mPosition before the first or after the last row.
        if (mSize == 0 || position < 0 || position >= mSize) {
            mPosition = position < 0 ? -1 : mSize;
            return false;
        }
        mPosition = position;
        return mCursor.moveToPosition(mFiltered[mPosition]);
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty view reports both before-first and after-last as true.
        return mSize == 0 || mPosition < 0;
    }

    @Override
    public boolean isAfterLast() {
        return mSize == 0 || mPosition >= mSize;
    }

    @Override
    public int getCount() {
        // The count is the number of kept rows, not the wrapped cursor's count.
        return mSize;
    }

}
