/*
 * Drives ListScreen through Robolectric. open builds the activity with the list id in the "id"
 * extra, runs it to the resumed state, and idles the main looper so that its loads finish. list
 * finds the screen's ListView and row builds a new row view from its adapter. set writes one long
 * column through db.task.update. Each test first sets up rows through the DB, then opens the
 * screen and checks rows, database state, dialogs, toasts or started intents.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalor.tasks.Tabs;
import com.zalnovik.taskscore.activity.ListScreen;
import com.zalnovik.taskscore.activity.TaskScreen;
import com.zalnovik.taskscore.db.DB;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A list's screen: its tasks, done and today, drag to reorder, rename, delete, share, open.
 */
public class ListScreenTest extends AppTest {

    static ListScreen open(long list) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ListScreen.class).putExtra("id", list);
        ListScreen screen = Robolectric.buildActivity(ListScreen.class, intent).setup().get();
        // idle runs the work posted to the main looper, so the list is filled before open returns.
        idle();
        return screen;
    }

    static ListView list(ListScreen screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new view, so the row shows the adapter's
        // current data but is not the view shown on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String title(ListScreen screen) {
        return screen.getSupportActionBar().getTitle().toString();
    }

    void set(long task, String key, long value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        db.task.update(task, values);
    }

    @Test
    public void showsTheNameAndTheOpenTasksInSavedOrder() {
        long work = db.list.create("Work");
        long a = db.task.create(work, "a"), b = db.task.create(work, "b");
        long done = db.task.create(work, "done today"), gone = db.task.create(work, "gone");
        long old = db.task.create(work, "done last week");
        db.task.done(done);
        db.task.delete(gone);
        set(old, "completed", System.currentTimeMillis() - 7 * 86400000L);
        db.list.moveTask(work, a, 0);
        set(b, "priority", 6);
        set(b, "due", System.currentTimeMillis() - 3 * 86400000L);

        // The created order is old gone done b a; moving a first and dropping gone and the task
        // completed a week ago leaves a, done today, b.
        ListScreen screen = open(work);
        ListView list = list(screen);
        assertEquals("Work", title(screen));
        assertEquals(Arrays.asList("a", "done today", "b"), texts(list, R.id.text));
        View late = row(list, 2);
        // b is three days overdue, so both its title and its due text use textColorWarning; a has
        // no due time, so its due view is GONE.
        int warning = app.getResources().getColor(R.color.textColorWarning);
        assertEquals(warning, ((TextView) late.findViewById(R.id.text)).getCurrentTextColor());
        assertEquals(warning, ((TextView) late.findViewById(R.id.due)).getCurrentTextColor());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.due).getVisibility());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.completed)).isChecked());

        db.task.toggleToday(b);
        // Marking b for today makes it the only row on the Today screen.
        assertEquals(Arrays.asList("b"), texts(list(open(DB.List.TODAY)), R.id.text));
    }

    @Test
    public void doneAndTodayBoxesToggleTheTask() {
        long work = db.list.create("Work");
        long a = db.task.create(work, "a");
        ListView list = list(open(work));

        ((CheckBox) list.getChildAt(0).findViewById(R.id.completed)).performClick();
        // idle lets the work started by the click finish before the checkbox and the database are
        // read.
        idle();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.completed)).isChecked());
        assertEquals(1, count(db.task.completed()));
        ((CheckBox) list.getChildAt(0).findViewById(R.id.today)).performClick();
        idle();
        assertEquals(1, count(db.task.today()));

        ((CheckBox) list.getChildAt(0).findViewById(R.id.completed)).performClick();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.today)).performClick();
        // Clicking both boxes a second time undoes both, so neither completed nor today holds the
        // task.
        idle();
        assertEquals(0, count(db.task.today()));
        assertEquals(0, count(db.task.completed()));
    }

    /**
     * A single event is built at the given point with now as both down and event time, and sent
     * through the list's normal touch path. It is then recycled, because MotionEvent.obtain takes
     * it from a shared pool.
     */
    static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingARowByItsHandleSavesTheNewOrder() {
        long work = db.list.create("Work");
        // Tasks created c, b, a show as a, b, c, because each new task goes first.
        long c = db.task.create(work, "c"), b = db.task.create(work, "b"), a = db.task.create(work, "a");
        ListScreen screen = open(work);
        ListView list = list(screen);
        // Measuring and laying out at 480 by 800 gives the children real positions, which
        // pointToPosition and the handle bounds in the drag rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(Arrays.asList("a", "b", "c"), texts(list, R.id.text));

        View handle = list.getChildAt(0).findViewById(R.id.sort);
        Rect start = new Rect();
        handle.getDrawingRect(start);
        // The handle rect is moved into list coordinates, as startDrag does, so that the DOWN at
        // its center lands on the handle.
        list.offsetDescendantRectToMyCoords(handle, start);
        View last = list.getChildAt(2);
        touch(list, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        // The finger ends 2 px below the top of the third row, so the drop reads position 2 and
        // moves a from 0 to 2: a b c becomes b c a.
        touch(list, MotionEvent.ACTION_MOVE, start.centerX(), last.getTop() + 2);
        touch(list, MotionEvent.ACTION_UP, start.centerX(), last.getTop() + 2);
        idle();

        assertEquals(Arrays.asList("b", "c", "a"), texts(list, R.id.text));
        // The saved order matches the shown one, so the drop is written to the database and not
        // only shown.
        assertEquals(Arrays.asList(b, c, a), db.list.tasks(work));

        // A touch beside the handle drags nothing.
        View text = list.getChildAt(0).findViewById(R.id.text);
        // A DOWN at the text view's left edge is outside the handle's bounds, so no drag starts
        // and the UP leaves the order as it was.
        touch(list, MotionEvent.ACTION_DOWN, text.getLeft() + 2, start.centerY());
        touch(list, MotionEvent.ACTION_UP, text.getLeft() + 2, last.getTop() + 2);
        idle();
        assertEquals(Arrays.asList(b, c, a), db.list.tasks(work));
    }

    @Test
    public void renameSavesTheNameAndRefusesAnEmptyOne() {
        long work = db.list.create("Work");
        ListScreen screen = open(work);
        shadowOf(screen).clickMenuItem(R.id.menu_renamelist);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("Work", field.getText().toString());

        // An empty name shows the type_list_name toast and keeps the old name; the next rename
        // opens a new dialog.
        field.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.type_list_name), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.menu_renamelist);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Office");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the new name appears in both the action bar title and the database.
        assertEquals("Office", title(screen));
        assertEquals("Office", db.list.name(work));
    }

    @Test
    public void deleteMarksTheListAndItsTasksAndGoesUp() {
        long work = db.list.create("Work");
        db.task.create(work, "a");
        ListScreen screen = open(work);
        shadowOf(screen).clickMenuItem(R.id.menu_deletelist);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, count(db.list.all()));
        assertEquals(0, count(db.task.all()));
        assertEquals(Tabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareSendsTheListNameAndTitles() {
        long work = db.list.create("Work");
        db.task.create(work, "b");
        db.task.create(work, "a");
        ListScreen screen = open(work);
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        idle();
        // The started activity is a chooser whose EXTRA_INTENT holds the send. Its text puts each
        // title on its own line, with a before b because the task created later comes first.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("List: Work", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("a\nb\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // A share that finishes after the screen is gone is dropped.
        ActivityController<ListScreen> gone = Robolectric.buildActivity(ListScreen.class, new Intent(app, ListScreen.class).putExtra("id", work)).setup();
        // This share is started and the activity is destroyed before idle runs, so nothing may be
        // started afterwards.
        shadowOf(gone.get()).clickMenuItem(R.id.menu_share);
        gone.pause().stop().destroy();
        idle();
        assertNull(shadowOf(gone.get()).getNextStartedActivity());
    }

    @Test
    public void aTapOpensTheTaskAndUpGoesToTheListsScreen() {
        long work = db.list.create("Work");
        long a = db.task.create(work, "a");
        ListScreen screen = open(work);
        ListView list = list(screen);
        // Tapping row 0 passes the adapter's id for it, and TaskScreen must receive that task id
        // in its "id" extra.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(TaskScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals(a, opened.getLongExtra("id", 0));

        // The home item goes up to Tabs.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Tabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
