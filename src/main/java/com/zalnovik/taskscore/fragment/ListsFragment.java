/*
 * Shows the user's task lists under three fixed header rows (inbox, today, scheduled) and above
 * two footer rows (completed and a new-list row), with each row tagged with its count of tasks
 * left. On resume it starts a LoadLists task. Its background step fills a count map and fetches
 * the lists cursor, and its result step publishes the map and hands the cursor to loadlists.
 * loadlists binds or swaps the cursor into the adapter and then refreshes the header tags. A local
 * broadcast receiver, live between onResume and onPause, reruns that load when tasks, lists, sync,
 * porting or import change, and clicks turn row positions into list ids for ListsScreen.openList.
 */
package com.zalnovik.taskscore.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.activity.ListsScreen;
import com.zalnovik.taskscore.activity.SettingsScreen;
import com.zalnovik.taskscore.content.TasksImporter;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.db.PortDB;
import com.zalnovik.taskscore.util.SendFeedback;
import com.zalnovik.taskscore.util.Util;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class ListsFragment extends SherlockListFragment {
	/**
	 * Header rows are kept so todayinboxtags can update their tag views after each load; they are
	 * null until prepare runs.
	 */
	View mInboxItem = null;
	View mTodayItem = null;
	View mScheduledItem = null;

	/**
	 * Created on the first load and reused after that; it holds the lists cursor, which is closed
	 * when swapped out or in onDestroy.
	 */
	SimpleCursorAdapter mAdapter;
	
	/**
	 * Maps a list id to its count of tasks left; a header or list with no entry shows no tag. Keys
	 * DB.List.INBOX, TODAY and SCHEDULED are the inbox, today and scheduled headers.
	 */
	public HashMap<Long, Integer> mTasksLeft = null;
	
	
	/**
	 * Adds task counts to the shared list loader. Counts go into a map private to this run and
	 * reach mTasksLeft only on the UI thread, so the binder never reads a half-filled map.
	 */
	public class LoadLists extends Util.LoadLists {
		
		public HashMap<Long, Integer> mLocalTasksLeft = new HashMap<Long, Integer>();
		
		public LoadLists(Context context){
			super(context);
		}
		
		@Override
		protected MatrixCursor doInBackground(Void... params) {
			DB db = DB.getDB();
			Cursor left = db.task.tasksLeft();
			Cursor scheduled;
			
			// Each row gives one list id and its remaining count; the inbox count comes from the
			// row whose list is the inbox.
			if (left.moveToFirst()) {
				int listColumn = left.getColumnIndex("list");
				int leftColumn = left.getColumnIndex("left");
				do {
					mLocalTasksLeft.put(left.getLong(listColumn), left.getInt(leftColumn));
				} while(left.moveToNext());
			}
			
			// The scheduled query gets a calendar one day after now, e.g. at 15:00 today it gets
			// 15:00 tomorrow.
			GregorianCalendar tomorrow = new GregorianCalendar();
			tomorrow.add(GregorianCalendar.DAY_OF_YEAR, 1);
			
			scheduled = db.task.scheduled(tomorrow);
			
			// A scheduled count is stored only when the query returns rows, so an empty result
			// adds no key and the scheduled tag stays hidden.
			if (scheduled != null && scheduled.getCount() > 0) {
				mLocalTasksLeft.put(DB.List.SCHEDULED, scheduled.getCount());
			}
			
			// Same rule for today: a zero count adds no key, which todayinboxtags reads as hide.
			int todayTasksCount = db.task.todayLeft();
			if (todayTasksCount > 0) mLocalTasksLeft.put(DB.List.TODAY, todayTasksCount);
			
			left.close();
			scheduled.close();
			
			// The lists cursor itself comes from the parent loader, after the counts are in place.
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(MatrixCursor result) {
			super.onPostExecute(result);
			// mTasksLeft is assigned before loadlists runs because both the view binder and
			// todayinboxtags read it; it stays null until the first load finishes.
			mTasksLeft = mLocalTasksLeft;
			loadlists(result);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent; the list view inside is where prepare adds the header and
		// footer rows.
		return inflater.inflate(R.layout.listsfragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Headers and footers are added here, before any adapter exists, because LoadLists only
		// starts in onResume and setListAdapter runs on its first result.
		prepare();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Starts a timed analytics event named after the class; onStop ends the same event, so the
		// two must stay paired.
		FlurryAgent.logEvent(getClass().getName(), true);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.endTimedEvent(getClass().getName());
	}
	
	/**
	 * Takes over the given cursor: the first call builds the adapter around it, and later calls
	 * swap it in and close the cursor it replaces.
	 */
	public void loadlists(Cursor result){
		
		if (mAdapter == null) {
	        // Both name and _id are bound: name fills the text view, and _id goes to the tag view
	        // only so the binder below can look up its count.
	        mAdapter = new SimpleCursorAdapter(getSherlockActivity(), R.layout.listitem, result, new String[] {"name","_id"}, new int[] {R.id.text, R.id.tag}, 0);
	        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){

				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// Returning true marks the tag as handled, while false lets the adapter set
					// the name text itself. A list whose id maps to 3 shows "3"; a list with no
					// entry hides its tag.
					if (view.getId() == R.id.tag){
						long id = cursor.getLong(columnIndex);
						if (mTasksLeft.containsKey(id)) {
							view.setVisibility(View.VISIBLE);
							((TextView) view).setText(String.valueOf(mTasksLeft.get(id)));
						} else {
							view.setVisibility(View.GONE);
						}
						return true;
					} else {
						return false;
					}
				}});
			setListAdapter(mAdapter);
			
		} else {
			Cursor oldcursor = mAdapter.swapCursor(result);
			if (oldcursor != null){
				oldcursor.close();
			}
		}
		
		//Inbox, today and scheduled sizes
		todayinboxtags();
	}
	
	public void prepare(){
		//Add special lists
		ListView list = getListView();
		// Five rows are inflated from the same item layout; only the three header views are kept
		// in fields, since only their tags change later.
		LayoutInflater inflater = getLayoutInflater(null);

		mInboxItem = inflater.inflate(R.layout.listitem, null);
		mTodayItem = inflater.inflate(R.layout.listitem, null);
		mScheduledItem = inflater.inflate(R.layout.listitem, null);
		
		View completeditem = inflater.inflate(R.layout.listitem, null);
		
		//Set names
		TextView inbox = (TextView) mInboxItem.findViewById(R.id.text);
		TextView today = (TextView) mTodayItem.findViewById(R.id.text);
		TextView scheduled = (TextView) mScheduledItem.findViewById(R.id.text);
		TextView completed = (TextView) completeditem.findViewById(R.id.text);
		
		today.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_star_big_on), null, null, null);
		scheduled.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.bar_calendar), null, null, null);
		completed.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.bar_completed), null, null, null);
		
		// The completed row never shows a count; INVISIBLE keeps its space, unlike the GONE used
		// for hidden header tags.
		completeditem.findViewById(R.id.tag).setVisibility(View.INVISIBLE);
		
		inbox.setText(R.string.inbox);
		today.setText(R.string.today);
		scheduled.setText(R.string.scheduled);
		completed.setText(R.string.completed);
		
		//Add as headers and footers
		list.addHeaderView(mInboxItem);
		list.addHeaderView(mTodayItem);
		list.addHeaderView(mScheduledItem);
		
		list.addFooterView(completeditem);
		list.addFooterView(inflater.inflate(R.layout.newlistitem, null));
	}
	
	/**
	 * Shows each header's tag with its count, or hides it when the map has no key for that header;
	 * it must run after mTasksLeft is set.
	 */
	public void todayinboxtags(){
		TextView inboxtag = (TextView) mInboxItem.findViewById(R.id.tag);
		TextView todaytag = (TextView) mTodayItem.findViewById(R.id.tag);
		TextView scheduletag = (TextView) mScheduledItem.findViewById(R.id.tag);

		if (mTasksLeft.containsKey(DB.List.INBOX)) {
			inboxtag.setVisibility(View.VISIBLE);
			inboxtag.setText(String.valueOf(mTasksLeft.get(DB.List.INBOX)));
		} else {
			inboxtag.setVisibility(View.GONE);
		}
		
		if (mTasksLeft.containsKey(DB.List.TODAY)) {
			todaytag.setVisibility(View.VISIBLE);
			todaytag.setText(String.valueOf(mTasksLeft.get(DB.List.TODAY)));
		} else {
			todaytag.setVisibility(View.GONE);
		}

		if (mTasksLeft.containsKey(DB.List.SCHEDULED)) {
			scheduletag.setVisibility(View.VISIBLE);
			scheduletag.setText(String.valueOf(mTasksLeft.get(DB.List.SCHEDULED)));
		} else {
			scheduletag.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every matching broadcast starts a fresh LoadLists, so several events in a row start several
	 * loads, each swapping in its own cursor.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			new LoadLists(context).execute();
		}
	};
	
	/**
	 * Actions that reload the lists: task and list changes, the end of a sync, porting and import.
	 */
	public IntentFilter getFilter(){
		IntentFilter intent = new IntentFilter();
		intent.addAction("com.zalnovik.tasks.ACTION_TASK_CREATED");
		intent.addAction("com.zalnovik.tasks.ACTION_TASK_UPDATED");
		intent.addAction("com.zalnovik.tasks.ACTION_LIST_CREATED");
		intent.addAction("com.zalnovik.tasks.ACTION_LIST_UPDATED");
		intent.addAction("com.zalnovik.tasks.sync.ACTION_SYNC_FINISHED");
		intent.addAction("com.zalnovik.tasks.ACTION_PORT");
		intent.addAction("com.zalnovik.tasks.ACTION_IMPORTED");
		return intent;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Registered first, so broadcasts sent while this screen is resumed, including any that
		// follow the port and import started next, trigger a reload.
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(mReceiver, getFilter());
		
		PortDB.portAsync(getSherlockActivity());
		TasksImporter.importAllAsync(getSherlockActivity());
		
		// Also loads at once, so the screen fills even when no broadcast arrives.
		new LoadLists(getSherlockActivity()).execute();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
				
		// With 3 headers, 4 lists and 2 footers getCount() is 9, so position 7 opens completed
		// and position 8 opens the dialog. List rows keep the adapter's row id.
		if (position == 0){
			id = DB.List.INBOX;
		} else if (position == 1){
			id = DB.List.TODAY;
		} else if (position == 2) {
			id = DB.List.SCHEDULED;
		} else if (position == l.getCount() - 2){
			id = DB.List.COMPLETED;
		} else if (position == l.getCount() - 1){
			// The new-list footer opens the dialog instead of a list.
			newlist();
			return;
		} 
		
		((ListsScreen) getSherlockActivity()).openList(id);
	}
	
	/**
	 * Creates a list with the given name off the UI thread; the returned id is not used here.
	 */
	public class NewList extends AsyncTask<String, Void, Long> {
		
		@Override
		protected Long doInBackground(String... params) {
			
			FlurryAgent.logEvent("NewList");
			
			DB db = DB.getDB();
			
			return db.list.create(params[0]);
		}		
	}
	
	/**
	 * Builds, shows and returns the dialog; an empty name shows a toast instead of creating
	 * anything.
	 */
	public AlertDialog newlist(){
		View v = getLayoutInflater(null).inflate(R.layout.newlistdialog, null);
		final EditText edit = (EditText) v.findViewById(R.id.name);
		return new AlertDialog.Builder(getSherlockActivity())
				.setInverseBackgroundForced(true)
				.setView(v)
				.setTitle(R.string.list)
				.setPositiveButton(R.string.create, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = edit.getText().toString();
						if (name.length() == 0){
							Toast.makeText(getSherlockActivity(), R.string.type_list_name, Toast.LENGTH_LONG).show();
						} else {
							new NewList().execute(name);
						}
					}})
				.setNegativeButton(R.string.close, null)
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true, so every branch except the last reports the item as handled; unknown
		// items go to the superclass.
		boolean handled = true;
		if (item.getItemId() == R.id.menu_newlist){
			newlist();
		} else if (item.getItemId() == R.id.menu_settings){
			getSherlockActivity().startActivity(new Intent(getSherlockActivity(), SettingsScreen.class));
		} else if (item.getItemId() == R.id.menu_support) {
			SendFeedback.send(getSherlockActivity());
		} else if (item.getItemId() == R.id.menu_facebook) {
			// getPackageInfo throws when the app's package is not installed. That exception, or a
			// failure to start the app link, opens the web page instead.
			try {
				getSherlockActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_PAGE_ID"))); 
			} catch(Exception e){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"))); 
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.listsmenu, menu);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the last cursor held by the adapter when the fragment is destroyed.
		if (mAdapter != null){
			Cursor c = mAdapter.swapCursor(null);
			if (c != null) c.close();
		}
	}
}
