/*
 * Drives the task screen and its edit screen through Robolectric against the test database, and
 * checks both what the views show and which task columns each user action writes. Most tests
 * follow the same path: newTask makes an Inbox task, open starts TaskScreen on it, the test acts
 * on a view, dialog or menu item, and then it calls idle before reading columns through column.
 * The last test calls TaskFragment's repeat mapping directly, with no screen.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnovik.taskscore.activity.EditTaskScreen;
import com.zalnovik.taskscore.activity.TaskScreen;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.fragment.TaskFragment;
import com.zalnovik.taskscore.util.Cron;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A task's screen and the edit screen.
 */
public class TaskScreenTest extends AppTest {

    /**
     * The task id travels in the "id" extra. setup takes the activity through create, start,
     * resume and visible, and idle then runs before the screen is returned, so callers read views
     * only after that step.
     */
    static TaskScreen open(long task) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskScreen.class).putExtra("id", task);
        TaskScreen screen = Robolectric.buildActivity(TaskScreen.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * The task is made first and then updated with a second call to set the note and priority 6.
     * The tests below show how priority maps to a spinner position: 6 shows as position 0, and
     * choosing position 2 stores 4, so the priority is 6 minus the position.
     */
    long newTask(String title, String note) {
        long id = db.task.create(DB.List.INBOX, title);
        ContentValues values = new ContentValues();
        values.put("description", note);
        values.put("priority", 6);
        db.task.update(id, values);
        return id;
    }

    @Test
    public void showsTheTask() {
        TaskScreen screen = open(newTask("Call mum", "on Sunday"));
        TextView title = (TextView) screen.findViewById(R.id.title);
        assertEquals("Call mum", title.getText().toString());
        // A priority-6 task shows its title in the warning colour.
        assertEquals(app.getResources().getColor(R.color.textColorWarning), title.getCurrentTextColor());
        assertFalse(((CheckBox) screen.findViewById(R.id.completed)).isChecked());
        assertEquals(0, ((Spinner) screen.findViewById(R.id.priority)).getSelectedItemPosition());
        assertEquals("Set due date", ((Button) screen.findViewById(R.id.due)).getText().toString());
        assertEquals("on Sunday", ((TextView) screen.findViewById(R.id.description)).getText().toString());
        // With a note present, the empty placeholder is hidden.
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());

        // A note of only spaces counts as no note: the placeholder shows and the note's scroll
        // view is hidden.
        screen = open(newTask("Plain", "  "));
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.descriptionScroll).getVisibility());
    }

    @Test
    public void completedBoxAndPrioritySave() {
        long task = newTask("a", "");
        TaskScreen screen = open(task);
        CheckBox completed = (CheckBox) screen.findViewById(R.id.completed);
        completed.performClick();
        idle();
        // Checking the box stores a positive value in completed, and unchecking it stores "0".
        assertTrue(Long.parseLong(column(task, "completed")) > 0);
        completed.performClick();
        idle();
        assertEquals("0", column(task, "completed"));

        Spinner priority = (Spinner) screen.findViewById(R.id.priority);
        priority.setSelection(2);
        // The listener is called directly instead of relying on setSelection to fire it, so that
        // the save runs before idle.
        priority.getOnItemSelectedListener().onItemSelected(priority, null, 2, priority.getItemIdAtPosition(2));
        idle();
        // Position 2 is saved as priority 4, that is 6 minus 2.
        assertEquals("4", column(task, "priority"));
    }

    @Test
    public void dueDialogSetsAndClearsTheDueDate() {
        long task = newTask("a", "");
        TaskScreen screen = open(task);
        Button due = (Button) screen.findViewById(R.id.due);
        due.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        // The date button opens a DatePickerDialog on top of the due dialog. Months count from 0,
        // so 2031, 0, 15 is 15 January 2031.
        dialog.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 0, 15);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        dialog.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 45);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Jan 15, 2031", ((Button) dialog.findViewById(R.id.date)).getText().toString());
        // The labels update as soon as each picker is confirmed, before the due dialog itself is
        // confirmed.
        assertEquals("08:45", ((Button) dialog.findViewById(R.id.time)).getText().toString());

        ((Spinner) dialog.findViewById(R.id.repeat)).setSelection(3);
        ((CheckBox) dialog.findViewById(R.id.notify)).setChecked(true);
        // The positive button saves the date, the time, repeat position 3 and the notify box all
        // at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        GregorianCalendar expected = new GregorianCalendar(2031, 0, 15, 8, 45);
        // Repeat position 3 is stored as the weekly cron string for the chosen date and time.
        assertEquals(Cron.weekly(expected), column(task, "cron"));
        assertEquals("1", column(task, "notify"));
        // Both sides are divided by 60000 so that only whole minutes are compared, and seconds or
        // milliseconds on the stored value do not count.
        assertEquals(expected.getTimeInMillis() / 60000, Long.parseLong(column(task, "due")) / 60000);
        // 15 January 2031 is a Wednesday, so the label begins with the weekday. startsWith allows
        // more text after the time.
        assertTrue(due.getText().toString().startsWith("Wed, Jan 15, 2031 08:45"));
        // Compound drawables are ordered left, top, right, bottom, so this checks that the left
        // and right icons are both set once a due date exists.
        assertNotNull(due.getCompoundDrawables()[0]);
        assertNotNull(due.getCompoundDrawables()[2]);

        // Reopening the dialog and pressing the negative button clears the due date: the cron
        // becomes "", due becomes "0", and the label and left icon go back to their empty state.
        due.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", column(task, "cron"));
        assertEquals("0", column(task, "due"));
        assertEquals("Set due date", due.getText().toString());
        assertNull(due.getCompoundDrawables()[0]);
    }

    @Test
    public void editSavesTheTrimmedTitleAndNote() {
        long task = newTask("Old", "old note");
        TaskScreen screen = open(task);
        shadowOf(screen).clickMenuItem(R.id.menu_edittask);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The edit menu item starts EditTaskScreen, and the same intent is then used to build that
        // activity.
        assertEquals(EditTaskScreen.class.getName(), intent.getComponent().getClassName());

        EditTaskScreen edit = Robolectric.buildActivity(EditTaskScreen.class, intent).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.title);
        EditText note = (EditText) edit.findViewById(R.id.description);
        assertEquals("Old", title.getText().toString());
        assertEquals("old note", note.getText().toString());

        // The save control is the action bar's custom view, not a menu item.
        View save = edit.getSupportActionBar().getCustomView();
        // A title of only spaces is refused: a toast asks for a task and the screen stays open.
        title.setText("   ");
        save.performClick();
        idle();
        assertEquals(app.getString(R.string.type_task), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // Leading and trailing whitespace, including the newline, is trimmed from both fields
        // before saving, and the screen finishes.
        title.setText("  New ");
        note.setText(" new note\n");
        save.performClick();
        idle();
        assertEquals("New", column(task, "title"));
        assertEquals("new note", column(task, "description"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void moveChangesTheTasksList() {
        long work = db.list.create("Work");
        long task = newTask("a", "");
        TaskScreen screen = open(task);
        shadowOf(screen).clickMenuItem(R.id.menu_move);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The move dialog lists the two lists, Inbox and Work, and the task's current list (Inbox)
        // is pre-checked.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Inbox", dialog.getListView().getAdapter().getItem(0).toString());
        assertTrue(dialog.getListView().isItemChecked(0));
        assertFalse(dialog.getListView().isItemChecked(1));

        // Tapping Work moves the task right away: its list column holds Work's id, Work holds only
        // this task, and Inbox is left empty.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(String.valueOf(work), column(task, "list"));
        assertEquals(Arrays.asList(task), db.list.tasks(work));
        assertEquals(0, db.list.tasks(DB.List.INBOX).size());
    }

    @Test
    public void deleteMarksTheTaskAndCloses() {
        long task = newTask("a", "");
        db.task.create(DB.List.INBOX, "b");
        TaskScreen screen = open(task);
        shadowOf(screen).clickMenuItem(R.id.menu_deletetask);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting keeps the row but sets state to "deleted", which takes the task out of its
        // list's tasks. The screen then finishes.
        assertEquals("deleted", column(task, "state"));
        assertFalse(db.list.tasks(DB.List.INBOX).contains(task));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareSendsTitleAndNote() {
        // A tap before the task has loaded does nothing.
        List<Runnable> later = new ArrayList<Runnable>();
        // AsyncTask work is collected here instead of run, so the screen starts without its task
        // loaded. A share tap at that point starts nothing.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        Intent intent = new Intent(app, TaskScreen.class).putExtra("id", newTask("Call mum", "on Sunday"));
        TaskScreen screen = Robolectric.buildActivity(TaskScreen.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Work is switched back to run inline, and the collected loads are run by hand so the task
        // is now loaded.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable run : later) run.run();
        idle();

        shadowOf(screen).clickMenuItem(R.id.menu_share);
        // The started intent carries the actual send intent under EXTRA_INTENT, as a chooser does,
        // and the test reads the subject and text from that inner intent.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Call mum", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("on Sunday", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatPositionsAndCronStringsMatch() {
        // The fragment is used only for its mapping methods and is never attached to an activity.
        TaskFragment fragment = new TaskFragment();
        GregorianCalendar due = new GregorianCalendar(2030, 5, 12, 7, 5);
        // Each of positions 0 to 5 turns into a cron string for the due time and back into the
        // same position.
        for (int position = 0; position < 6; position++) {
            assertEquals(position, fragment.cron2position(fragment.position2cron(position, due)));
        }
        // A position past the known range gives an empty cron, and an empty cron maps back to
        // position 0.
        assertEquals("", fragment.position2cron(9, due));
        assertEquals(0, fragment.cron2position(""));
        assertEquals(0, fragment.cron2position("0 5 7 * * ?"));
    }
}
