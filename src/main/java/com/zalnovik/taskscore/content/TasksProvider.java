/*
 * Answers every query with the cursor from DB.getDB().log.get(0), whatever URI, projection,
 * selection or sort order is passed. getType, insert, delete and update change nothing and return
 * null or 0.
 */
package com.zalnovik.taskscore.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalnovik.taskscore.db.DB;

/**
 * Serves the activity log (TasksContract.LOG.CONTENT_URI) read-only, so that another build of the
 * app can import it through TasksImporter.
 */
public class TasksProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // onCreate sets nothing up, so the database is initialized here before its log is read.
        DB.init(getContext());
        return DB.getDB().log.get(0);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
