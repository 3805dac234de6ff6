package com.zalnovik.taskscore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Constants;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test gets a fresh database; AsyncTasks run their background part at once and their result
 * when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected DB db;

    @Before
    public void openDatabase() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The framework reads Robolectric's clock; it is set to the wall clock that the app reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        DB.init(app);
        db = DB.getDB();
    }

    @After
    public void closeDatabase() {
        Constants.PRO = false;
        if (DB.getDB() != null) DB.getDB().close();
    }

    protected static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Midnight plus the given hour, days from today. */
    protected static long at(int days, int hour) {
        GregorianCalendar day = new GregorianCalendar();
        day.add(GregorianCalendar.DATE, days);
        day.set(GregorianCalendar.HOUR_OF_DAY, hour);
        day.set(GregorianCalendar.MINUTE, 0);
        day.set(GregorianCalendar.SECOND, 0);
        day.set(GregorianCalendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** One column of a task, as text. */
    protected String column(long task, String column) {
        Cursor c = db.task.get(task);
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        return value;
    }

    /** The last intent that started the service of the given class, once the broadcasts are delivered. */
    protected Intent started(Class<?> service) {
        idle();
        Intent intent, last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) last = intent;
        }
        return last;
    }

    /** The text of the given view in each row of the list; a row that is a text view alone gives its own. */
    protected static List<String> texts(ListView list, int view) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(view))).getText().toString());
        }
        return texts;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
