/*
 * Covers three paths: the Today home-screen widget, moving the old TasksDbAdapter database into
 * the current one, and importing log entries into lists and tasks when the paid flag is set. The
 * widget tests make Today tasks with today, create a widget through Robolectric's AppWidgetManager
 * shadow, and read the rendered views from both the provider and the RemoteViewsService factory.
 * The port tests write rows with the old adapter, then either start Tabs or call PortDB.port, and
 * read the new rows through task and column. Starting Tabs again, or resuming it, checks that the
 * port and the import happen only once.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixvalor.tasks.Tabs;
import com.zalnovik.taskscore.activity.TaskScreen;
import com.zalnovik.taskscore.appwidget.TodayAppWidgetProvider;
import com.zalnovik.taskscore.appwidget.TodayRemoteViewsService;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.db.TasksDbAdapter;
import com.zalnovik.taskscore.util.Constants;
import com.zalnovik.taskscore.util.Cron;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The Today widget, moving the old database over, and importing the free app's log.
 */
public class WidgetPortImportTest extends AppTest {

    AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app);
    }

    /**
     * The task is created in Inbox and toggled into Today. due is set only when it is nonzero, so
     * passing 0 leaves due as create made it.
     */
    long today(String title, long due) {
        long id = db.task.create(DB.List.INBOX, title);
        db.task.toggleToday(id);
        if (due != 0) {
            ContentValues values = new ContentValues();
            values.put("due", due);
            db.task.update(id, values);
        }
        return id;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTodaysTasksAndTheirClicksWork() {
        // This task was due 3600000 ms (one hour) ago, so it is overdue.
        long late = today("late", System.currentTimeMillis() - 3600000L);
        long done = today("done", 0);
        db.task.done(done);
        int widget = shadowOf(manager()).createWidget(TodayAppWidgetProvider.class, R.layout.todaywidget);
        View view = shadowOf(manager()).getViewFor(widget);
        // Of the two Today tasks only "late" is still open, so the counter shows 1.
        assertEquals("1", text(view, R.id.left));
        assertEquals(View.VISIBLE, view.findViewById(R.id.left).getVisibility());

        Intent service = new Intent(app, TodayRemoteViewsService.class);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(TodayRemoteViewsService.class, service).create().get().onGetViewFactory(service);
        // onDataSetChanged is called before getCount, so the factory loads its rows first.
        // Completed tasks are counted too, which gives 2.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 2; i++) titles.add(text(apply(factory.getViewAt(i)), R.id.text));
        // The row order is not assumed. The late task's row is found by its title, and 1 - row is
        // then the other of the two rows.
        int row = titles.indexOf("late");
        View lateRow = apply(factory.getViewAt(row));
        assertEquals(app.getResources().getColor(R.color.textColorWarning), ((TextView) lateRow.findViewById(R.id.due)).getCurrentTextColor());
        assertEquals(R.drawable.btn_check_off, shadowOf(((ImageView) lateRow.findViewById(R.id.completed)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_check_on, shadowOf(((ImageView) apply(factory.getViewAt(1 - row)).findViewById(R.id.completed)).getDrawable()).getCreatedFromResId());

        // Both clicks share this action, and the "type" extra chooses between opening the task and
        // completing it.
        Intent click = new Intent(app, TodayAppWidgetProvider.class).setAction("com.tasks.widget.ACTION_CLICK");
        new TodayAppWidgetProvider().onReceive(app, new Intent(click).putExtra("type", TodayRemoteViewsService.TYPE_OPEN).putExtra("id", late));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals(late, opened.getLongExtra("id", 0));

        new TodayAppWidgetProvider().onReceive(app, new Intent(click).putExtra("type", TodayRemoteViewsService.TYPE_COMPLETED).putExtra("id", late));
        // With no open tasks left, the counter is made INVISIBLE rather than showing 0.
        assertEquals(View.INVISIBLE, shadowOf(manager()).getViewFor(widget).findViewById(R.id.left).getVisibility());
        assertEquals(0, db.task.todayLeft());

        today("new", 0);
        idle();
        // No update is requested here: adding a Today task and idling is enough for the widget's
        // counter to show 1 again.
        assertEquals("1", text(shadowOf(manager()).getViewFor(widget), R.id.left));
    }

    View apply(RemoteViews views) {
        // The RemoteViews are inflated against a fresh FrameLayout parent so their views can be
        // read like normal views.
        return views.apply(app, new FrameLayout(app));
    }

    @Test
    public void oldWidgetLayoutPagesFourRows() {
        // Six Today tasks fill the old layout's first page of four rows and leave two for the next
        // page.
        for (int i = 0; i < 6; i++) today("t" + i, 0);
        int widget = shadowOf(manager()).createWidget(TodayAppWidgetProvider.class, R.layout.todaywidget);
        TodayAppWidgetProvider provider = new TodayAppWidgetProvider();
        provider.onUpdateOld(app, manager(), new int[] { widget });
        ViewGroup root = (ViewGroup) shadowOf(manager()).getViewFor(widget).findViewById(R.id.root);
        assertEquals(4, root.getChildCount());
        assertTrue(shadowOf(manager()).getViewFor(widget).findViewById(R.id.down).hasOnClickListeners());

        // The down action stores page 1 in the default shared preferences. The next onUpdateOld
        // draws that page: 6 - 4 = 2 rows.
        provider.onReceive(app, new Intent("com.tasks.widget.ACTION_CLICK_DOWN"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("page", 0));
        provider.onUpdateOld(app, manager(), new int[] { widget });
        root = (ViewGroup) shadowOf(manager()).getViewFor(widget).findViewById(R.id.root);
        assertEquals(2, root.getChildCount());

        // A row on the old layout opens TaskScreen.
        root.getChildAt(0).performClick();
        idle();
        assertEquals(TaskScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    long task(String title) {
        // Scans every task for the first one whose title matches, and closes the cursor on both
        // the found and the not-found path. A missing title throws AssertionError, which fails the
        // test.
        Cursor c = db.task.all();
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            if (title.equals(c.getString(c.getColumnIndex("title")))) {
                long id = c.getLong(c.getColumnIndex("_id"));
                c.close();
                return id;
            }
        }
        c.close();
        throw new AssertionError(title);
    }

    @Test
    public void theOldDatabaseIsMovedOverOnce() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is ahead of UTC, so its local date differs from the UTC date for part of each day.
        // The default zone is restored in finally so that other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            movedOverOnce();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    void movedOverOnce() {
        // The deadline is two days ahead, 2 × 86400000 ms.
        long deadline = System.currentTimeMillis() + 2 * 86400000L;
        TasksDbAdapter old = new TasksDbAdapter(app).open();
        long home = old.createList("Home");
        long id = old.createTask("water", "the plants", 2, home, 1, deadline, 1, 1, 2);
        old.updateTaskStatus(id, 1);
        old.close();
        // The old app marks today with the UTC day number of the date; here today's local date.
        GregorianCalendar local = new GregorianCalendar(), utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear zeroes the hour, minutes and milliseconds, so utc is UTC midnight of the local
        // date. Dividing by 86400000 then gives that date's day number.
        utc.clear();
        utc.set(local.get(GregorianCalendar.YEAR), local.get(GregorianCalendar.MONTH), local.get(GregorianCalendar.DATE));
        // The old "data" file is opened directly so that the today column can be written with a
        // raw update.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("data").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("update tasks set today = ? where _id = ?", new Object[] { utc.getTimeInMillis() / 86400000L, id });
        file.close();

        // The first start of Tabs moves the old data over: the Home list appears among the lists.
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        idle();
        assertEquals(Arrays.asList("Inbox", "Today", "Scheduled", "Home", "Completed", "New list"),
                texts((android.widget.ListView) tabs.findViewById(android.R.id.list), R.id.text));
        long water = task("water");
        assertEquals("the plants", column(water, "description"));
        assertEquals(String.valueOf(deadline), column(water, "due"));
        assertTrue(Long.parseLong(column(water, "completed")) > 0);
        assertEquals("1", column(water, "notify"));
        // portMapsEachOldColumn shows the old third argument 1 arriving as priority 5 and 0 as 4.
        // Here 2 arrives as 6.
        assertEquals("6", column(water, "priority"));
        // The UTC day number written above is read as today's local date, so "water" is in Today.
        assertEquals(Arrays.asList("water"), DBListTest.titles(db.task.today()));

        // A second start leaves one list and one task, so nothing is copied twice.
        Robolectric.buildActivity(Tabs.class).setup();
        idle();
        assertEquals(1, count(db.list.all()));
        assertEquals(1, count(db.task.all()));
    }

    @Test
    public void portMapsEachOldColumn() {
        // Months count from 0, so 4 is May.
        long deadline = new GregorianCalendar(2031, 4, 6, 9, 30).getTimeInMillis();
        GregorianCalendar when = new GregorianCalendar();
        when.setTimeInMillis(deadline);
        TasksDbAdapter old = new TasksDbAdapter(app).open();
        long list = old.createList("L");
        // The expected crons by code: none, then daily, weekly, monthly and yearly, all at the
        // deadline's time.
        String[] crons = { "", Cron.daily(when), Cron.weekly(when), Cron.monthly(when), Cron.yearly(when) };
        // Five tasks differ only in title, in the last argument (the code), and in the value
        // before it, which is 1 for codes above 0.
        for (int code = 0; code < 5; code++) old.createTask("repeat" + code, "", 1, list, 1, deadline, 0, code > 0 ? 1 : 0, code);
        // Unlike the repeat tasks, this passes 0 in fifth place. The checks below expect due,
        // notify and cron all cleared, even though a deadline and 1s are passed after it.
        old.createTask("bell without deadline", "", 0, list, 0, deadline, 1, 1, 1);
        old.createTask("low", "", 0, list, 0, 0, 0, 0, 0);
        old.close();

        // The port is called directly here, without starting Tabs.
        new com.zalnovik.taskscore.db.PortDB(app).port();

        for (int code = 0; code < 5; code++) {
            long repeat = task("repeat" + code);
            assertEquals(crons[code], column(repeat, "cron"));
            // Each repeat task was created with 1 in third place and arrives as priority 5.
            assertEquals("5", column(repeat, "priority"));
            assertEquals("0", column(repeat, "notify"));
        }
        long bell = task("bell without deadline");
        assertEquals("0", column(bell, "notify"));
        assertEquals("0", column(bell, "due"));
        assertEquals("", column(bell, "cron"));
        assertEquals("4", column(bell, "priority"));
    }

    @Test
    public void thePaidBuildImportsTheFreeAppsLogOnce() throws Exception {
        long now = System.currentTimeMillis();
        // Two log entries: a list with id 777, and a task in that list.
        db.log.log("db", new JSONObject().put("item", "list").put("data", new JSONObject()
                .put("_id", "777").put("name", "Imported").put("created", now).put("last", now)).toString());
        db.log.log("db", new JSONObject().put("item", "task").put("data", new JSONObject()
                .put("_id", "778").put("list", "777").put("title", "from free").put("created", now).put("last", now)).toString());

        // The activity is created before the paid flag is set, and the flag is set before start
        // and resume, so the import runs within those later steps.
        ActivityController<Tabs> controller = Robolectric.buildActivity(Tabs.class).create();
        Constants.PRO = true;
        controller.start().resume().visible();
        idle();

        assertEquals("Imported", db.list.name(777));
        assertEquals(Arrays.asList("from free"), DBListTest.titles(db.task.list(777)));
        // Two entries were written above, and after the import the "db" log holds 4.
        assertEquals(4, count(db.log.get(0, "db")));
        assertTrue(texts((android.widget.ListView) controller.get().findViewById(android.R.id.list), R.id.text).contains("Imported"));

        // Pausing and resuming again leaves the count at 4, so the import does not repeat.
        controller.pause().resume();
        idle();
        assertEquals(4, count(db.log.get(0, "db")));
    }
}
