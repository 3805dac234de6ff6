package com.zalnovik.dragndroplist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A SimpleCursorAdapter whose rows can be moved by DragNDropListView. A drop reorders the shown
 * rows at once; the next cursor swapped in shows its own order again.
 */
public class DragNDropCursorAdapter extends SimpleCursorAdapter {

	int mHandler;
	/**
	 * mPosition[shown row] is the cursor row shown there.
	 */
	int[] mPosition;

	public DragNDropCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int handler) {
		super(context, layout, cursor, from, to, 0);
		mHandler = handler;
		setup();
	}

	private void setup() {
		mPosition = new int[getCount()];
		for (int i = 0; i < mPosition.length; i++) mPosition[i] = i;
	}

	/**
	 * The id of the view that starts a drag.
	 */
	public int getHandler() {
		return mHandler;
	}

	/**
	 * Moves the row shown at from to the place to, shifting the rows between.
	 */
	public void onDrop(int from, int to) {
		int moved = mPosition[from];
		if (from < to) {
			System.arraycopy(mPosition, from + 1, mPosition, from, to - from);
		} else {
			System.arraycopy(mPosition, to, mPosition, to + 1, from - to);
		}
		mPosition[to] = moved;
		notifyDataSetChanged();
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		Cursor old = super.swapCursor(cursor);
		setup();
		return old;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mPosition[position], convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(mPosition[position]);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(mPosition[position]);
	}
}
