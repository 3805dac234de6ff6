/*
 * Shows the completed tasks as a list, each row with its title and completion time, and lets the
 * user share their titles. Loading runs off the main thread in LoadCompletedTasks, and its cursor
 * reaches loadTasks. That method builds the adapter on first use; later it swaps in each new
 * cursor and closes the old one. load runs on every resume and whenever a local broadcast arrives
 * for a created or updated task or a finished sync. The receiver is registered only between
 * onResume and onPause, and onDestroy detaches and closes the last cursor.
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
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CompletedFragment extends SherlockListFragment {
	
	/**
	 * Any of the three actions in getFilter causes a full reload; the intent's contents are never
	 * read.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() { 
	  @Override
	  public void onReceive(Context context, Intent intent) {
    	Log.d("Tasks", "Received an event.");
	    load();
	  }
	};
    
	/**
	 * Runs the completed-tasks query on a worker thread; each caller adds an onPostExecute that
	 * must close the cursor or hand it on.
	 */
	public class LoadCompletedTasks extends AsyncTask<Void,Void,Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor src = DB.getDB().task.completed();
			Cursor mem = Util.Cursor2Mem(src);
			// The query cursor is closed before returning, so only the one produced by
			// Util.Cursor2Mem reaches the main thread.
			src.close();
			
			return mem;
		}
    }

    @Override
	public void onStart(){
        super.onStart();
        // Opens a timed analytics event named after the class; onStop ends the event of the same
        // name, so the pair spans the time the screen is started.
        FlurryAgent.logEvent(this.getClass().getName(), true);
    }

    @Override
	public void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent(this.getClass().getName());
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		if(bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayShowTitleEnabled(true);

			bar.setTitle(getString(R.string.completed));
		}

		
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.completedfragment, null);
	}
	
	/**
	 * Created by the first loadTasks call that finds an activity and kept for the fragment's life;
	 * it holds the cursor currently on screen.
	 */
	SimpleCursorAdapter mAdapter = null;
	
	/**
	 * Completion stamps from today show as 24-hour hours and minutes, older ones as an abbreviated
	 * month and two-digit day.
	 */
	SimpleDateFormat mDate = new SimpleDateFormat("MMM dd");
	SimpleDateFormat mTime = new SimpleDateFormat("HH:mm");
    
    public void loadTasks(Cursor tasks) {
	  	
	  	// A load that finishes after the screen is gone only closes its cursor.
	  	if(getSherlockActivity() == null) {
	  		tasks.close();
	  		return;
	  	}
	  	if(mAdapter == null)
	    {
	    	//adapter for the completed tasks
	        mAdapter = new SimpleCursorAdapter(getSherlockActivity(), R.layout.completeditem,
	        		tasks, new String[] { "title", "completed" },
	        		new int[] { R.id.text, R.id.completed }, 0);
	        // Only the completed column gets custom text; returning false for the title lets the
	        // adapter bind it as plain text.
	        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View v, Cursor c, int col) {
					// check the updated col
					if(v.getId() == R.id.completed){
						// The column is read as a millisecond timestamp, the form both Date and
						// DateUtils.isToday take.
						long completed = c.getLong(col);
						TextView text = (TextView) v; 
						text.setText(DateUtils.isToday(completed)?mTime.format(new Date(completed)):mDate.format(new Date(completed)));
						return true;
					}
					else
						return false;
				}
			});
	        setListAdapter(mAdapter);
	    }
	    else
	    {
	    	// swapCursor returns the previous cursor without closing it, so it is closed here
	    	// rather than leaking one per reload.
	    	Cursor oldCursor = mAdapter.swapCursor(tasks);
	    	if(oldCursor != null)
	    		oldCursor.close();
	    }
    }
	
	public IntentFilter getFilter(){
	    IntentFilter filter = new IntentFilter(); 
	    filter.addAction("com.zalnovik.tasks.ACTION_TASK_CREATED");
	    filter.addAction("com.zalnovik.tasks.ACTION_TASK_UPDATED");
	    filter.addAction("com.zalnovik.tasks.sync.ACTION_SYNC_FINISHED");
	    return filter;
	}
	
	/**
	 * Each call starts a new task; if several overlap, every result passes through loadTasks and
	 * each displaced cursor is closed there.
	 */
	public void load(){    
	    new LoadCompletedTasks(){
	    	@Override
	        protected void onPostExecute(Cursor result) {
	            loadTasks(result);
	        }
	    }.execute();
	}

	@Override
	public void onResume() {
		super.onResume();

	    load();
		// load runs before the receiver is registered, so changes broadcast while paused are
		// picked up by this reload instead.
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(mReceiver, getFilter());
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(mReceiver);
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
        inflater.inflate(R.menu.simplemenu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sharing runs a fresh query rather than reading the adapter's cursor.
		if(item.getItemId() == R.id.menu_share) {
			new LoadCompletedTasks(){
				@Override
				protected void onPostExecute(Cursor result) {
					// A share that finishes after the screen is gone is dropped.
					if(getSherlockActivity() == null) {
						result.close();
						return;
					}
					String subject = getString(R.string.list)+": "+getString(R.string.completed);
					// The body has one title per line, in the screen's order.
					StringBuilder body = new StringBuilder(result.getCount()*16);
					if(result.moveToFirst())
						do {
							body.append(result.getString(result.getColumnIndex("title")));
							body.append("\n");
						} while(result.moveToNext());
					result.close();
					startActivity(Intent.createChooser(Util.shareIntent(subject, body.toString()),
							getString(R.string.share)));
				}
			}.execute();
		}
		
		// The share case does not consume the event; every item returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mAdapter!=null){
			// Swapping in null detaches the adapter so its last cursor can be closed.
			Cursor oldCursor = mAdapter.swapCursor(null);
	    	if(oldCursor != null)
	    		oldCursor.close();
		}
	}
}
