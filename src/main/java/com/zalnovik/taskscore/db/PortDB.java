/*
 * Copies lists and tasks from the old database, read through TasksDbAdapter, into the current DB,
 * mapping old fields and codes to new ones. portAsync starts the work only while the
 * "settings_ported" preference is false: it commits the flag, then runs PortTask. PortTask calls
 * port and sends ACTION_PORTED through the local broadcast manager. port must copy lists before
 * tasks, because portLists fills mLists and portTask looks each task's list up there. The old
 * adapter is opened in the constructor and closed at the end of port.
 */
package com.zalnovik.taskscore.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnovik.taskscore.util.Constants;
import com.zalnovik.taskscore.util.Cron;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class PortDB {
    
    public static final String ACTION_PORTED = "com.zalnovik.tasks.ACTION_PORT";

    TasksDbAdapter mOld;
    DB mNew;
    /**
     * Maps each old list _id to the id returned when that list was created in the new DB.
     */
    HashMap<Long,Long> mLists;
    
    public static PortTask portAsync(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (!settings.getBoolean("settings_ported", false)) {
            // The flag is committed before the task runs, so a port that fails is not retried. The
            // caller gets the running task, or null when porting was already marked done.
            settings.edit().putBoolean("settings_ported", true).commit();
            PortTask p = new PortTask(context);
            p.execute();
            return p;
        } 
        return null;
    }
    
    public PortDB(Context context) {
        mOld = new TasksDbAdapter(context).open();
        mNew = DB.getDB();
        mLists = new HashMap<Long,Long>();
    }
    
    public void port() {
        portLists(mOld, mNew);
        portTasks(mOld, mNew);
        mOld.close();
    }
    
    public void portLists(TasksDbAdapter old, DB dict) {
        Cursor c = old.fetchAllLists();
        // With no list cursor, mLists stays empty, so every task later gets a null list value.
        if (c == null) return;

        int listIdIndex = c.getColumnIndex("_id");
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            mLists.put(c.getLong(listIdIndex), portList(c, dict));
        }
        c.close();
    }
    
    public long portList(Cursor c, DB dict) {
        int titleIndex = c.getColumnIndex("title");
        // The id that create returns becomes the mapped value in mLists.
        return dict.list.create(c.getString(titleIndex));
    }
    
    public void portTasks(TasksDbAdapter old, DB dict) {
        Cursor c = old.fetchAllTasks();
        if (c == null) return;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            portTask(c, dict);
        }
        c.close();
    }
    
    public long portTask(Cursor c, DB dict) {
        ContentValues values = new ContentValues();
        
        int status = c.getInt(c.getColumnIndex("status"));
        // Only status 1 counts as done. The old row holds no completion time, so the time of the
        // port is stored; any other status leaves completed unset.
        if (status == 1) {
            values.put("completed", System.currentTimeMillis());
        }

        values.put("description",
                c.getString(c.getColumnIndex("body")));
        
        GregorianCalendar deadline;
        // deadline is a Calendar in the default zone built from the due time; the Cron helpers
        // derive the schedule from it. A repeat code outside 1 to 4 leaves cron unset.
        if (c.getInt(c.getColumnIndex("deadline_on")) == 1) {
            long deadline_time = c.getLong(c.getColumnIndex("deadline_time"));
            values.put("due", deadline_time);
            deadline = new GregorianCalendar();
            deadline.setTimeInMillis(deadline_time);
            if (c.getInt(c.getColumnIndex("deadline_repeat_on")) == 1) {
                long deadline_repeat = c.getLong(c.getColumnIndex("deadline_repeat"));
                // Old repeat codes: 1 daily, 2 weekly, 3 monthly, 4 yearly
                if (deadline_repeat == 1L) {
                    values.put("cron", Cron.daily(deadline));
                } else if (deadline_repeat == 2L) {
                    values.put("cron", Cron.weekly(deadline));
                } else if (deadline_repeat == 3L) {
                    values.put("cron", Cron.monthly(deadline));
                } else if (deadline_repeat == 4L) {
                    values.put("cron", Cron.yearly(deadline));
                }
            }
        }
        // An old list_id that is missing from mLists puts a null list.
        values.put("list", mLists.get(c.getLong(c.getColumnIndex("list_id"))));
        
        // notify is added only when the deadline and the bell are both on; otherwise it is left
        // out of values.
        if (c.getInt(c.getColumnIndex("deadline_on")) == 1 &&
                c.getInt(c.getColumnIndex("deadline_bell")) == 1) {
            values.put("notify", DB.Task._TRUE);
        }
        
        int priority = c.getInt(c.getColumnIndex("priority"));
        // Old 0 maps to low and 2 to high; any other value, including 1, maps to standard.
        switch (priority) {
            case 0:
                values.put("priority", DB.Task._LOW);
                break;
            case 2:
                values.put("priority", DB.Task._HIGH);
                break;
            default:
                values.put("priority", DB.Task._STANDARD);
        }
        
        values.put("title",
                c.getString(c.getColumnIndex("title")));
        
        long dayNumber = c.getLong(c.getColumnIndex("today"));
        // A day number of 0 or less means the task was not marked for a day, so today is left out.
        if (dayNumber > 0) {
            // The old day number counts UTC days, e.g. 2 is 1970-01-03; the new app marks today
            // with local midnight, so the same calendar date is taken at local midnight.
            GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            day.setTimeInMillis(dayNumber * Constants.DAY);
            // The three-argument constructor gives midnight of that date in the default zone.
            values.put("today", new GregorianCalendar(day.get(GregorianCalendar.YEAR),
                    day.get(GregorianCalendar.MONTH), day.get(GregorianCalendar.DATE)).getTimeInMillis());
        }
        
        return dict.task.create(values);
    }
    
    public static class PortTask extends AsyncTask<Void, Void, Void> {

        Context mContext;

        public PortTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The constructor runs here too, so the old database is opened on the background
            // thread.
            new PortDB(mContext).port();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_PORTED));
            return null;
        }
        
    }
    
}
