/*
 * Checks the list rules in the database from AppTest: the built-in Inbox and Today rows, and the
 * space-separated order that db.list.tasks returns for each list. It also checks that task.list
 * follows the saved order and that SortedCursor arranges a cursor's rows by a given id sequence.
 * titles drains and closes a cursor, and order joins a list's task ids with spaces, so both tests
 * compare plain strings and lists.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.db.SortedCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules that lists and their saved task order rest on.
 */
public class DBListTest extends AppTest {

    /**
     * The cursor is read from its first row and then closed, so a caller must not use it
     * afterwards.
     */
    static List<String> titles(Cursor c) {
        List<String> titles = new ArrayList<String>();
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        c.close();
        return titles;
    }

    String order(long list) {
        return TextUtils.join(" ", db.list.tasks(list));
    }

    @Test
    public void inboxAndTodayRowsAreMadeOnFirstUse() {
        assertEquals("Inbox", db.list.name(DB.List.INBOX));
        Cursor today = db.list.get(DB.List.TODAY);
        assertEquals("Today", today.getString(today.getColumnIndex("name")));
        today.close();
        assertNull(db.list.get(12345L));
        assertNull(db.list.name(12345L));
        // The built-in rows are not user lists.
        assertEquals(0, count(db.list.all()));
    }

    @Test
    public void addRemoveAndMoveKeepTheOrderString() {
        long list = db.list.create("Work");
        long a = db.task.create(list, "a"), b = db.task.create(list, "b"), c = db.task.create(list, "c");
        // Each new task goes to the front of the order, so creating a, b and c in turn gives c b
        // a.
        assertEquals(c + " " + b + " " + a, order(list));

        // Moving a to index 0 in c b a takes a out and puts it first, giving a c b; moving it to 2
        // puts it back last.
        db.list.moveTask(list, a, 0);
        assertEquals(a + " " + c + " " + b, order(list));
        db.list.moveTask(list, a, 2);
        assertEquals(c + " " + b + " " + a, order(list));

        db.list.removeTask(list, b);
        assertEquals(c + " " + a, order(list));
        // b was removed from Work above, and adding it to Today gives Today an order holding b
        // alone.
        db.list.addTask(DB.List.TODAY, b);
        assertEquals(String.valueOf(b), order(DB.List.TODAY));
    }

    @Test
    public void taskListKeepsTheSavedOrderAndPutsNewRowsFirst() {
        long list = db.list.create("Work");
        long a = db.task.create(list, "a"), b = db.task.create(list, "b");
        db.list.moveTask(list, a, 0);

        ContentValues raw = new ContentValues();
        raw.put("_id", 77L);
        raw.put("list", list);
        raw.put("title", "synced");
        raw.put("created", 1L);
        raw.put("last", 1L);
        // createraw stores a row with the fixed id 77. Both titles and the order then show it
        // ahead of a and b, while the task created and then deleted is in neither.
        db.task.createraw(raw);
        long gone = db.task.create(list, "gone");
        db.task.delete(gone);

        assertEquals(Arrays.asList("synced", "a", "b"), titles(db.task.list(list)));
        assertEquals("77 " + a + " " + b, order(list));
    }

    @Test
    public void sortedCursorFollowsTheGivenIdsAndSkipsMissingOnes() {
        MatrixCursor rows = new MatrixCursor(new String[] { "_id", "title" });
        rows.addRow(new Object[] { 1L, "one" });
        rows.addRow(new Object[] { 2L, "two" });
        rows.addRow(new Object[] { 3L, "three" });

        // Ids 3, 9 and 1 are asked for, but no row has id 9, so only two rows remain: three, then
        // one; moving to position 2 goes past the end.
        SortedCursor sorted = new SortedCursor(rows, Arrays.asList(3L, 9L, 1L));
        assertTrue(sorted.moveToNext());
        assertEquals("three", sorted.getString(1));
        assertEquals(2, sorted.getCount());
        assertFalse(sorted.moveToPosition(2));
        assertTrue(sorted.isAfterLast());
        assertEquals(Arrays.asList("three", "one"), titles(sorted));

        // An empty base cursor gives an empty sorted cursor, whatever ids are asked for.
        SortedCursor empty = new SortedCursor(new MatrixCursor(new String[] { "_id" }), Arrays.asList(1L));
        assertEquals(0, empty.getCount());
        assertFalse(empty.moveToFirst());
    }
}
