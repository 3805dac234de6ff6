/*
 * Supplies rows for the today widget's list on API 14 and later. onDataSetChanged loads today's
 * tasks into mCursor, and getCount, getViewAt and getItemId all read from it. Row taps carry
 * fill-in intents that merge into the provider's ACTION_CLICK template.
 */
package com.zalnovik.taskscore.appwidget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

class TodayViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	Context mContext;
	SimpleDateFormat mDate = new SimpleDateFormat("MMM dd");
	SimpleDateFormat mTime = new SimpleDateFormat("HH:mm");
	@SuppressWarnings("deprecation")
	MatrixCursor mCursor;

	public TodayViewsFactory(Context context, Intent intent) {
		this.mContext = context;
	}
	
	@Override
	public void onCreate() {
		
	}

	/**
	 * The framework calls this before first asking for rows and again after
	 * notifyAppWidgetViewDataChanged. The Util.Cursor2Mem result is kept, so the database cursor
	 * can be closed here.
	 */
	@Override
	public void onDataSetChanged() {
		DB.init(mContext);

		DB db = DB.getDB();
		final Cursor tasks = db.task.today();
		mCursor = Util.Cursor2Mem(tasks);

		tasks.close();

	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public int getCount() {
		// Relies on onDataSetChanged having set mCursor first.
		return mCursor.getCount();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		mCursor.moveToPosition(position);
		RemoteViews itemView = new RemoteViews(mContext.getPackageName(), R.layout.todaywidgetitem);

		itemView.setTextViewText(R.id.text, mCursor.getString(mCursor.getColumnIndex("title")));

		long due = mCursor.getLong(mCursor.getColumnIndex("due"));

		if (due > 0) {
			itemView.setViewVisibility(R.id.due, View.VISIBLE);
			itemView.setTextViewText(R.id.due, (DateUtils.isToday(due) ? mTime.format(new Date(due)) : mDate.format(new Date(due))));
			if (due < System.currentTimeMillis()) {
				itemView.setTextColor(R.id.due, mContext.getResources().getColor(R.color.textColorWarning));
			} else {
				itemView.setTextColor(R.id.due, mContext.getResources().getColor(R.color.textColorNormal));
			}
		} else {
			itemView.setViewVisibility(R.id.due, View.GONE);
		}

		itemView.setImageViewResource(R.id.completed, (0 < mCursor.getLong(mCursor.getColumnIndex("completed")) ? R.drawable.btn_check_on : R.drawable.btn_check_off));
		// Fill-in intents carry only extras; the action and target come from the template set in
		// onUpdateV14.
		Intent openIntent = new Intent();
		openIntent.putExtra("type", TodayRemoteViewsService.TYPE_OPEN);
		openIntent.putExtra("id", mCursor.getLong(mCursor.getColumnIndex("_id")));
		
		itemView.setOnClickFillInIntent(R.id.root, openIntent);
		
		Intent completedIntent = new Intent();
		completedIntent.putExtra("type", TodayRemoteViewsService.TYPE_COMPLETED);
		completedIntent.putExtra("id", mCursor.getLong(mCursor.getColumnIndex("_id")));
		
		itemView.setOnClickFillInIntent(R.id.completed, completedIntent);

		return itemView;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are task _id values, which hasStableIds reports as stable across reloads.
		mCursor.moveToPosition(position);
		return mCursor.getLong(mCursor.getColumnIndex("_id"));
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
