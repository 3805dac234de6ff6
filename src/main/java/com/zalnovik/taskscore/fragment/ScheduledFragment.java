/*
 * Shows the tasks scheduled for one day, chosen by the page number in the fragment's arguments,
 * with each task's title and due time. LoadScheduledTasks reads that day's tasks into an in-memory
 * cursor off the UI thread. load passes the result to loadTasks, which binds the cursor or closes
 * it. The same load reruns on task and sync broadcasts while the fragment is resumed, and the
 * share menu item runs the query once more to build a plain-text list of titles.
 */
package com.zalnovik.taskscore.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Constants;
import com.zalnovik.taskscore.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduledFragment extends SherlockListFragment {
	/**
	 * The day shown, set once in onCreate from the page number; it is used for the header date,
	 * every query and the share subject.
	 */
	Calendar mDay;
	int mPage;
	
	/**
	 * Copies the query result into memory and closes the database cursor before returning, so the
	 * caller holds only the copy and must close it.
	 */
	public static class LoadScheduledTasks extends AsyncTask<Calendar, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Calendar... params) {
			DB db = DB.getDB();
			
			Cursor cursor = db.task.scheduled(params[0]);
			Cursor cursormem = Util.Cursor2Mem(cursor);
			
			cursor.close();
			return cursormem;
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Tasks", "Received an event.");
			load();
		}
	};
	
	SimpleCursorAdapter mAdapter = null;
	
	/**
	 * Default-locale formats: the date for the header and share subject, the time for each row's
	 * due value.
	 */
	SimpleDateFormat mDate = new SimpleDateFormat("MMM dd");
	SimpleDateFormat mTime = new SimpleDateFormat("HH:mm");
	
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.logEvent(getClass().getName(), true);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.endTimedEvent(getClass().getName());
	}
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);

		// A missing page key reads as 0, which puts the day one day ahead of now.
		mPage = getArguments().getInt("page");
		
		mDay = new GregorianCalendar();
		long time = System.currentTimeMillis();
		
		// Page 2 gives now plus 3 days, at the current time of day.
		time += Constants.DAY * (mPage + 1);
		mDay.setTimeInMillis(time);
		
		// Enables the up button and hides the title; this is skipped when the activity has no
		// action bar.
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayShowTitleEnabled(false);
		}
		
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
		View view = inflater.inflate(R.layout.scheduledfragment, null);
		TextView date = (TextView) view.findViewById(R.id.date);
		date.setText(mDate.format(mDay.getTime()));
		return view;
	}

	/**
	 * Every path either hands the cursor to the adapter or closes it, and a swap closes the cursor
	 * it replaces, so each result is released exactly once.
	 */
	public void loadTasks(Cursor tasks){
		
		if (mAdapter == null) {
			// Skipped if the fragment has no activity when the task finishes, and the cursor is
			// closed; a later load then creates the adapter.
			if (getSherlockActivity() != null) {
				mAdapter = new SimpleCursorAdapter(getSherlockActivity(), R.layout.scheduleditem, tasks, new String[] {"title","due"}, new int[] {R.id.text, R.id.due}, 0);
				mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){

					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						if (view.getId() == R.id.due){
							// due is read as epoch milliseconds and shown as 24-hour time; other
							// columns, such as title, are bound by the adapter itself.
							long due = cursor.getLong(columnIndex);
							((TextView) view).setText(mTime.format(new Date(due)));
							return true;
						} else {
							return false;
						}
					}});
				setListAdapter(mAdapter);
			} else {
				tasks.close();
			}
		} else if (getSherlockActivity() != null) {
			Cursor oldcursor = mAdapter.swapCursor(tasks);
			if (oldcursor != null){
				oldcursor.close();
			}
		} else {
			tasks.close();
		}
	}
	
	/**
	 * Only task creation, task updates and the end of a sync reload this page.
	 */
	public IntentFilter getFilter(){
		IntentFilter intent = new IntentFilter();
		intent.addAction("com.zalnovik.tasks.ACTION_TASK_CREATED");
		intent.addAction("com.zalnovik.tasks.ACTION_TASK_UPDATED");
		intent.addAction("com.zalnovik.tasks.sync.ACTION_SYNC_FINISHED");
		return intent;
	}
	
	/**
	 * Starts a new background query for mDay on each call; the result reaches loadTasks on the UI
	 * thread.
	 */
	public void load(){
		new LoadScheduledTasks(){
			@Override
			protected void onPostExecute(Cursor result) {
				loadTasks(result);
			}
		}.execute(mDay);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Loads before registering the receiver, so the page fills even if no broadcast arrives;
		// events are received only between here and onPause.
		load();
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(mReceiver, getFilter());
	}
	
	@Override
	public void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.simplemenu, menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
    	if (item.getItemId() == R.id.menu_share){
    		// Runs its own query for mDay, so the shared text does not depend on the adapter's
    		// cursor.
    		new LoadScheduledTasks() {
    			@Override
    			protected void onPostExecute(Cursor result) {
    				
    				SherlockFragmentActivity activity = getSherlockActivity();
    				// A share that finishes after the screen is gone is dropped.
    				if (activity == null) {
    					result.close();
    					return;
    				}
    				
    				String subject = activity.getString(R.string.list) + ": " + mDate.format(mDay.getTime());
    				
    				// The capacity guesses 16 characters per task. The body holds one title per
    				// line, so two tasks give two lines, each ending in a newline.
    				StringBuilder body = new StringBuilder(result.getCount() * 16);
    				int titlecolumn;
    				if (result.moveToFirst()){
    					titlecolumn = result.getColumnIndex("title");
	    				do {
	    					body.append(result.getString(titlecolumn));
	    					body.append("\n");
	    				} while (result.moveToNext());
    				}
    				// The cursor is closed before the chooser starts, since only the built string
    				// is needed after this point.
    				result.close();
    				startActivity(Intent.createChooser(Util.shareIntent(subject, body.toString()), activity.getString(R.string.share)));
    			}
    		}.execute(mDay);
    	}
    	return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the adapter's last cursor when the fragment is destroyed.
		if (mAdapter != null){
			Cursor c = mAdapter.swapCursor(null);
			if (c != null) c.close();
		}
	}
}
