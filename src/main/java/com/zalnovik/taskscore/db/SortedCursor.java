/*
 * Presents the wrapped cursor's rows in the order of a given list of _id values and drops ids the
 * cursor lacks. init maps each _id to its row position once, then walks the id list to build
 * mOrder. Every move method goes through moveToPosition, which turns a view position into a
 * wrapped position through mOrder. An id that appears twice in the list shows its row twice.
 */
package com.zalnovik.taskscore.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.List;

public class SortedCursor extends CursorWrapper {
    
    private Cursor mCursor;
    
    /**
     * mOrder is allocated only when the cursor has rows. When it has none, mSize stays 0, so
     * moveToPosition never reads the array.
     */
    private int[] mOrder;
    private int mSize, mPosition = -1;
    
    public SortedCursor(Cursor cursor, List<Long> ids) {
        super(cursor);
        mCursor = cursor;
        init(ids);
    }
    
    private void init(List<Long> ids) {
        HashMap<Long,Integer> positionsHash = new HashMap<Long, Integer>();

        if (mCursor.moveToFirst()) {
            int index = 0;
            do {
                // If two rows share an _id, the later row's position replaces the earlier one.
                positionsHash.put(mCursor.getLong(mCursor.getColumnIndex("_id")), index++);
            } while (mCursor.moveToNext());
            // This rewinds the wrapped cursor to its own first row, which need not be the first
            // row of the sorted view.
            mCursor.moveToFirst();
            mSize = 0;
            mOrder = new int[ids.size()];
            for (Long task_id : ids) {
                if (positionsHash.containsKey(task_id)) {
                    // Ids the cursor lacks are skipped, so mSize can be smaller than ids.size().
                    mOrder[mSize++] = positionsHash.get(task_id);
                }
            }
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
        return mCursor.moveToPosition(mOrder[mPosition]);
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean isBeforeFirst() {
        return mSize == 0 || mPosition < 0;
    }

    @Override
    public boolean isAfterLast() {
        // An empty view reports both before-first and after-last as true.
        return mSize == 0 || mPosition >= mSize;
    }

    @Override
    public int getCount() {
        return mSize;
    }

}
