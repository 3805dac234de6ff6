/*
 * Stores task lists, tasks and a change log in one SQLite database, reached through a single
 * shared instance that init creates and getDB returns. The inner classes List, Task and
 * ActivityLog all use the outer instance's open database handle and context. Their create and
 * update methods stamp a "last" time and send the change as an Intent, first synchronously through
 * LocalBroadcastManager and then as a system broadcast limited to this package. Each list row
 * keeps the order of its tasks as a space-separated id string, which Task methods update when
 * tasks are created, moved, deleted or listed. ActivityLog turns a row into JSON, and apply
 * replays such records so that only newer rows overwrite stored ones. getDB returns null until
 * init has run once.
 */
package com.zalnovik.taskscore.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.util.Util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;

public class DB {
	
	/**
	 * Application context kept so getDB can build a new instance after close has cleared
	 * sInstance.
	 */
	private static Context sContext;
	
	/**
	 * The shared instance; null before init and again after close.
	 */
	private static DB      sInstance;
	/**
	 * Database file name and schema version handed to SQLiteOpenHelper; onUpgrade is empty, so
	 * raising VERSION leaves existing tables as they are.
	 */
	private static String  NAME         = "database_reborn";
	private static int     VERSION      = 1;
	/**
	 * Accessors for the three tables, set by open; they stay null until open has run.
	 */
	public  List           list;
	public  Task           task;
	public  ActivityLog    log;
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context  mContext;

	/**
	 * Only the first call builds the instance. The instance keeps the context passed in, while
	 * sContext holds that context's application context for later reopening.
	 */
	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sContext = context.getApplicationContext();
			sInstance = new DB(context).open();
		}
	}

	/**
	 * After close, the next call reopens with the stored application context; if init never ran,
	 * sContext is null and this returns null.
	 */
	public static synchronized DB getDB() {
		if (sInstance == null && sContext != null) {
			init(sContext);
		}

		return sInstance;
	}

	protected DB(Context context) {
		mContext = context;
	}

	/**
	 * getWritableDatabase runs DatabaseHelper.onCreate on first use, so the tables exist before
	 * the accessors are built. The accessors must be created after mDb is set because each of them
	 * uses it.
	 */
	protected DB open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		list = new List();
		task = new Task();
		log = new ActivityLog();
		return this;
	}
	
	public boolean isOpen() {
		return mDb.isOpen();
	}

	/**
	 * Clearing sInstance makes the next getDB open a fresh instance; a second call finds sInstance
	 * null and does nothing.
	 */
	public synchronized void close() {
		if (DB.sInstance != null) {
			mDb.close();
			mDbHelper.close();
			DB.sInstance = null;
		}
	}

	/**
	 * Append-only table of tagged text entries, each with its creation time; every entry written
	 * by log(String, String) is also broadcast as ACTION_LOGGED.
	 */
	public class ActivityLog {
		public static final String ROWID = "_id";
		public static final String CREATED = "created";
		public static final String TAG = "tag";
		public static final String DATA = "data";
		private static final String TABLE = "log";
		public static final String CREATE =
			"create table " + TABLE + " ( " + ROWID + " integer primary key autoincrement, " +
			CREATED + " integer not null, " +
			TAG + " text, " +
			DATA + " text " +
			" );";
		public static final String ACTION_LOGGED =
			"com.zalnovik.tasks.ACTION_LOG_LOGGED";

		/**
		 * The same ContentValues that were inserted travel in the "values" extra.
		 * sendBroadcastSync runs local receivers before the system broadcast is sent.
		 */
		public void log(String tag, String data) {
			long now = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put(CREATED, now);
			values.put(TAG, tag);
			values.put(DATA, data);

			mDb.insert(TABLE, null, values);

			Intent i = new Intent(DB.ActivityLog.ACTION_LOGGED);
			i.setPackage(mContext.getPackageName());
			i.putExtra("values", values);

			LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(i);
			mContext.sendBroadcast(i);
		}
		
		/**
		 * Builds {"time","item","data"} from the current row of a task or list and writes it under
		 * tag "db". The get methods return a cursor already on its first row, so columns are read
		 * without moving. Text columns, _id and the task "list" column are stored as JSON strings
		 * and the rest as longs. For example, task 12 in list 3 gives data
		 * {"_id":"12","list":"3","due":0,...}. A list cursor has no "list" column, so listcol is
		 * -1 and matches no index.
		 */
		public void log(String item, long id) {
			JSONObject log = new JSONObject();
			JSONObject data = new JSONObject();
			SQLiteCursor c = null;
			if (item.equals("task")) {
				c = (SQLiteCursor)task.get(id);
			} else
			if (item.equals("list")) {
				c = (SQLiteCursor)list.get(id);
			}

			int idcol = c.getColumnIndex(DB.Task.ROWID);
			int listcol = c.getColumnIndex(DB.Task.LIST);

			try {
				log.put("time", System.currentTimeMillis());
				log.put("item", item);

				for(int i = 0; i < c.getColumnCount(); ++i) {
					if (c.isString(i) || i == idcol || i == listcol) {
						data.put(c.getColumnName(i), c.getString(i));
					} else {
						data.put(c.getColumnName(i), c.getLong(i));
					}
				}

				log.put("data", data);
				c.close();

			} catch (JSONException e) {
				c.close();
			} catch (Throwable e) {
				c.close();
				throw e;
			}

			log("db", log.toString());
		} 

		/**
		 * Replays entries written by log(String, long). JSON strings, including the string ids, go
		 * in as String and every other value is read through optLong. createOrUpdateNewer later
		 * reads _id and last with getAsLong, which also accepts such numeric strings. Entries
		 * whose item is neither "task" nor "list" change nothing.
		 */
		public void apply(JSONArray logs) {
			for(int i = 0; i < logs.length(); ++i) {
				JSONObject l = logs.optJSONObject(i);
				String item = l.optString("item");
				JSONObject data = l.optJSONObject("data");
				ContentValues values = new ContentValues();
				Iterator<?> keys = data.keys();

				while(keys.hasNext()) {
					String key = (String)keys.next();
					if (data.opt(key) instanceof String) {
						values.put(key, data.optString(key));
					} else {
						values.put(key, data.optLong(key));
					}
				}
	
				if (item.equals("task")) {
					task.createOrUpdateNewer(values);
				} else
				if (item.equals("list")) {
					list.createOrUpdateNewer(values);
				}
			}
		}
		
		/**
		 * Returns every entry created at or after the timestamp, of any tag, oldest first.
		 */
		public Cursor get(long timestamp) {
			return get(timestamp, null);
		}
		
		/**
		 * Both forms sort by CREATED ascending. The tag is bound as an argument, and Locale.US
		 * keeps the formatted timestamp in ASCII digits.
		 */
		public Cursor get(long timestamp, String tag) {
			Cursor cursor;
			if (tag == null) {
				String where = String.format(Locale.US, "%s >= %d",
					CREATED, timestamp);
				cursor = mDb.query(TABLE, null, where, null, null, null, CREATED);
			} else {
				String where = String.format(Locale.US, "%s = ? and %s >= %d",
					TAG, CREATED, timestamp);
				cursor = mDb.query(TABLE, null, where, new String[] {tag}, null, null, CREATED);
			}

			return cursor;
		}

		/**
		 * Removes every entry of every tag.
		 */
		public void clear() {
			mDb.delete(TABLE, null, null);
		}
		
		public void clear(String tag) {
			mDb.delete(TABLE, TAG+"=?", new String[]{ tag });
		}

	}

	/**
	 * Creates all three tables on the first open of the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(List.CREATE);
			db.execSQL(Task.CREATE);
			db.execSQL(ActivityLog.CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	/**
	 * Stores the lists. TASKS holds the ids of a list's tasks in display order, separated by
	 * single spaces, and most methods here read or rewrite that string.
	 */
	public class List {
		/**
		 * Fixed negative ids for built-in lists. Rows for INBOX and TODAY are created on demand by
		 * get, name, addTask and tasks(long, String). all() without deleted rows returns only ids
		 * above zero, so none of these appear there.
		 */
		public static final long INBOX     = -2L;
		public static final long TODAY     = -3L;
		public static final long COMPLETED = -4L;
		public static final long SCHEDULED = -5L;

		public static final String ROWID    = "_id";
		public static final String CREATED  = "created";
		public static final String LAST     = "last";
		public static final String NAME     = "name";
		public static final String STATE    = "state";
		/**
		 * Text written into STATE to mark a row as deleted; the row itself stays in the table.
		 */
		public static final String _DELETED = "deleted";
		public static final String TASKS    = "tasks";
		private static final String TABLE   = "lists";
		public static final String CREATE  =
			"create table " + TABLE + " ( " + ROWID + " integer primary key autoincrement, " +
			CREATED + " integer not null, " +
			LAST + " integer not null, " +
			NAME + " text not null, " +
			STATE + " text not null default '', " +
			TASKS + " text not null default '' " +
			" );";
		public static final String ACTION_CREATED = 
			"com.zalnovik.tasks.ACTION_LIST_CREATED";
		public static final String ACTION_UPDATED = 
			"com.zalnovik.tasks.ACTION_LIST_UPDATED";

		/**
		 * The row id comes from Util.uuid. insert returns the new row id, or -1 if the insert
		 * fails, and that value is both broadcast and returned.
		 */
		public long create(String name) {
			long now = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put(LAST, now);
			values.put(CREATED, now);
			values.put(NAME, name);
			values.put(ROWID, Util.uuid(mContext));

			long id = mDb.insert(TABLE, null, values);

			Intent i = new Intent(ACTION_CREATED);
			i.setPackage(mContext.getPackageName());
			i.putExtra("values", values);
			i.putExtra("id", id);

			LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(i);
			mContext.sendBroadcast(i);

			return id;
		}
		
		/**
		 * Inserts the values as given, with no timestamps and no broadcast.
		 */
		public long createraw(ContentValues values) {
			return mDb.insert(TABLE, null, values);
		}

		/**
		 * The name comes from string resources. This is only called when the row is missing,
		 * because a second insert with the same fixed id would break the primary key and insert
		 * nothing.
		 */
		public void createToday() {
			long now = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put(LAST, now);
			values.put(CREATED, now);
			values.put(NAME, mContext.getResources().getString(R.string.today));
			values.put(ROWID, TODAY);

			mDb.insert(TABLE, null, values);
		}
		
		public void createInbox() {
			long now = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put(LAST, now);
			values.put(CREATED, now);
			values.put(NAME, mContext.getResources().getString(R.string.inbox));
			values.put(ROWID, INBOX);

			mDb.insert(TABLE, null, values);
		}

		/**
		 * Returns a cursor on the first row, or null if there is none. A missing INBOX or TODAY
		 * row is created and queried again once, so those ids always yield a row. The caller
		 * closes the cursor.
		 */
		public Cursor get(long id) {
			Cursor result = mDb.query(TABLE, null, ROWID + "=" + id, null, null, null, null, null);

			if (result != null && result.moveToFirst()) {
			} else {
				if (result != null) {
					result.close();
				}
			
				result = null;

				if (id == INBOX) {
					createInbox();
					result = get(id);
				} else
				if (id == TODAY) {
					createToday();
					result = get(id);
				}
			}
			return result;
		}

		/**
		 * Same lookup as get but returns only the name; it is null for any other missing id.
		 */
		public String name(long id) {
			Cursor result = mDb.query(TABLE, new String[] { NAME }, ROWID + "=" + id, null, null, null, null, null);

			String name = null;

			if (result != null && result.moveToFirst()) {
				name = result.getString(0);
			} 

			if (result != null) {
				result.close();
			}

			if (name == null && id == INBOX) {
				createInbox();
				name = name(id);
			} else 
			if (name == null && id == TODAY) {
				createToday();
				name = name(id);
			}

			return name;
		}

		/**
		 * Adds LAST to the caller's ContentValues, so the broadcast and the caller both see the
		 * new timestamp.
		 */
		public void update(long id, ContentValues values) {
			values.put(LAST, System.currentTimeMillis());

			mDb.update(TABLE, values, ROWID + "=" + id, null);

			Intent i = new Intent(ACTION_UPDATED);
			i.setPackage(mContext.getPackageName());
			i.putExtra("values", values);
			i.putExtra("id", id);

			LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(i);
			mContext.sendBroadcast(i);
		}
		
		/**
		 * Writes the values without stamping LAST and without a broadcast.
		 */
		public void updateraw(long id, ContentValues values) {
			mDb.update(TABLE, values, ROWID + "=" + id, null);
		}
		
		/**
		 * Inserts when the id is unknown; otherwise it updates only if the stored last is older.
		 * For example, stored last 100 and incoming 150 updates the row, while incoming 90 matches
		 * no row and nothing changes. values must hold both ROWID and LAST.
		 */
		public void createOrUpdateNewer(ContentValues values) {
			long id = values.getAsLong(ROWID);
			long last = values.getAsLong(LAST);
			Cursor exists = mDb.query(TABLE, null, ROWID + "=" + id, null, null, null, null, null);
			
			if (exists == null || exists.getCount() == 0) {
				mDb.insert(TABLE, null, values);
			} else {
				String where = String.format(Locale.US, "%s = %d AND %s < %d",
					ROWID, id, LAST, last);

				mDb.update(TABLE, values, where, null);
			}

			if (exists != null) {
				exists.close();
			}
		}

		/**
		 * Puts the task id at the front of the list's order string. For example, "5 3" plus task 7
		 * gives "7 5 3". For a missing TODAY or INBOX row, the row is created and the call repeats
		 * once.
		 */
		public void addTask(long list, long task) {
			Cursor result = mDb.query(TABLE, new String[] { TASKS }, ROWID + "=" + list, null, null, null, null);

			if (result != null && result.moveToFirst()) {
				String tasks = result.getString(0);
	
				ContentValues values = new ContentValues();
				values.put(TASKS, task + " " + tasks); 
				// Trim removes the trailing space when the list was empty: "" plus task 7 gives "7
				// ", which is stored as "7".
				values.put(TASKS, values.getAsString(TASKS).trim());
	
				update(list, values);
			} else {
				if (list == TODAY) {
					createToday();
					addTask(list, task);	
				} else 
				if (list == INBOX) {
					createInbox();
					addTask(list, task);
				}
			}

			result.close();
		}

		/**
		 * Moves the id to the given index in the order string. For example, "7 5 3" with task 3
		 * and position 0 removes "3" to leave [7, 5], then inserts it to give "3 7 5". position
		 * must be no larger than the count left after removal, or LinkedList.add throws.
		 */
		public void moveTask(long list, long task, int position) {
			Cursor result = mDb.query(TABLE, new String[] { TASKS }, ROWID + "=" + list, null, null, null, null);

			if (result != null && result.moveToFirst()) {
				String value = result.getString(0).trim();
				if (value.length() == 0) {
					result.close();
					return;
				}

				LinkedList<String> tasks = new LinkedList<String>();

				for (String t : value.split(" ")) {
					tasks.add(t);					
				}

				// Ids are compared as decimal text; only the first match is removed. An id that is
				// not present is inserted anyway.
				tasks.remove(""+task);
				tasks.add(position, ""+task);
			
				ContentValues values = new ContentValues();
				values.put(TASKS, TextUtils.join(" ", tasks));

				update(list, values);
			}

			if (result != null) {
				result.close();
			}
		}

		/**
		 * Removal runs before the add, so moving a task within the same list leaves it at the
		 * front.
		 */
		public void changeTaskList(long from_id, long to_id, long id) {
			removeTask(from_id, id);
			addTask(to_id, id);
		}

		/**
		 * Drops the first matching id from the order string. An empty string returns early, with
		 * no write and no broadcast.
		 */
		public void removeTask(long list, long task) {
			Cursor result = mDb.query(TABLE, new String[] { TASKS }, ROWID + "=" + list, null, null, null, null);

			if (result != null && result.moveToFirst()) {
				String value = result.getString(0).trim();
				if (value.length() == 0) {
					result.close();
					return;
				}

				LinkedList<String> tasks = new LinkedList<String>();

				for (String t : value.split(" ")) {
					tasks.add(t);					
				}

				tasks.remove(""+task);
				
				ContentValues values = new ContentValues();
				values.put(TASKS, TextUtils.join(" ", tasks).trim());

				update(list, values);
			}

			if (result != null) {
				result.close();
			}
		}

		/**
		 * Parses the order string into ids. A missing row or an empty string gives an empty list,
		 * and every token must parse as a long.
		 */
		public java.util.List<Long> tasks(long list) {
			Cursor result = mDb.query(TABLE, new String[] { TASKS }, ROWID + "=" + list, null, null, null, null);
			LinkedList <Long>tasks = new LinkedList <Long>();

			if (result != null && result.moveToFirst()) {
				String value = result.getString(0).trim();
				if (value.length() > 0) {
					for (String t : value.split(" ")) {
						tasks.add(Long.parseLong(t));
					}
				}
			}

			if (result != null) {
				result.close();
			}

			return tasks;
		}

		/**
		 * Joins the ids with single spaces and stores them through the string form.
		 */
		public void tasks(long list, java.util.List<Long> tasks) {
			tasks(list, TextUtils.join(" ", tasks));
		}

		/**
		 * Replaces the whole order string. For INBOX and TODAY the row is created first, because
		 * update on a missing row changes nothing.
		 */
		public void tasks(long list, String tasks) {
			ContentValues values = new ContentValues();
			values.put(TASKS, tasks);

			if (list == INBOX || list == TODAY) {
				Cursor result = mDb.query(TABLE, new String[] {TASKS}, ROWID + "=" + list, null, null, null, null);
				if (result == null || !result.moveToFirst()) {
		 			if (list == INBOX) {
						createInbox();
					}
					if (list == TODAY) {
						createToday();
					}
				}
				if (result != null) {
					result.close();
				}	
			}

			update(list, values);
		}

		public void rename(long id, String name) {
			ContentValues values = new ContentValues();
			values.put(NAME, name);

			update(id, values);
		}

		/**
		 * Soft-deletes the list and empties its order string, then marks every remaining task in
		 * it as deleted through task.deleteList.
		 */
		public void delete(long id) {
			ContentValues values = new ContentValues();
			values.put(STATE, _DELETED);

			values.put(TASKS, "");
			update(id, values);

			task.deleteList(id);
		}

		public Cursor all() {
			return all(false);
		}

		/**
		 * Sorted by name. Leaving out deleted rows also leaves out every id of zero or below,
		 * which hides the built-in lists.
		 */
		public Cursor all(boolean with_deleted) {
			if (with_deleted) {
				return mDb.query(TABLE, null, null, null, null, null, NAME);
			} else {
				return mDb.query(TABLE, null, STATE+" <> ? and " + ROWID + ">0", new String[] {_DELETED}, null, null, NAME);		
			}
		}

	}

	/**
	 * Stores tasks. COMPLETED is 0 while open and otherwise the completion time, TODAY holds the
	 * local midnight of the day the task was marked, and DUE is a time in milliseconds, with 0
	 * meaning none.
	 */
	public class Task {

		public static final String ROWID       = "_id";
		public static final String CREATED     = "created";
		public static final String LAST        = "last";
		public static final String LIST        = "list";
		public static final String TITLE       = "title";
		public static final String DESCRIPTION = "description";
		public static final String TODAY       = "today";
		public static final String COMPLETED   = "completed";
		public static final String DUE         = "due";
		public static final String PRIORITY    = "priority";
		public static final String STATE       = "state";
		public static final String NOTIFY      = "notify";
		public static final String CRON        = "cron";
		public static final String _DELETED    = "deleted";
		private static final String TABLE = "tasks";
		public static final String CREATE =
			"create table " + TABLE + " ( " + ROWID + " integer primary key autoincrement, " +
			COMPLETED + " integer not null default 0, " +
			CREATED + " integer not null, " +
			CRON + " text not null default '', " +
			DESCRIPTION + " text not null default '', " +
			DUE + " integer not null default 0, " +
			LAST + " integer not null, " +
			LIST + " integer not null, " +
			NOTIFY + " integer default 0, " +
			PRIORITY + " integer not null default 5, " +
			STATE + " text not null default '', " +
			TITLE + " text not null, " +
			TODAY + " integer not null default 0 " +
			" );";
		public static final String ACTION_CREATED = 
			"com.zalnovik.tasks.ACTION_TASK_CREATED";
		public static final String ACTION_UPDATED = 
			"com.zalnovik.tasks.ACTION_TASK_UPDATED";
		
		/**
		 * Values for flag and priority columns; the table's default priority 5 equals _STANDARD.
		 */
		public static final int _FALSE    = 0;
		public static final int _TRUE     = 1;
		public static final int _LOW      = 4;
		public static final int _STANDARD = 5;
		public static final int _HIGH     = 6;
		/**
		 * Alias given to the per-list count column in tasksLeft.
		 */
		public static final String LEFT = "left";

		public Cursor all() {
			return all(false);
		}

		/**
		 * Sorted by title. The deleted-free form keeps ids of zero and above.
		 */
		public Cursor all(boolean with_deleted) {
			if (with_deleted) {
				return mDb.query(TABLE, null, null, null, null, null, TITLE);
			} else {
				return mDb.query(TABLE, null, STATE+" <> ? and " + ROWID + ">=0", new String[] {_DELETED}, null, null, TITLE);
			}
		}

		/**
		 * With reorder true, this returns every row of the list, deleted and completed included,
		 * in no set order. Otherwise it keeps tasks that are not deleted and are either open or
		 * completed since local midnight. The saved order is then reconciled: ids no longer shown
		 * are dropped and newly shown ids go in front. For example, saved "4 2 9" with rows 2, 4,
		 * 6 becomes [6, 4, 2]. The order is rewritten, with a broadcast, only when it changed.
		 */
		public Cursor list(long id, boolean reorder) {
			Cursor result;
		
			if (reorder) {
				result = mDb.query(TABLE, null, LIST + "=" + id, null, null, null, null);
			} else {
				Calendar today = new GregorianCalendar();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
					
				String where = String.format(Locale.US, "%s = %d and %s <> ? and (%s = 0 or %s >= %d)",
					LIST, id,
					STATE,
					COMPLETED, COMPLETED, today.getTimeInMillis());

				Cursor c = mDb.query(TABLE, null, where, new String[] {_DELETED}, null, null, null);

				java.util.List<Long> tasks = list.tasks(id);
				String tasks_str_old = TextUtils.join(" ", tasks);
			
				if (c.moveToFirst()) {
					LinkedList<Long> present = new LinkedList<Long>();

					do {
						present.add(c.getLong(c.getColumnIndex(ROWID)));
					} while(c.moveToNext());
					tasks.retainAll(present);
					present.removeAll(tasks);
					tasks.addAll(0, present);

					if (!tasks_str_old.equalsIgnoreCase(TextUtils.join(" ", tasks))) {
						list.tasks(id, tasks);
					}
				}

				// When the query found no rows, the saved order is passed unchanged.
				result = new SortedCursor(c, tasks);
			}

			return result;
		}

		public Cursor list(long id) {
			return list(id, false);
		}

		/**
		 * The ids are read before the update because the update's own condition excludes deleted
		 * rows, so afterwards it would match nothing. One ACTION_UPDATED goes out per task, all
		 * carrying the same values.
		 */
		public void deleteList(long id) {
			String where = LIST + "=" + id + " and " + STATE + " <> ?";

			Cursor c = mDb.query(TABLE, null, where, new String[] {_DELETED}, null, null, null);
			long ids[] = null;

			if (c != null && c.moveToFirst()) {
				ids = new long[c.getCount()];
				int index = c.getColumnIndex(ROWID);
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = c.getLong(index);
					c.moveToNext();
				} 
			}
			
			if (c != null) {
				c.close();
			}

			ContentValues values = new ContentValues();
			values.put(STATE, _DELETED);
			values.put(LAST, System.currentTimeMillis());

			mDb.update(TABLE, values, where, new String[]{ _DELETED });

			if (ids != null) {
				for(long id_ : ids) {
					Intent i = new Intent(ACTION_UPDATED);
					i.setPackage(mContext.getPackageName());
					i.putExtra("values", values);
					i.putExtra("id", id_);
	
					LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(i);
					mContext.sendBroadcast(i);
				}
			}
		}

		/**
		 * Inserts the values as given; the task is not added to any list's order and nothing is
		 * broadcast.
		 */
		public long createraw(ContentValues values) {
			return mDb.insert(TABLE, null, values);
		}

		/**
		 * Stamps CREATED, LAST and an id from Util.uuid into the caller's values. If CRON is
		 * present and DUE is in the past, DUE becomes the next Quartz fire time after now; for
		 * example, "0 0 9 * * ?" with due 0 gives the next 9:00. values holding CRON must also
		 * hold DUE. An expression that fails to parse is replaced by "".
		 */
		public long create(ContentValues values) {
			long now = System.currentTimeMillis();

			values.put(CREATED, now);
			values.put(LAST, now);
			values.put(ROWID, Util.uuid(mContext));

			if (values.containsKey(CRON) && values.getAsLong(DUE) < now) {
				try {
					CronExpression cron = new CronExpression(values.getAsString(CRON));
					Date d = cron.getNextValidTimeAfter(new GregorianCalendar().getTime());

					if (d != null)  {
						values.put(DUE, d.getTime());
					} 
				} catch(ParseException e) {
					values.put(CRON, "");
				}
			}

			long id = mDb.insert(TABLE, null, values);

			// Only tasks created with a LIST get their id put in front of that list's order
			// string.
			if (values.containsKey(LIST)) {
				list.addTask(values.getAsLong(LIST), id);
			}

			Intent i = new Intent(ACTION_CREATED);
			i.setPackage(mContext.getPackageName());
			i.putExtra("values", values);
			i.putExtra("id", id);

			LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(i);
			mContext.sendBroadcast(i);

			return id;
		}

		public long create(long list, String title) {	
			ContentValues values = new ContentValues();

			values.put(LIST, list);
			values.put(TITLE, title);

			return create(values);
		}

		/**
		 * Returns a cursor on the first row, or null when the id is unknown; the caller closes it.
		 */
		public Cursor get(long id) {
			Cursor result = mDb.query(TABLE, null, ROWID + "=" + id, null, null, null, null, null);

			if (result != null && result.moveToFirst()) {
			} else {
				if (result != null) {
					result.close();
				}
			
				result = null;
			}
			return result;
		}

		/**
		 * Stamps LAST and rolls a past DUE forward exactly as create does. This happens only when
		 * the values carry CRON, so an update without CRON keeps whatever DUE it was given.
		 */
		public void update(long id, ContentValues values) {
			long now = System.currentTimeMillis();

			values.put(LAST, now);

			if (values.containsKey(CRON) && values.getAsLong(DUE) < now) {
				try {
					CronExpression cron = new CronExpression(values.getAsString(CRON));
					Date d = cron.getNextValidTimeAfter(new GregorianCalendar().getTime());

					if (d != null)  {
						values.put(DUE, d.getTime());
					} 
				} catch(ParseException e) {
					values.put(CRON, "");
				}
			}

			mDb.update(TABLE, values, ROWID + "=" + id, null);

			Intent i = new Intent(ACTION_UPDATED);
			i.setPackage(mContext.getPackageName());
			i.putExtra("values", values);
			i.putExtra("id", id);

			LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(i);
			mContext.sendBroadcast(i);
		}	
		
		/**
		 * Writes the values without stamping LAST, without rolling cron and without a broadcast.
		 */
		public void updateraw(long id, ContentValues values) {
			mDb.update(TABLE, values, ROWID + "=" + id, null);
		}
		
		/**
		 * Same newer-wins rule as the list version: an unknown id is inserted, and a known id is
		 * updated only when its stored last is older than the incoming one.
		 */
		public void createOrUpdateNewer(ContentValues values) {
			long id = values.getAsLong(ROWID);
			long last = values.getAsLong(LAST);
			Cursor exists = mDb.query(TABLE, null, ROWID + "=" + id, null, null, null, null, null);
			
			if (exists == null || exists.getCount() == 0) {
				mDb.insert(TABLE, null, values);
			} else {
				String where = String.format(Locale.US, "%s = %d AND %s < %d",
					ROWID, id, LAST, last);

				mDb.update(TABLE, values, where, null);
			}

			if (exists != null) {
				exists.close();
			}
		}

		/**
		 * Updates the row's LIST first and then moves the id from the old order string to the
		 * front of the new one.
		 */
		public void changeList(long from, long to, long id) {
			ContentValues values = new ContentValues();
			values.put(LIST, to);
			update(id, values);
		
			list.changeTaskList(from, to, id);
		}

		/**
		 * Takes the id out of its list's order string before marking the row deleted; the row
		 * keeps its LIST value.
		 */
		public void delete(long id) {
			ContentValues values = new ContentValues();
			values.put(STATE, _DELETED);

			Cursor result = mDb.query(TABLE, new String[] { LIST }, ROWID + "=" + id, null, null, null, null, null);

			if (result != null && result.moveToFirst()) {
				long _list = result.getLong(0);

				list.removeTask(_list, id);
			}

			if (result != null) {
				result.close();
			}

			update(id, values);
		}
		
		/**
		 * Flips completion: an open task gets the current time and a completed one goes back to 0.
		 * Returns true when the task is now completed. An unknown id writes nothing and returns
		 * false.
		 */
		public boolean done(long id) {
			Cursor result = mDb.query(TABLE, new String[] {
				COMPLETED,
			}, ROWID + "=" + id, null, null, null, null, null);

			boolean done = true;

			if (result != null && result.moveToFirst()) {
				done = result.getLong(0) > 0;

				ContentValues values = new ContentValues();
				values.put(COMPLETED, done ? 0 : System.currentTimeMillis()); 

				update(id, values);
			}

			if (result != null) {
				result.close();
			}
			
			return !done;
		}

		/**
		 * A TODAY value from an earlier day counts as unmarked. For example, yesterday's midnight
		 * differs from today's, so the task gets today's midnight and true is returned. A task
		 * already marked for today is reset to 0 and false is returned.
		 */
		public boolean toggleToday(long id) {
			Calendar todayCalendar = new GregorianCalendar();

			todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
			todayCalendar.set(Calendar.MINUTE, 0);
			todayCalendar.set(Calendar.SECOND, 0);
			todayCalendar.set(Calendar.MILLISECOND, 0);
					
			long today = todayCalendar.getTimeInMillis();
			boolean current = false;

			Cursor result = mDb.query(TABLE, new String[] {
				TODAY, 
			}, ROWID + "=" + id, null, null, null, null, null);

			if (result != null && result.moveToFirst()) {
				current = result.getLong(0) != today;

				ContentValues values = new ContentValues();
				values.put(TODAY, current ? today : 0);

				update(id, values);
			}
			
			if (result != null) {
				result.close();
			}

			return current;
		}
	
		/**
		 * Selects tasks that are not deleted and are either marked for today, due today, overdue
		 * and open, or overdue and completed since midnight. Ids new to the saved TODAY order go
		 * first and the kept ones follow in saved order. For example, saved "8 3" with rows 3 and
		 * 5 gives [5, 3].
		 */
		public Cursor today() {
			Calendar todayCalendar = new GregorianCalendar();

			todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
			todayCalendar.set(Calendar.MINUTE, 0);
			todayCalendar.set(Calendar.SECOND, 0);
			todayCalendar.set(Calendar.MILLISECOND, 0);
			
			Calendar tomorrowCalendar = (Calendar)todayCalendar.clone();
			tomorrowCalendar.add(Calendar.DATE, 1);
			
			long today = todayCalendar.getTimeInMillis();
			long tomorrow = tomorrowCalendar.getTimeInMillis();

			String where = STATE+"<>? and " +
				"("+TODAY+"="+today+" or ( "+DUE+" >= "+today+
				" and " + DUE+" < "+ tomorrow +")" +
				" or (completed=0 and due<"+today+" and due>0)" +
				" or (completed>="+today+" and due<"+today+" and due>0)" +
				" )";

			String order = TODAY + " DESC, due";

			Cursor c = mDb.query(TABLE, null, where, new String[] {_DELETED}, null, null, order);
			Log.d("Tasks", "Tasks Today #"+c.getCount());

			if (c != null && c.moveToFirst()) {
				int size = c.getCount();
				LinkedList<Long> present = new LinkedList<Long>();

				int col = c.getColumnIndex(ROWID);
				for (int i = 0; i < size; ++i, c.moveToNext()) {
					present.add(c.getLong(col)); 
				}

				java.util.List<Long> tasks = list.tasks(DB.List.TODAY);
				String before = TextUtils.join(" ", tasks);

				tasks.retainAll(present);
				present.removeAll(tasks);
				present.addAll(tasks);

				// The order is written back, with a broadcast, only when the joined text changed.
				if (!before.equalsIgnoreCase(TextUtils.join(" ", present))) {
					list.tasks(DB.List.TODAY, present);
				}

				c = new SortedCursor(c, present);
			} 

			return c;
		}

		/**
		 * Counts open, non-deleted tasks that are marked for today or have a due time before
		 * tomorrow's midnight, overdue ones included. Unlike today(), it leaves out tasks
		 * completed today.
		 */
		public int todayLeft() {
			Calendar todayCalendar = new GregorianCalendar();

			todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
			todayCalendar.set(Calendar.MINUTE, 0);
			todayCalendar.set(Calendar.SECOND, 0);
			todayCalendar.set(Calendar.MILLISECOND, 0);
					
			long today = todayCalendar.getTimeInMillis();

			Calendar tomorrowCalendar = (Calendar)todayCalendar.clone();
			tomorrowCalendar.add(Calendar.DATE, 1);
			long tomorrow = tomorrowCalendar.getTimeInMillis();

			String where = COMPLETED+"=0 and " + STATE +"<>? and "+
				"("+TODAY+"="+today+" or ( "+DUE+" >0 and "+DUE+" < "+ tomorrow +")" +
				" )";

			Cursor c = mDb.query(TABLE, null, where, new String[] {_DELETED}, null, null, null);
			int size = c.getCount();
			c.close();

			return size;

		}

		/**
		 * Passes every non-deleted task that has a due time, together with the date, to DayCursor.
		 */
		public Cursor scheduled(Calendar date) {
			String where = DUE+">0 and " + STATE +"<>?";

			Cursor result = mDb.query(
				TABLE, 
				null, 
				where, new String[] {_DELETED}, 
				null, null, null);

			return new DayCursor(result, date);
		}
	
		/**
		 * Moves each non-deleted recurring task that is due before today to its next fire time and
		 * reopens it.
		 */
		public void refresh() {
			Calendar today = new GregorianCalendar();

			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			
			String where = String.format(Locale.US,
				"%s <> '' and %s <> ?",
				CRON, STATE);

			Cursor result = mDb.query(
				TABLE, 
				null,
				where, 
				new String[] {_DELETED}, 
				null,
				null,
				null);

			if (result == null || !result.moveToFirst()) {
				if (result != null) {
					result.close();
				}
				return;
			}

			int colCron = result.getColumnIndex(CRON);
			int colDue = result.getColumnIndex(DUE);
			int colId = result.getColumnIndex(ROWID);

			do {
				ContentValues values = new ContentValues();

				// Only tasks due before local midnight move on, so one due earlier today keeps its
				// time. The next time is taken from midnight on, and the task is reopened.
				if (result.getLong(colDue) < today.getTimeInMillis()) { 
					try {
						CronExpression cron = new CronExpression(result.getString(colCron));
						// getNextValidTimeAfter returns only times strictly later, so starting one
						// millisecond before midnight lets a fire time exactly at midnight count.
						Date d = cron.getNextValidTimeAfter(new Date(today.getTimeInMillis() - 1));

						if (d != null) {
							values.put(DUE, d.getTime());
							values.put(COMPLETED, 0);
						}
					} catch(ParseException e) {
						values.put(CRON, "");
						// DUE is carried along because update reads DUE whenever CRON is present.
						values.put(DUE, result.getLong(colDue));
					}
				}

				// Tasks due today or later, and expressions with no next fire time, leave values
				// empty, so they get no write and no broadcast.
				if (values.size() > 0) {
					update(result.getLong(colId), values);
				}
			} while(result.moveToNext());

			result.close();
		}

		/**
		 * The 50 most recently changed completed tasks that are not deleted, newest first.
		 */
		public Cursor completed() {
			return mDb.query(TABLE, null, 
				COMPLETED+">0 and "+STATE+"<>?",
				new String[] {_DELETED}, 
				null, null, 
				LAST+" DESC", "50");
		}

		/**
		 * Returns the open, non-deleted task with notify set whose due time is the earliest still
		 * in the future, with the cursor on that row, or null when there is none.
		 */
		public Cursor nextAlarm() {
			long now = System.currentTimeMillis();
			String where = NOTIFY+"=1 and "+DUE+">" + now +
				" and "+COMPLETED+"=0" +
				" and "+STATE+" <> ?";

			Cursor c = mDb.query(
				TABLE, 
				null,
				where, new String[] {_DELETED}, 
				null, null,
				DUE);

			if (c == null || !c.moveToFirst()) {
				if (c != null) {
					c.close();
				}
				return null;
			} else {
				return c;
			}
		}
		
		/**
		 * One row per list id, with LEFT holding the number of open, non-deleted tasks. COUNT
		 * counts the non-null completed values, and every selected row has completed 0.
		 */
		public Cursor tasksLeft() {
			String[] select = { LIST, "COUNT("+COMPLETED+") as "+LEFT  };

			return mDb.query(TABLE, 
				select,
				COMPLETED+"=0 and "+STATE+"<>?", 
				new String[]{_DELETED},
				LIST, null, null);
		}
	}
}
