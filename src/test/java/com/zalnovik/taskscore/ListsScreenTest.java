/*
 * Drives the Tabs launcher through Robolectric. start builds it and idles the looper, and tag
 * reads a row's count label. typeInDialog fills one field of the newest dialog and presses its
 * positive button, idling before so the dialog exists and after so its work is done. The rows run
 * Inbox, Today, Scheduled, the user lists, Completed and New list, as the new-list test checks.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvalor.tasks.Tabs;
import com.zalnovik.taskscore.activity.CompletedScreen;
import com.zalnovik.taskscore.activity.ListScreen;
import com.zalnovik.taskscore.activity.LoginScreen;
import com.zalnovik.taskscore.activity.ScheduledScreen;
import com.zalnovik.taskscore.activity.SettingsScreen;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.SendFeedback;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher screen: overview, new list, new task, opening lists and its menu.
 */
public class ListsScreenTest extends AppTest {

    Tabs start() {
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        idle();
        return tabs;
    }

    static ListView list(Tabs tabs) {
        return (ListView) tabs.findViewById(android.R.id.list);
    }

    static String tag(ListView list, int position) {
        TextView tag = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tag);
        // A label that is not VISIBLE reads as "", so a row showing no count compares equal to an
        // empty string.
        return tag.getVisibility() == View.VISIBLE ? tag.getText().toString() : "";
    }

    static AlertDialog typeInDialog(int field, String text) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void overviewCountsOpenTasksAndReloadsOnChanges() {
        long work = db.list.create("Work");
        db.task.create(work, "report");
        db.task.create(work, "mail");
        db.task.create(DB.List.INBOX, "milk");
        long due = db.task.create(DB.List.INBOX, "dentist");
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(GregorianCalendar.DAY_OF_YEAR, 1);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("due", tomorrow.getTimeInMillis());
        db.task.update(due, values);

        Tabs tabs = start();
        ListView list = list(tabs);
        // Inbox counts milk and dentist, and Today shows nothing because dentist is due tomorrow.
        // Scheduled counts dentist for its due time, and Work counts report and mail.
        assertEquals("2", tag(list, 0));
        assertEquals("", tag(list, 1));
        assertEquals("1", tag(list, 2));
        assertEquals("2", tag(list, 3));

        // A new Work task marked for today raises Today to 1 and Work to 3; idle lets the open
        // screen reload without being restarted.
        db.task.toggleToday(db.task.create(work, "call"));
        idle();
        assertEquals("1", tag(list, 1));
        assertEquals("3", tag(list, 3));
    }

    @Test
    public void newListRowCreatesAListAndRefusesAnEmptyName() {
        Tabs tabs = start();
        ListView list = list(tabs);
        // The last row is New list; its dialog refuses an empty name with the type_list_name toast
        // and creates no list.
        list.performItemClick(null, list.getCount() - 1, 0);
        typeInDialog(R.id.name, "");
        assertEquals(app.getString(R.string.type_list_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(db.list.all()));

        shadowOf(tabs).clickMenuItem(R.id.menu_newlist);
        typeInDialog(R.id.name, "Garden");
        // Garden is placed after Scheduled and before Completed.
        assertEquals(Arrays.asList("Inbox", "Today", "Scheduled", "Garden", "Completed", "New list"), texts(list, R.id.text));
    }

    @Test
    public void newTaskGoesToTheChosenList() {
        long work = db.list.create("Work");
        Tabs tabs = start();
        shadowOf(tabs).clickMenuItem(R.id.menu_newtask);
        // The empty title creates nothing, as the Inbox count of 1 after milk shows.
        typeInDialog(R.id.task, "");
        shadowOf(tabs).clickMenuItem(R.id.menu_newtask);
        typeInDialog(R.id.task, "milk");
        assertEquals(1, count(db.task.list(DB.List.INBOX)));

        Intent intent = new Intent(app, ListScreen.class).putExtra("id", work);
        ListScreen screen = Robolectric.buildActivity(ListScreen.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_newtask);
        typeInDialog(R.id.task, "report");
        assertEquals(1, count(db.task.list(work)));

        intent = new Intent(app, ListScreen.class).putExtra("id", DB.List.TODAY);
        screen = Robolectric.buildActivity(ListScreen.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_newtask);
        // A task added from the Today screen is marked for today but stored in Inbox, which raises
        // the Inbox count to 2.
        typeInDialog(R.id.task, "call");
        Cursor today = db.task.today();
        assertTrue(today.moveToFirst());
        assertEquals("call", today.getString(today.getColumnIndex("title")));
        assertEquals(2, count(db.task.list(DB.List.INBOX)));

        ScheduledScreen scheduled = Robolectric.buildActivity(ScheduledScreen.class).setup().get();
        shadowOf(scheduled).clickMenuItem(R.id.menu_newtask);
        // The Scheduled screen also adds its new task to Inbox.
        typeInDialog(R.id.task, "plan");
        assertEquals(3, count(db.task.list(DB.List.INBOX)));
    }

    @Test
    public void rowsOpenTheirScreens() {
        long work = db.list.create("Work");
        Tabs tabs = start();
        ListView list = list(tabs);
        // ids is indexed by row position; the -1 at the Scheduled position is never read, because
        // position 2 is skipped.
        long[] ids = { DB.List.INBOX, DB.List.TODAY, -1, work };
        for (int position : new int[] { 0, 1, 3 }) {
            list.performItemClick(null, position, list.getAdapter().getItemId(position));
            Intent opened = shadowOf(tabs).getNextStartedActivity();
            assertEquals(ListScreen.class.getName(), opened.getComponent().getClassName());
            assertEquals(ids[position], opened.getLongExtra("id", 0));
        }
        // The Scheduled and Completed rows open their own screens and not ListScreen.
        list.performItemClick(null, 2, 0);
        assertEquals(ScheduledScreen.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 4, 0);
        assertEquals(CompletedScreen.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensLoginSettingsFeedbackAndThePage() {
        Tabs tabs = start();
        // In a fresh test database, the refresh item starts LoginScreen.
        shadowOf(tabs).clickMenuItem(R.id.menu_refresh);
        assertEquals(LoginScreen.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        shadowOf(tabs).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsScreen.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        shadowOf(tabs).clickMenuItem(R.id.menu_support);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        // The feedback chooser wraps the SendFeedback mail, and its first recipient is
        // SUPPORT_EMAIL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(SendFeedback.SUPPORT_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(tabs).clickMenuItem(R.id.menu_facebook);
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page item starts an ACTION_VIEW on an https address.
        assertEquals("https", page.getData().getScheme());
    }
}
