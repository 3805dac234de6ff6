/*
 * Turns a touch on a row's handle into a drag and a drop. startDrag runs on ACTION_DOWN from
 * either onInterceptTouchEvent or onTouchEvent; it records the row view, its position and the
 * start Y in fields, and sets mDragging. While mDragging holds, onTouchEvent slides that row with
 * the finger. UP or CANCEL calls drop, which resets the row and finds the end position. If the end
 * differs from the start, drop reorders through the adapter's onDrop and then tells the listener.
 * The adapter must be given through setDragNDropAdapter, because with mAdapter null startDrag
 * refuses every touch.
 */
package com.zalnovik.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their handle view (DragNDropCursorAdapter.getHandler()) and
 * dropped on another row's place. The listener hears the start and the end position.
 */
public class DragNDropListView extends ListView {

	public interface OnItemDragNDropListener {
		void onItemDrag(DragNDropListView parent, View view, int position, long id);

		void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
	}

	DragNDropCursorAdapter mAdapter;
	OnItemDragNDropListener mListener;
	boolean mDragging = false;
	int mStartPosition;
	float mStartY;
	View mDragView;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragNDropAdapter(DragNDropCursorAdapter adapter) {
		mAdapter = adapter;
		setAdapter(adapter);
	}

	public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true on a handle touch takes the gesture from the child rows, so the MOVE and
		// UP events that follow arrive at onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev)) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Events take the normal ListView path unless a drag is running or this DOWN starts one.
		if (!mDragging && !(ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev))) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The offset is the finger's travel since the DOWN; for example, a start at 100 and a
			// finger now at 160 draw the row 60 px lower.
			mDragView.setTranslationY(ev.getY() - mStartY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			drop(ev);
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when the touch lands on a row's handle.
	 */
	private boolean startDrag(MotionEvent ev) {
		// A second DOWN during a drag keeps the drag already running.
		if (mDragging) return true;
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (mAdapter == null || position == INVALID_POSITION) return false;

		// getChildAt counts only the shown children, so the adapter position is made relative to
		// the first visible one.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(mAdapter.getHandler());
		if (handle == null) return false;

		Rect bounds = new Rect();
		handle.getDrawingRect(bounds);
		// The drawing rect is in the handle's own coordinates; the offset moves it into the list's
		// coordinates, which the event's X and Y also use.
		offsetDescendantRectToMyCoords(handle, bounds);
		if (!bounds.contains((int) ev.getX(), (int) ev.getY())) return false;

		mDragging = true;
		mStartPosition = position;
		mStartY = ev.getY();
		mDragView = row;
		if (mListener != null) mListener.onItemDrag(this, row, position, getItemIdAtPosition(position));
		return true;
	}

	private void drop(MotionEvent ev) {
		mDragging = false;
		mDragView.setTranslationY(0);

		int end = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (end == INVALID_POSITION) {
			// When the finger ends outside any row, a point above the first child maps to the
			// first visible position and any other point maps to the last.
			end = ev.getY() < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		// The id is read before onDrop reorders the adapter, so it still belongs to the dragged
		// row.
		long id = getItemIdAtPosition(mStartPosition);

		// A drop on the row's own place changes nothing, and the listener hears no onItemDrop.
		if (end != mStartPosition) {
			mAdapter.onDrop(mStartPosition, end);
			if (mListener != null) mListener.onItemDrop(this, mDragView, mStartPosition, end, id);
		}
	}
}
