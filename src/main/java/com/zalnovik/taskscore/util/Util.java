/*
 * Runs list and task database work off the UI thread through AsyncTask subclasses that all use the
 * DB singleton, and builds the add-task dialog on top of them. The list-id overload of
 * showNewTaskDialog runs LoadLists with the Inbox included, finds the spinner position of the
 * chosen list in the background, then shows the dialog through the cursor overload on the UI
 * thread. Pressing Add starts NewTask with the chosen row's _id. Helpers for install-prefixed ids,
 * in-memory cursor copies and share intents sit alongside.
 */
package com.zalnovik.taskscore.util;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;

import java.util.Random;

public class Util {
	/**
	 * Builds an in-memory cursor with _id and name columns from every stored list, the shape a
	 * cursor adapter needs.
	 */
	public static class LoadLists extends AsyncTask<Void, Void, MatrixCursor> {
		boolean mInbox = false;
		Context mContext;
		
		public LoadLists(Context context) {
			mContext = context;
		}
		
		/**
		 * Must be called before execute, since doInBackground reads the flag; returns this so the
		 * calls chain.
		 */
		public LoadLists includeInbox() {
			mInbox = true;
			return this;
		}
		
		@Override
		protected MatrixCursor doInBackground(Void... params) {
			Cursor lists = DB.getDB().list.all();
			MatrixCursor m = new MatrixCursor(new String[]{"_id","name"});
			
			if (mInbox) {
				// The Inbox row always comes before the stored lists.
				m.newRow()
					.add(DB.List.INBOX)
					.add(mContext.getString(R.string.inbox));
			}
			
			// A null or empty list cursor leaves only the Inbox row, or no rows at all.
			if (lists != null && lists.moveToFirst()) {
				final int nameIndex = lists.getColumnIndex("name");
				final int idIndex = lists.getColumnIndex("_id");

				
				do {
					m.newRow()
						.add(lists.getLong(idIndex))
						.add(lists.getString(nameIndex));
				} while(lists.moveToNext());
			}
			
			// Values were already added to the MatrixCursor, so the source can be closed before
			// returning.
			if (lists != null) {
				lists.close();
			}
			
			return m;
		}
	}
	
	public static class NewTask extends AsyncTask <Void, Void, Long> {
		String mTask;
		long mList;
		boolean mToday = false;
		
		public NewTask(String task, long list){
			super();
			mTask = task;
			mList = list;
		}
		
		public NewTask setToday(boolean today) {
			mToday = today;
			return this;
		}
		
		@Override
		protected Long doInBackground(Void... params) {
			FlurryAgent.logEvent("NewTask");
			DB db = DB.getDB();
			long id = db.task.create(mList, mTask);
			
			// Today is applied by a toggle on the new task, which needs the id returned by create.
			if(mToday){
				db.task.toggleToday(id);
			}
			
			return id;
		}
	}

	
	public static void showNewTaskDialog(final Context context, final long selectedList, final boolean today) {
		LoadLists load = new LoadLists(context) {
			// Stays 0 when the selected id is absent, so the spinner then opens on the first row.
			int position = 0;
			
			@Override
			protected MatrixCursor doInBackground(Void... params) {
				MatrixCursor m = super.doInBackground(params);
				
				m.moveToFirst();
				
				int colid = m.getColumnIndex("_id");
				int i=0;
				
				while (!m.isAfterLast()) {
					// For rows [INBOX, 3, 7] and selectedList 7 the loop stops with position 2.
					if (selectedList == m.getLong(colid)) {
						position = i;
						break;
					}
					i++;
					m.moveToNext();
				}
				
				m.moveToFirst();
				
				return m;
			}
			
			@Override
			protected void onPostExecute(MatrixCursor result) {
				// Runs on the UI thread, so the dialog is built there with the cursor and position
				// found in the background.
				showNewTaskDialog(mContext, result, position, today);
			}
		};
		
		load.includeInbox().execute();
	}
	
	public static AlertDialog showNewTaskDialog(final Context context, final Cursor lists, final int position, final boolean today) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = layoutInflater.inflate(R.layout.newtaskdialog, null);
		
		final EditText taskbox = (EditText)dialogLayout.findViewById(R.id.task);
		final Spinner listsspinner =(Spinner)dialogLayout.findViewById(R.id.lists);
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				context,
				android.R.layout.simple_spinner_item, lists,
				new String[] { "name" },
				new int[] { android.R.id.text1 }, 0);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		listsspinner.setAdapter(adapter);
		listsspinner.setSelection(position);
		
		
		return new AlertDialog.Builder(context)
			.setInverseBackgroundForced(true)
			.setTitle(R.string.task)
			.setView(dialogLayout)
			.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String task = taskbox.getText().toString();
					// Blank text adds nothing; getSelectedItemId gives the _id of the chosen
					// cursor row, which is the list id.
					if (task.length()!=0) {
						(new Util.NewTask(task, listsspinner.getSelectedItemId())).setToday(today).execute();
					}
				}
			})
			.setNegativeButton(R.string.close, null)
			.show();
	}
	
	/**
	 * Takes the task id as the execute argument and reads only ids[0]; ToggleDone below follows
	 * the same rule.
	 */
	public static class ToggleToday extends AsyncTask<Long, Void, Void> {
		@Override
		protected Void doInBackground(Long... ids) {
			DB.getDB().task.toggleToday(ids[0]);

			return null;
		}
	}
	
	public static class ToggleDone extends AsyncTask<Long, Void, Void> {
		@Override
		protected Void doInBackground(Long... ids) {
			DB.getDB().task.done(ids[0]);

			return null;
		}
	}

	/**
	 * Expects execute(taskId, priority): params[0] picks the task and params[1] is stored in its
	 * priority column.
	 */
	public static class ChangePriority extends AsyncTask<Long, Void, Void> {
		
		@Override
		protected Void doInBackground(Long... params) {
			ContentValues c = new ContentValues();
			c.put("priority", params[1]);
			
			DB.getDB().task.update(params[0], c);

			return null;
		}
	}

	// Random id with a per-install prefix kept in the upper 32 bits
	public static long uuid(final Context context) {
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	        Random r = new Random();
	        // The prefix is a random int shifted into the upper 32 bits, made positive, and is
	        // saved under uuid_prefix the first time only.
	        long id = Math.abs(settings.getLong("uuid_prefix", ((long) r.nextInt() << 32)));

	        if (!settings.contains("uuid_prefix")) settings.edit().putLong("uuid_prefix", id).commit();

	        // The random default above matters only on the first call; afterwards the saved prefix
	        // is read. The low part is at most 2^31, below the 2^32 step between prefixes, e.g.
	        // prefix 4294967296 plus 42 gives 4294967338.
	        return Math.abs((long) r.nextInt()) + id;
	}

	/**
	 * Copies every row of c into a MatrixCursor with the same column names, reading each value as
	 * a string. A null cursor gives null and an empty one an empty copy; c is left open and past
	 * its last row.
	 */
	public static MatrixCursor Cursor2Mem(final Cursor c) {
		if(c!=null) {
			MatrixCursor mem = new MatrixCursor(c.getColumnNames());
			final int cc = mem.getColumnCount();
			MatrixCursor.RowBuilder row;

			if(c.moveToFirst()) {
				do {
					row = mem.newRow();

					for (int i=0; i<cc; i++) row.add(c.getString(i));
				} while(c.moveToNext());
			}

			return mem;

		} else return null;
	}

	/**
	 * Builds an ACTION_SEND intent carrying the subject and body as plain text.
	 */
	public static Intent shareIntent(String subject, String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);

		return sendIntent;
	}

	public static void strictMode(final boolean v) {
	}
	
}
