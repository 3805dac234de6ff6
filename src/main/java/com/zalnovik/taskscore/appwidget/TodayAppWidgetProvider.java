/*
 * Drives the home-screen widget that lists today's tasks, handling its broadcasts and redrawing
 * it. onReceive opens or completes a tapped task, moves the page for up and down, and redraws
 * every instance of this widget after paging, task changes or a finished sync. On API 14 and
 * later, onUpdateV14 binds the list to TodayRemoteViewsService, and item taps arrive through one
 * ACTION_CLICK broadcast template. Older devices get up to four rows built by onUpdateOld through
 * getView, each with its own PendingIntents. The page number lives in default shared preferences
 * under "page"; onReceive loads it into mPage and sets mAction before onUpdate reads either.
 */
package com.zalnovik.taskscore.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.activity.TaskScreen;
import com.zalnovik.taskscore.db.DB;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TodayAppWidgetProvider extends AppWidgetProvider {

	SimpleDateFormat mDate = new SimpleDateFormat("MMM dd");
	SimpleDateFormat mTime = new SimpleDateFormat("HH:mm");
	String mAction;
	int mPage;

	private static final String ACTION_CLICK = "com.tasks.widget.ACTION_CLICK";
	private static final String ACTION_CLICK_COMPLETED = "com.tasks.widget.ACTION_CLICK_COMPLETED";
	private static final String ACTION_CLICK_OPEN = "com.tasks.widget.ACTION_CLICK_OPEN";
	private static final String ACTION_CLICK_UP = "com.tasks.widget.ACTION_CLICK_UP";
	private static final String ACTION_CLICK_DOWN = "com.tasks.widget.ACTION_CLICK_DOWN";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Database access is initialised with this context before any branch reaches DB.getDB.
		DB.init(context);
		mAction = intent.getAction();
		
		// Reloaded on each broadcast because the provider instance keeps no state between
		// broadcasts; it defaults to page 0.
		mPage = PreferenceManager.getDefaultSharedPreferences(context).getInt("page", 0);
		
		// These actions mean a task was tapped, and the "type" extra picks open or complete; on
		// API 14+ the row's fill-in extras arrive merged into the ACTION_CLICK template.
		if (ACTION_CLICK.equals(mAction) || ACTION_CLICK_COMPLETED.equals(mAction) || ACTION_CLICK_OPEN.equals(mAction)) {
			
			long taskId = intent.getLongExtra("id", -1);

			// A missing or unknown type reads as -1 and matches no case, so nothing happens.
			switch (intent.getIntExtra("type", -1)) {
			
				case TodayRemoteViewsService.TYPE_OPEN:
					Intent editIntent = new Intent(context, TaskScreen.class);
					editIntent.putExtra("id", taskId);
					// NEW_TASK is needed because a broadcast receiver's context is not an
					// Activity.
					editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(editIntent);
					break;
					
				case TodayRemoteViewsService.TYPE_COMPLETED:
					DB db = DB.getDB();

					// After the task is marked done, every instance of this widget is redrawn so
					// the row shows its new state.
					db.task.done(taskId);
					
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					ComponentName myWidget = new ComponentName(context, TodayAppWidgetProvider.class);
					int[] appWidgetIds = manager.getAppWidgetIds(myWidget);
					onUpdate(context, manager, appWidgetIds);
					break;
			}

		} else {
			// Only onUpdateOld reads mPage for paging, and it pulls out-of-range values back;
			// other actions save the page unchanged.
			if (ACTION_CLICK_UP.equals(mAction)) {
				mPage--;
			} else if (ACTION_CLICK_DOWN.equals(mAction)) {
				mPage++;
			}

			// commit writes synchronously, so the saved page is in place before the redraw below.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("page", mPage).commit();

			if ("com.zalnovik.tasks.ACTION_TASK_CREATED".equals(mAction)
				|| "com.zalnovik.tasks.ACTION_TASK_UPDATED".equals(mAction)
				|| "com.zalnovik.tasks.sync.ACTION_SYNC_FINISHED".equals(mAction)
				|| ACTION_CLICK_UP.equals(mAction)
				|| ACTION_CLICK_DOWN.equals(mAction)
				) {

				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				ComponentName myWidget = new ComponentName(context, TodayAppWidgetProvider.class);
				int[] appWidgetIds = manager.getAppWidgetIds(myWidget);
				onUpdate(context, manager, appWidgetIds);
			} else {
				// Any other action, such as the standard widget update broadcasts, is left to
				// AppWidgetProvider to dispatch.
				super.onReceive(context, intent);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		FlurryAgent.logEvent("TodayWidgetUpdated");

		// The list backed by a remote adapter is used from API 14; earlier versions get rows built
		// by hand.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			onUpdateV14(context, appWidgetManager, appWidgetIds, mAction);
		} else {
			onUpdateOld(context, appWidgetManager, appWidgetIds);
		}
	}

	public void onUpdateOld(Context context, AppWidgetManager appWidgetManager,	int[] appWidgetIds) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.todaywidget);

		DB db = DB.getDB();

		final int left = db.task.todayLeft();
		final Cursor tasks = db.task.today();
		final int count = tasks.getCount();
		// tasks shown per page
		final int limit = 4;
		
		// Pulls a page past the end back to the last page. With limit 4 and count 10, page 3
		// becomes 9 / 4 = 2, which shows rows 8 and 9. With count 0, (0 - 1) / 4 truncates to 0.
		// The page shown is saved, so the next up or down starts from it.
		if (0 < mPage && (mPage * limit) >= count ) {
			mPage = (count - 1) / limit;
		} else if (0 > mPage) {
			mPage = 0;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("page", mPage).commit();
		
		views.removeAllViews(R.id.root);

		int i = 0;
		// moveToPosition fails when the page starts past the last row, so an empty result adds no
		// rows; the loop stops after limit rows or at the cursor's end.
		if (null != tasks && tasks.moveToPosition(mPage * limit) ) {
			do {
				views.addView(R.id.root, getView(context, tasks));
				i++;
			} while (tasks.moveToNext() && i < limit);
		}

		tasks.close();
		
		// The badge is hidden when no tasks are left, though its text is still set.
		views.setViewVisibility(R.id.left, ( 0 < left ? View.VISIBLE : View.INVISIBLE ));
		views.setTextViewText(R.id.left, "" + left);
		
		if (mPage > 0) {
		  Intent intentUp = new Intent(context, TodayAppWidgetProvider.class);
			intentUp.setAction(ACTION_CLICK_UP);
			// Up and down share request code 0 but differ in action, so they stay separate
			// PendingIntents.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentUp, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.up, pendingIntent);
		}
		
		// Down is wired only if rows remain past this page: page 1 with count 10 gives 8 < 10, so
		// it is wired; page 2 gives 12, so it is not.
		if (( mPage + 1 ) * limit < count) {
		  Intent intentDown = new Intent(context, TodayAppWidgetProvider.class);
			intentDown.setAction(ACTION_CLICK_DOWN);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentDown, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.down, pendingIntent);
		}

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final static void onUpdateV14(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String action) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.todaywidget);

		Intent svcIntent = new Intent(context, TodayRemoteViewsService.class);

		views.setRemoteAdapter(android.R.id.list, svcIntent);

		views.setEmptyView(android.R.id.list, android.R.id.empty);

		Intent clickIntentTemplate = new Intent(context, TodayAppWidgetProvider.class);
		clickIntentTemplate.setAction(ACTION_CLICK);

		PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setPendingIntentTemplate(android.R.id.list, clickPendingIntentTemplate);
		
		DB db = DB.getDB();
		final int left = db.task.todayLeft();

		views.setViewVisibility(R.id.left, ( 0 < left ? View.VISIBLE : View.INVISIBLE ));
		views.setTextViewText(R.id.left, "" + left);
		
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		// This makes the factory's onDataSetChanged reload today's tasks; without it the list
		// keeps its old rows after a change.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list);

	}

	/**
	 * Builds one row for onUpdateOld from the cursor's current position, so the caller must
	 * position the cursor first.
	 */
	public RemoteViews getView(Context context, Cursor data) {

		final long taskId = data.getLong(data.getColumnIndex("_id"));
		final RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.todaywidgetitem);

		itemView.setTextViewText(R.id.text, data.getString(data.getColumnIndex("title")));

		long due = data.getLong(data.getColumnIndex("due"));

		// A due value of 0 or less means no due date, and the field is hidden.
		if ( due > 0 ) {
			itemView.setViewVisibility(R.id.due, View.VISIBLE);
			// A due date today shows the time, e.g. "14:30"; any other day shows month and day.
			itemView.setTextViewText(R.id.due, ( DateUtils.isToday(due) ? mTime.format(new Date(due)) : mDate.format(new Date(due))));
			if ( due < System.currentTimeMillis() ) {
				itemView.setTextColor(R.id.due, context.getResources().getColor(R.color.textColorWarning));
			} else {
				itemView.setTextColor(R.id.due, context.getResources().getColor(R.color.textColorNormal));
			}
		} else {
			itemView.setViewVisibility(R.id.due, View.GONE);
		}
		
		itemView.setImageViewResource(R.id.completed, ( 0 < data.getLong(data.getColumnIndex("completed")) ? R.drawable.btn_check_on : R.drawable.btn_check_off ));

		Intent openIntent = new Intent(context, TodayAppWidgetProvider.class);
		openIntent.setAction(ACTION_CLICK_OPEN);
		openIntent.putExtra("type", TodayRemoteViewsService.TYPE_OPEN);
		openIntent.putExtra("id", taskId);

		// The cursor position is used as the request code because extras don't make PendingIntents
		// distinct; with one code, every row would share one intent and FLAG_UPDATE_CURRENT would
		// leave only the last task's id.
		PendingIntent openPendingIntent = PendingIntent.getBroadcast(	context, data.getPosition(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		itemView.setOnClickPendingIntent(R.id.root, openPendingIntent);

		Intent completedIntent = new Intent(context, TodayAppWidgetProvider.class);
		completedIntent.setAction(ACTION_CLICK_COMPLETED);
		completedIntent.putExtra("type", TodayRemoteViewsService.TYPE_COMPLETED);
		completedIntent.putExtra("id", taskId);

		PendingIntent completedPendingIntent = PendingIntent.getBroadcast(context, data.getPosition(), completedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		itemView.setOnClickPendingIntent(R.id.completed, completedPendingIntent);

		return itemView;
	}

}
