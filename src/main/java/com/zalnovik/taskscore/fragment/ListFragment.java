/*
 * Shows the tasks of one list in a drag-and-drop list with done and today check boxes, and offers
 * renaming, deleting and sharing the list. onCreate takes the list id from the activity intent;
 * load then starts LoadName for the action bar title and LoadTasks for the rows, whose cursor
 * reaches loadTasks. That method builds the DragNDropCursorAdapter once and afterwards swaps
 * cursors, closing each displaced one. Check box changes, drops, renames and deletes each run
 * their own background task against DB, and local broadcasts for created or updated tasks or a
 * finished sync trigger load while the fragment is resumed.
 */
package com.zalnovik.taskscore.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.zalnovik.dragndroplist.DragNDropCursorAdapter;
import com.zalnovik.dragndroplist.DragNDropListView;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.activity.TaskScreen;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ListFragment extends SherlockListFragment {
	
	/**
	 * Id of the list on screen; set in onCreate and read by load, MoveTask, rename, delete, the
	 * menu choice and sharing.
	 */
	long mId;
	DragNDropCursorAdapter mAdapter;
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() { 
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  load();
	  }
	};
	
	CompoundButton.OnCheckedChangeListener mDoneListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The row is found from the check box's parent, so the box must be a direct child of
			// the row layout; a view no longer in the list gives -1 and nothing is toggled.
			View v = (View) buttonView.getParent();
			int pos = getListView().getPositionForView(v);
			if(pos!=-1)
				new Util.ToggleDone().execute(mAdapter.getItemId(pos));
		}
		
	};
	
	CompoundButton.OnCheckedChangeListener mTodayListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			View v = (View) buttonView.getParent();
			int pos = getListView().getPositionForView(v);
			if(pos!=-1)
				new Util.ToggleToday().execute(mAdapter.getItemId(pos));
		}
		
	};

    @Override
	public void onStart(){
        super.onStart();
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

		final SherlockFragmentActivity activity = getSherlockActivity();
		// Falls back to the inbox when no "id" extra is given.
		mId = activity.getIntent().getLongExtra("id",DB.List.INBOX);

		ActionBar bar = getSherlockActivity().getSupportActionBar();
		if(bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listfragment, null);
	}
	
	/**
	 * Looks up the list's name by id in the background and hands it to setListName for the action
	 * bar title.
	 */
	public class LoadName extends AsyncTask<Long,Void,String> {

		@Override
		protected String doInBackground(Long... ids) {
			DB db = DB.getDB();
			return db.list.name(ids[0]);
		}
		
		@Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	
        	setListName(result);
		}
    }

	public class LoadTasks extends AsyncTask<Long,Void,Cursor> {

		@Override
		protected Cursor doInBackground(Long... ids) {
			final Cursor src;
			
			DB db = DB.getDB();
			// The today list has its own query; every other id is read as an ordinary list.
			if(ids[0]==DB.List.TODAY)
				src = db.task.today();
			else
				src = db.task.list(ids[0]);
				
			Cursor mem = Util.Cursor2Mem(src);
			// The query cursor is closed here, so only the cursor from Util.Cursor2Mem goes to the
			// main thread.
			src.close();
			
			return mem;
		}
    	
        @Override
		protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            
            // A null result is skipped rather than passed to loadTasks.
            if(result != null)
            	loadTasks(result);
        }
    }
    
    public void setListName(String name){
		// The name may arrive after the fragment has left its activity; it is then dropped.
		if(getSherlockActivity() != null){
			ActionBar bar = getSherlockActivity().getSupportActionBar();
			if(bar != null) {
				bar.setTitle(name);
				bar.setDisplayShowTitleEnabled(true);
			}
		}
    }
    
	public void load(){

        // The two tasks run independently, so the title and the rows may arrive in either order.
        new LoadName().execute(mId);
        new LoadTasks().execute(mId);

	}
    
    /**
     * Due stamps from today show as 24-hour hours and minutes, other days as an abbreviated month
     * and two-digit day.
     */
    SimpleDateFormat mDate = new SimpleDateFormat("MMM dd");
    SimpleDateFormat mTime = new SimpleDateFormat("HH:mm");
    
    /**
     * The first call with an activity builds the adapter around the cursor and wires up drag and
     * drop; later calls with an activity swap the cursor in and close the old one; a call without
     * an activity just closes the cursor it was given.
     */
    public void loadTasks(Cursor tasks) {
		if(mAdapter == null) {
		  	SherlockFragmentActivity activity = getSherlockActivity();
		  	// With no activity, no adapter is built, the cursor is closed, and the next load tries
		  	// again.
		  	if(activity!=null){
				//list adapter for the tasks
			    mAdapter = new DragNDropCursorAdapter(activity, R.layout.taskitem,
			    		tasks, new String[] {"title", "due", "completed", "today" },
			    		new int[] {R.id.text, R.id.due, R.id.completed, R.id.today }, R.id.sort);
			    mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			    	@Override
			    	public boolean setViewValue(View v, Cursor c, int col) {
			    		// check the updated col
			    		if(v.getId() == R.id.completed){
			    			// Any positive value in the completed column counts as done.
			    			boolean completed = (0<c.getLong(col));
			    			
				    		CheckBox check = (CheckBox) v;
				    		// The listener is removed while the state is set, so binding a
				    		// recycled row does not fire ToggleDone or ToggleToday for a change
				    		// the user never made.
				    		check.setOnCheckedChangeListener(null);
				    		check.setChecked( completed );
				    		check.setOnCheckedChangeListener(mDoneListener);
				    		
			    			return true;
			    		}
			    		if(v.getId() == R.id.today){
			    			// The box is ticked only when the stored stamp falls on the current
			    			// day.
			    			boolean today = DateUtils.isToday(c.getLong(col));
			    			
				    		CheckBox check = (CheckBox) v;
				    		check.setOnCheckedChangeListener(null);
				    		check.setChecked( today );
				    		check.setOnCheckedChangeListener(mTodayListener);
				    		
			    			return true;
			    		}
			    		if(v.getId() == R.id.due){
			    			long due = c.getLong(col);
			    			// Zero means no due date and hides the view; a positive stamp is
			    			// formatted and takes the warning colour once it is earlier than the
			    			// current time.
			    			v.setVisibility(due!=0?View.VISIBLE:View.GONE);
			    			if(due>0){
				    			TextView dueText = (TextView) v; 
				    			dueText.setText(DateUtils.isToday(due)?mTime.format(new Date(due)):mDate.format(new Date(due)));
				    			dueText.setTextColor(( due < System.currentTimeMillis() )?getResources().getColor(R.color.textColorWarning):getResources().getColor(R.color.textColorNormal));
			    			}
				    		
			    			return true;
			    		}
			    		if(v.getId() == R.id.text){
			    			// The title is coloured by the priority column; returning false
			    			// afterwards still lets the adapter set the title text.
			    			long pri = c.getLong(c.getColumnIndex("priority"));
			    			
				    		TextView title = (TextView) v;
			    			if(pri==DB.Task._HIGH)
				    			title.setTextColor(getResources().getColor(R.color.textColorWarning));
			    			else if(pri==DB.Task._STANDARD)
				    			title.setTextColor(getResources().getColor(R.color.textColorNormal));
			    			else if(pri==DB.Task._LOW)
				    			title.setTextColor(getResources().getColor(R.color.textColorDisable));
				    		
			    			return false;
			    		}
			    		
			    		return false;
			    	}
			    });
			    ((DragNDropListView)getListView()).setDragNDropAdapter(mAdapter);
		    	((DragNDropListView)getListView()).setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
		    		
		    		@Override
		    		public void onItemDrop(DragNDropListView parent, View view,
		    				int startPosition, int endPosition, long id) {
		     	        Log.d("Tasks","ID: "+id);
		     	        Log.d("Tasks","start: "+startPosition);
		     	        Log.d("Tasks","end: "+endPosition);

		    			// Only the end position is used; MoveTask passes it with the list id and
		    			// task id to DB, while the start position is merely logged.
		    			new MoveTask(id).execute(endPosition);
		    		}
		    		
		    		@Override
		    		public void onItemDrag(DragNDropListView parent, View view,
		    				int position, long id) {
		    		}
		    	});
		  	} else
		  		tasks.close();
			}
		else if(getSherlockActivity() != null) {
		  	// swapCursor hands back the old cursor without closing it, so it is closed here.
		  	Cursor oldCursor = mAdapter.swapCursor(tasks);
			if(oldCursor != null)
				oldCursor.close();
		} else
			tasks.close();
    }
    
    /**
     * Reads the fragment's mId as the list within which the task is moved.
     */
    public class MoveTask extends AsyncTask<Integer, Void, Void> {

		long mTaskId;

		public MoveTask(long id) {
			
			mTaskId = id;
		}

		@Override
		protected Void doInBackground(Integer... positions) {
			
			DB db = DB.getDB();
			db.list.moveTask(mId,mTaskId,positions[0]);

			return null;
		}
    }
	
	public IntentFilter getFilter(){
	    IntentFilter filter = new IntentFilter(); 
	    filter.addAction("com.zalnovik.tasks.ACTION_TASK_CREATED");
	    filter.addAction("com.zalnovik.tasks.ACTION_TASK_UPDATED");
	    filter.addAction("com.zalnovik.tasks.sync.ACTION_SYNC_FINISHED");
	    return filter;
	}

	@Override
	public void onResume() {
		super.onResume();

	    load();
		// Reloading before registering covers any broadcast missed while paused.
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(mReceiver, getFilter());
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(mReceiver);
	}
	
	public class RenameList extends AsyncTask<String,Void,Void> {

		/**
		 * Its own copy of the list id, taken at construction, shadows the fragment's mId.
		 */
		long mId;

		public RenameList(long id) {
			
			mId = id;
		}
		
		@Override
		protected Void doInBackground(String... params) {

	        DB.getDB().list.rename(mId, params[0]);

			return null;
		}
		
	}

	/**
	 * Opens with the current action bar title; saving sets the new title at once and writes it in
	 * the background, and an empty name only shows a hint; the dialog closes on either button.
	 */
	public AlertDialog rename(){
		final SherlockFragmentActivity activity = getSherlockActivity();
		final ActionBar bar = getSherlockActivity().getSupportActionBar();
		
		final EditText edit = new EditText(activity);
		// Words are capitalised as typed; the false turns auto-text off.
		edit.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.WORDS,false));
		
		edit.setText(bar.getTitle());
		
    	return new AlertDialog.Builder(activity)
		.setView(edit)
		.setTitle(R.string.list)
		.setPositiveButton(R.string.save, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = edit.getText().toString();
				
				if(name.length()==0)
					Toast.makeText(activity, R.string.type_list_name, Toast.LENGTH_LONG).show();
				else
				{
					bar.setTitle(name);
					new RenameList(mId).execute(name);
				}
			}})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	public class DeleteList extends AsyncTask<Long,Void,Void> {

		@Override
		protected Void doInBackground(Long... params) {
			DB.getDB().list.delete(params[0]);
			
			return null;
		}
	}

	/**
	 * On confirmation the list is deleted in the background, and once that finishes the activity
	 * navigates up to its parent.
	 */
	public AlertDialog delete() {
		final SherlockFragmentActivity activity = getSherlockActivity();
		return new AlertDialog.Builder(activity)
		.setTitle(R.string.deletelist)
		.setMessage(R.string.deletetasks)
		.setNegativeButton(R.string.close, null)
		.setPositiveButton(R.string.deletelist, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				new DeleteList(){
					@Override
			        protected void onPostExecute(Void result) {
						NavUtils.navigateUpFromSameTask(activity);
					}
				}.execute(mId);
			}})
		.show();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The inbox and the today list can be neither renamed nor deleted
		if(mId==DB.List.INBOX || mId==DB.List.TODAY)	
	        inflater.inflate(R.menu.simplemenu, menu);
		else
	        inflater.inflate(R.menu.listmenu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Rename and delete consume the event; share starts its task and then falls through to the
		// superclass result.
		switch(item.getItemId()) {
		case R.id.menu_renamelist:
			rename();
			return true;
		case R.id.menu_deletelist:
			delete();
			return true;
		case R.id.menu_share:
			// This override replaces LoadTasks.onPostExecute, so sharing leaves the rows on screen
			// unchanged; the cursor is read for titles and then closed.
			new LoadTasks(){
				@Override
			    protected void onPostExecute(Cursor result) {
					SherlockFragmentActivity activity = getSherlockActivity();
					// A share that finishes after the screen is gone is dropped.
					if(activity == null) {
						result.close();
						return;
					}
					// The subject uses the action bar title, so a rename made on this screen is
					// already included.
					String subject = activity.getString(R.string.list)+": "+activity.getSupportActionBar().getTitle();
					// Sixteen characters per title is only the starting capacity.
					StringBuilder body = new StringBuilder(result.getCount()*16);
					if(result.moveToFirst()) 
						do {
							body.append(result.getString(result.getColumnIndex("title")));
							body.append("\n");
						} while(result.moveToNext());
					result.close();
					startActivity(Intent.createChooser(Util.shareIntent(subject, body.toString()),
							activity.getString(R.string.share)));
				}
			}.execute(mId);	
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mAdapter!=null) {
			// Detaching with null leaves the last cursor to be closed here.
			Cursor oldCursor = mAdapter.swapCursor(null);
			if(oldCursor != null)
				oldCursor.close();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final SherlockFragmentActivity activity = getSherlockActivity();

		Intent intent = new Intent(activity, TaskScreen.class);
		// The row id from the adapter is passed to TaskScreen as the task id.
		intent.putExtra("id",id);
        activity.startActivity(intent);
	}
}
