/*
 * Copies the log rows exposed by the tasks content provider into the local database, on a
 * background thread and at most once. importAllAsync runs only when Constants.PRO is set and the
 * "settings_imported" preference is still false. It sets that flag, then starts Import, which
 * calls importAll and then sends ACTION_IMPORTED through the local broadcast manager. importAll
 * applies all rows to the local log as one batch, then passes each row's "data" value to the log
 * under the tag "db".
 */
package com.zalnovik.taskscore.content;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Constants;
import com.zalnovik.taskscore.util.DataManipulationUtils;

import org.json.JSONArray;

public class TasksImporter {
    
    public static final String ACTION_IMPORTED = "com.zalnovik.tasks.ACTION_IMPORTED";
    
    public static void importAllAsync(Context context) {
        if (Constants.PRO) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (!settings.getBoolean("settings_imported", false)) {
                // The flag is committed before the task starts, so later calls never start a
                // second import, even if this one fails.
                settings.edit().putBoolean("settings_imported", true).commit();
                new Import(context).execute();
            } 
        }
        
    }

    public static void importAll(Context context) {

        // Select all log entries
        Cursor c = context.getContentResolver().query(TasksContract.LOG.CONTENT_URI, null, null, null, null);
        // A null or empty result leaves the local database untouched; only a non-null cursor needs
        // closing.
        if (c == null || c.getCount() == 0) {
            if (c != null) c.close();
            return;
        }

        // Transform cursor data to JSON array
        JSONArray items = DataManipulationUtils.cursorToItems(c);
        // Apply the batch
        DB.getDB().log.apply(items);

        // Log all changes
        int colData = c.getColumnIndex("data");
        // The loop starts with moveToFirst, so it does not depend on where cursorToItems left the
        // cursor.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            DB.getDB().log.log("db", c.getString(colData));
        }

        c.close();
    }
    
    static class Import extends AsyncTask<Void, Void, Void> {
        
        Context mContext;
        
        public Import(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            importAll(mContext);
            // The broadcast is sent even when importAll found no rows and returned early.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_IMPORTED));
            return null;
        }
        
    }
    
    
    
}
