/*
 * Shows one stored task, chosen by the "id" extra of the hosting activity's intent, and lets the
 * user complete it, change its priority, set or clear its due date and repeat, move it to another
 * list, edit, share or delete it. Each resume starts a LoadTask that reads the task row on a
 * background thread into a ContentValues of strings. LoadTask keeps that row in mTask and hands it
 * to load, which fills the completed box, title, priority spinner, due button and note. Changes
 * are written by small AsyncTasks. While the fragment is resumed, a local broadcast receiver
 * starts a new LoadTask whenever a task-updated or sync-finished action arrives.
 */
package com.zalnovik.taskscore.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.activity.EditTaskScreen;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Cron;
import com.zalnovik.taskscore.util.Util;
import com.zalnovik.taskscore.widget.BetterCheckBox;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class TaskFragment extends SherlockFragment
{
	/**
	 * Last row read by LoadTask, with every column held as a string; null until a load returns a
	 * row, or when the query returned no cursor.
	 */
	ContentValues mTask;
	/**
	 * Task row id taken from the activity intent in onActivityCreated; -1 when the extra is
	 * missing.
	 */
	long mId;
	
	/**
	 * Registered only between onResume and onPause; any broadcast matching getFilter re-reads the
	 * task so the views are redrawn from the stored row.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Tasks", "Broadcast Received");
			new LoadTask().execute(mId);
		}
		
	};
	
	/**
	 * Formats for the due button (weekday, date and 24-hour time) and for the separate date and
	 * time buttons of the due-date dialog; they are used only from UI-thread callbacks in this
	 * class.
	 */
	SimpleDateFormat mFull = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm");
	SimpleDateFormat mDate = new SimpleDateFormat("MMM d, yyyy");
	SimpleDateFormat mTime = new SimpleDateFormat("HH:mm");

	@Override
	public void onStart() {
		super.onStart();
		// Starts a timed analytics event keyed by the class name; onStop ends the same event, so
		// the two calls must stay paired.
		FlurryAgent.logEvent(getClass().getName(), true);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent(getClass().getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.taskfragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mId = getSherlockActivity().getIntent().getLongExtra("id", -1);
		
		ActionBar ab = getSherlockActivity().getSupportActionBar();
	    
	    if(ab != null) {
	        ab.setDisplayHomeAsUpEnabled(true);
	        ab.setDisplayShowHomeEnabled(true);
	    }
	    
	    // Without this call the fragment's onCreateOptionsMenu is not called and the task menu
	    // does not appear.
	    setHasOptionsMenu(true);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made while the fragment was paused, when the
		// receiver was not registered and could not trigger a reload.
		new LoadTask().execute(mId);
		LocalBroadcastManager.getInstance(getSherlockActivity()).registerReceiver(mReceiver, getFilter());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts that arrive while paused are
		// dropped and the next resume reloads instead.
		LocalBroadcastManager.getInstance(getSherlockActivity()).unregisterReceiver(mReceiver);
	}
	
   @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.taskmenu, menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Edit, move and share do nothing until the task has loaded.
		if(itemId == R.id.menu_edittask && mTask != null) {
			Intent intent = new Intent(getSherlockActivity(), EditTaskScreen.class);
			intent.putExtra("id", mId);
			intent.putExtra("task", mTask.getAsString("title"));
			intent.putExtra("note", mTask.getAsString("description"));
			getSherlockActivity().startActivity(intent);

		} else if(itemId == R.id.menu_deletetask) {
			delete();
		} else if(itemId == R.id.menu_move && mTask != null) {
			move();
		} else if(itemId == R.id.menu_share && mTask != null) {
			
			String title = mTask.getAsString("title");
			String note = mTask.getAsString("description");
			
			startActivity(Intent.createChooser(Util.shareIntent(title, note), getSherlockActivity().getString(R.string.share)));
		}
		
		// The base class result is returned for every item, whether or not it was handled above.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Asks for confirmation first. The DeleteTask subclass finishes the hosting activity from
	 * onPostExecute, so the screen closes only after the row has been removed. Delete needs only
	 * mId, so it also works before the task has loaded. Returns the dialog already shown.
	 */
	public AlertDialog delete() {
		return new AlertDialog.Builder(getSherlockActivity())
			.setTitle(R.string.deletetaskforever)
			.setPositiveButton(R.string.deletetask, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteTask() {

					@Override
					protected void onPostExecute(Void result) {
						getSherlockActivity().finish();
					}
					
				}.execute(mId);
			}
		}).setNegativeButton(R.string.close, null).show();
	}

	/**
	 * Loads the available lists, with the inbox included, in the background, then shows them in a
	 * multi-choice dialog with the task's current list pre-checked.
	 */
	public void move() {
		new Util.LoadLists(getSherlockActivity()) {

			@Override
			protected void onPostExecute(final MatrixCursor result) {
								
				String[] lists = new String[result.getCount()];
				boolean[] selected = new boolean[lists.length];
				result.moveToFirst();
				for(int i = 0; i < lists.length; i++) {
					lists[i] = result.getString(result.getColumnIndex("name"));
					
					// Compares list ids. mTask holds strings, so getAsLong parses the stored
					// value. Example: a task whose list column is 3 checks only the row whose _id
					// is 3.
					if(mTask.getAsLong("list") == result.getLong(result.getColumnIndex("_id"))) 
						selected[i] = true;
					else
						selected[i] = false;
					
					result.moveToNext();
				}
						
				new AlertDialog.Builder(getSherlockActivity())
					.setMultiChoiceItems(lists, selected, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The clicked position indexes the same cursor rows that built the items,
						// so its _id is the target list. Any click, checking or unchecking, moves
						// the task and closes the dialog, so the dialog acts as a single choice.
						result.moveToPosition(which);
						long from = mTask.getAsLong("list"),
							to = result.getLong(result.getColumnIndex("_id"));
						
						// Parameters go in the order MoveTask reads them: current list, target
						// list, task id.
						new MoveTask().execute(from, to, mId);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.close, null).show();
			}
			
		}.includeInbox().execute();
	}
	
	/**
	 * Runs changeList off the UI thread and reads exactly three Longs, in the order given where it
	 * is started.
	 */
	public class MoveTask extends AsyncTask<Long,Void,Void>
	{
		@Override
		protected Void doInBackground(Long... params) {
			DB db = DB.getDB();
			db.task.changeList(params[0], params[1], params[2]);
			return null;
		}
	}

	/**
	 * Deletes the row whose id is the first parameter; the caller supplies any UI reaction by
	 * overriding onPostExecute.
	 */
	public class DeleteTask extends AsyncTask<Long,Void,Void>
	{
		@Override
		protected Void doInBackground(Long... params) {
			DB db = DB.getDB();
			db.task.delete(params[0]);
			return null;
		}
	} 
	
	/**
	 * The two actions that make the receiver reload the task.
	 */
	public IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.zalnovik.tasks.ACTION_TASK_UPDATED");
		filter.addAction("com.zalnovik.tasks.sync.ACTION_SYNC_FINISHED");
		
		return filter;
	}
	
	public void loadTitle(String name, long priority) {
		TextView tv = (TextView)getSherlockActivity().findViewById(R.id.title);
		tv.setText(name);

		// High, standard and low priorities each get a colour; any other value keeps whatever colour the view
		// already has.
		if(priority == DB.Task._HIGH) tv.setTextColor(getResources().getColor(R.color.textColorWarning));
		else if(priority == DB.Task._STANDARD) tv.setTextColor(getResources().getColor(R.color.textColorNormal));
		else if(priority == DB.Task._LOW) tv.setTextColor(getResources().getColor(R.color.textColorDisable));
	}
	
	/**
	 * Trims the note first, so a note of only whitespace hides the scrolling description and shows
	 * the empty placeholder; any other note shows the reverse.
	 */
	public void loadNote(String note) {
		SherlockFragmentActivity activity = getSherlockActivity();
		String description = note.trim();
		if(description.equalsIgnoreCase("")) {
			activity.findViewById(R.id.descriptionScroll).setVisibility(View.GONE);
			activity.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.descriptionScroll).setVisibility(View.VISIBLE);
			activity.findViewById(android.R.id.empty).setVisibility(View.GONE);
			((TextView)activity.findViewById(R.id.description)).setText(description);
		}
	}
	
	/**
	 * Fills and selects the priority spinner and only then connects it to saving, so that showing
	 * a loaded priority never writes it back.
	 */
	public void loadPriority(long priority) {
		final Spinner spinner = (Spinner) getSherlockActivity().findViewById(R.id.priority);
		// Removing the old listener first keeps the setSelection calls below from starting a
		// ChangePriority for the value just loaded.
		spinner.setOnItemSelectedListener(null);
		
		// The adapter is built once per spinner view; later reloads reuse it and change only the
		// selection.
		if(null == spinner.getAdapter()) {
			// The _id column holds the DB priority constant, so the id that reaches onItemSelected
			// is the priority itself, not the row position.
			String columns[] = {"text", "_id"};
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.newRow().add(getString(R.string.high)).add(DB.Task._HIGH);
			cursor.newRow().add(getString(R.string.standard)).add(DB.Task._STANDARD);
			cursor.newRow().add(getString(R.string.low)).add(DB.Task._LOW);
	
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(), 
					android.R.layout.simple_spinner_item, cursor, 
					new String[] {"text"},
					new int[] {android.R.id.text1}, 0);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		
		// Spinner rows 0, 1 and 2 hold the high, standard and low priorities; any other value leaves the current
		// selection unchanged.
		if(priority == DB.Task._HIGH) spinner.setSelection(0);
		else if(priority == DB.Task._STANDARD) spinner.setSelection(1);
		else if(priority == DB.Task._LOW) spinner.setSelection(2);
		
		// Attach the listener after the selection above has been applied
		spinner.post(new Runnable() {
			
			@Override
			public void run() {
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
						// id is the chosen row's _id, so picking the third row saves DB.Task._LOW
						// for this task.
						new Util.ChangePriority().execute(mId, id);
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
			}
		});
	}
	
	/**
	 * A completed value above zero shows as checked. The listener is removed while the state is
	 * set and added again afterwards, so loading does not start ToggleDone. A click by the user
	 * then toggles the stored state rather than writing isChecked.
	 */
	public void loadCompleted(long completed) {
		BetterCheckBox checkbox = (BetterCheckBox) getSherlockActivity().findViewById(R.id.completed);
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(0 < completed);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				new Util.ToggleDone().execute(mId);
				
			}
		});
	}
	
	/**
	 * A click opens the dialog seeded with the values captured by this load. Each reload replaces
	 * the listener with one holding the newer values.
	 */
	public void loadDueDate(final long due, final long notify, final String cron) {
		Button duebutton = (Button) getSherlockActivity().findViewById(R.id.due);
		duebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDueDateDialog(due, notify, cron);
				
			}
		});

		// A due value of zero or less means no due date: the button shows the prompt text and no
		// icons.
		if(due > 0) {
			duebutton.setText(mFull.format(new Date(due)));
			// The left icon shows an alarm when notify equals _TRUE. The right icon shows a repeat
			// when the cron string maps to a repeat position above 0.
			duebutton.setCompoundDrawablesWithIntrinsicBounds(
				notify == DB.Task._TRUE ? R.drawable.bar_alarm : 0, 
				0,
				cron2position(cron) > 0 ? R.drawable.bar_repeat : 0,
				0);
		} else {
			duebutton.setText(R.string.setduedate);
			duebutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	/**
	 * Sends one loaded row to the view updaters. Each value read here with getAsLong must be
	 * present and numeric, because the result is unboxed to a long parameter.
	 */
	public void load(ContentValues task) {
		loadCompleted(task.getAsLong("completed"));
		loadTitle(task.getAsString("title"), task.getAsLong("priority"));
		loadPriority(task.getAsLong("priority"));
		loadDueDate(task.getAsLong("due"), task.getAsLong("notify"), 
						task.getAsString("cron"));
		loadNote(task.getAsString("description"));
	}

	/**
	 * The dueDate calendar starts at the current time when due is 0 or less. The date and time
	 * pickers change it in place, and the Set button saves it. Set derives the cron string from
	 * the repeat spinner position and the chosen date, while Clear writes an empty due date.
	 * Returns the dialog already shown.
	 */
	public AlertDialog showDueDateDialog(final long due, final long notify, final String cron) {
		final SherlockFragmentActivity activity = getSherlockActivity();
		LayoutInflater factory = getSherlockActivity().getLayoutInflater();
		final View view = factory.inflate(R.layout.timedialog, null);
		final Button date = (Button)view.findViewById(R.id.date);
		final Button time = (Button)view.findViewById(R.id.time);
		final Spinner repeat = (Spinner)view.findViewById(R.id.repeat);
		final BetterCheckBox box = (BetterCheckBox) view.findViewById(R.id.notify);
		box.setChecked(notify == DB.Task._TRUE);
		
		// Row ids 0 to 5 are the positions that cron2position returns and position2cron accepts,
		// so the order of these rows must stay in step with both methods.
		String columns[] = {"_id", "text"};
		MatrixCursor cursor = new MatrixCursor(columns);
		cursor.newRow().add(0).add(activity.getString(R.string.never));
		cursor.newRow().add(1).add(activity.getString(R.string.daily));
		cursor.newRow().add(2).add(activity.getString(R.string.everyweekday));
		cursor.newRow().add(3).add(activity.getString(R.string.weekly));
		cursor.newRow().add(4).add(activity.getString(R.string.monthly));
		cursor.newRow().add(5).add(activity.getString(R.string.yearly));

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(), 
				android.R.layout.simple_spinner_item, cursor, 
				new String[] {"text"}, 
				new int[] {android.R.id.text1}, 0);						

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeat.setAdapter(adapter);
		repeat.setSelection(cron2position(cron));
		
		final GregorianCalendar dueDate = new GregorianCalendar();
		if(due > 0) dueDate.setTimeInMillis(due);			
		date.setText(mDate.format(dueDate.getTime()));
		time.setText(mTime.format(dueDate.getTime()));
		
		date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseDate(dueDate, date);
			}
		});
		
		time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseTime(dueDate, time);
			}
		});
		
		return new AlertDialog.Builder(getSherlockActivity())
				.setInverseBackgroundForced(true)
				.setView(view)
				.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String cron = position2cron(repeat.getSelectedItemPosition(), dueDate);
						new SetDueDate(mId, cron, dueDate.getTimeInMillis(), box.isChecked()).execute();
					}
				}).setNegativeButton(R.string.clear, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ClearDueDate(mId).execute();
					}
				}).show();
	}
	
	/**
	 * Opens a 24-hour time picker at the calendar's current hour and minute. On confirm it writes
	 * both into the shared calendar and updates the button text.
	 */
	public void chooseTime(final Calendar date, final TextView text)
	{
		TimePickerDialog dialog = new TimePickerDialog(getSherlockActivity(), new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute)
			{
				date.set(Calendar.HOUR_OF_DAY, hour);
				date.set(Calendar.MINUTE, minute);
				text.setText(mTime.format(date.getTime()));
			}
		}, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);

		dialog.show();
	}

	/**
	 * DatePicker months are 0-based like Calendar.MONTH, so the picked month is copied without
	 * adjustment.
	 */
	public void chooseDate(final Calendar date, final TextView text)	
	{
		DatePickerDialog dialog = new DatePickerDialog(getSherlockActivity(), new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				date.set(Calendar.YEAR, year);
				date.set(Calendar.MONTH, month);
				date.set(Calendar.DAY_OF_MONTH, day);
				text.setText(mDate.format(date.getTime()));
			}
		}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

		dialog.show();
	}
	
	/**
	 * Maps a repeat spinner position to a cron string that Cron builds from the due calendar.
	 * Position 0, or any position outside 1 to 5, gives an empty string, which cron2position maps
	 * back to 0.
	 */
	public String position2cron(int position, Calendar due) {
		switch(position) {
			case 1: return Cron.daily(due);
			case 2: return Cron.everyWeekday(due);
			case 3: return Cron.weekly(due);
			case 4: return Cron.monthly(due);
			case 5: return Cron.yearly(due);
			default: return "";
		}
	}

	public int cron2position(ContentValues task) {
		return cron2position(task.getAsString("cron"));
	}
	
	/**
	 * Works out the repeat position from the shape of the space-separated fields. Only a string
	 * with seven fields whose last field is "*" counts as repeating; anything else returns 0,
	 * including the empty string that ClearDueDate and position 0 store.
	 */
	public int cron2position(String cron) {
		String params[] = cron.split(" ");

		if(params.length == 7 && params[6].equalsIgnoreCase("*"))
		{
			// The checks run in order, so each later one applies only when the earlier ones
			// failed. Example: for "0 0 9 ? * ABCDEFG *", field 3 is not "*" and field 5 has seven
			// characters, so the result is 2.
			if (params[3].equalsIgnoreCase("*"))
			{
				return 1;
			}
			else if (params[5].length() == 7)
			{
				return 2;
			}
			else if (!params[5].equalsIgnoreCase("?"))
			{
				return 3;
			}
			else if (params[4].equalsIgnoreCase("*"))
			{
				return 4;
			}
			else
			{
				return 5;
			}
		}
		return 0;
	}
	
	public class SetDueDate extends AsyncTask<Void,Void,Void>
	{
		/**
		 * Values captured at construction; this mId shadows the fragment's field of the same name.
		 */
		long mId;
		String mCron;
		long mDue;
		boolean mNotify;
		
		public SetDueDate(long id, String cron, long due, boolean notify) {
			mId = id;
			mCron = cron;
			mDue = due;
			mNotify = notify;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DB db = DB.getDB();
			ContentValues task = new ContentValues();
			task.put("cron", mCron );
			task.put("due", mDue);
			// Stored as _TRUE or _FALSE to match the checks when loading.
			task.put("notify", mNotify ? DB.Task._TRUE : DB.Task._FALSE);
			db.task.update(mId, task);
			return null;
		}
	}
	
	public class ClearDueDate extends AsyncTask<Void,Void,Void>
	{
		long mId;
		
		public ClearDueDate(long id) {
			mId = id;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sets due to 0, which loadDueDate shows as no due date. Sets cron to empty, which
			// cron2position maps to 0, and turns notify off.
			DB db = DB.getDB();
			ContentValues task = new ContentValues();
			task.put("cron", "");
			task.put("due", 0);
			task.put("notify", DB.Task._FALSE);
			db.task.update(mId, task);
			return null;
		}
	}

	/**
	 * Reads one task row by id off the UI thread into a ContentValues that maps each column name
	 * to its string value.
	 */
	public class LoadTask extends AsyncTask<Long,Void,ContentValues>
	{
		@Override
		protected ContentValues doInBackground(Long... params) {
			DB db = DB.getDB();
			Cursor c = db.task.get(params[0]);
			// A null cursor yields null, which leaves mTask null, so the menu actions that check
			// it stay inactive.
			if(null != c)
			{
				c.moveToFirst();
				ContentValues task = new ContentValues(c.getColumnCount());
				for(int i = 0; i < c.getColumnCount(); i++)
				{
					task.put(c.getColumnName(i), c.getString(i));
				}
				c.close();
				return task;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ContentValues result) {
			super.onPostExecute(result);
			// mTask is updated even when the views are not filled, so the menu actions always see
			// the latest row read.
			mTask = result;
			// The views are filled only when isInLayout() reports true and a row was read.
			if(isInLayout() && null != result)
				load(result);
		}
	}
}
