/*
 * Stores tasks, task lists and autocomplete words in one SQLite database on the device. It gives
 * callers cursors and booleans through create, fetch, update and soft-delete methods.
 * DatabaseHelper builds the three tables or upgrades older schemas step by step. open() must be
 * called before any other method, because every query goes through the mDb handle it sets, and
 * close() releases it. Deleted rows are only flagged, and most fetch methods take an omitDeleted
 * switch that appends the matching present-row clause; the one-argument overloads pass true.
 */
package com.zalnovik.taskscore.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.zalnovik.taskscore.util.Constants;

public class TasksDbAdapter {
	/**
	 * The values written to the deleted column. Deletion only sets the flag, so a deleted row
	 * stays in the table and can still be read with omitDeleted set to false.
	 */
	public static final int STATE_DELETED = 1;
	public static final int STATE_PRESENT = 0;
	
	public static final String KEY_TASKS_TITLE = "title";
	public static final String KEY_TASKS_BODY = "body";
	public static final String KEY_TASKS_LIST_ID = "list_id";
	public static final String KEY_TASKS_ROWID = "_id";
	public static final String KEY_TASKS_STATUS = "status";
	public static final String KEY_TASKS_PRIORITY = "priority";
	
	public static final String KEY_TASKS_DEADLINE_ON = "deadline_on";
	public static final String KEY_TASKS_DEADLINE_BELL = "deadline_bell";
	public static final String KEY_TASKS_DEADLINE_TIME = "deadline_time";
	public static final String KEY_TASKS_DEADLINE_REPEAT_ON = "deadline_repeat_on";
	public static final String KEY_TASKS_DEADLINE_REPEAT = "deadline_repeat";
	
	public static final String KEY_TASKS_TODAY = "today";
	
	public static final String KEY_TASKS_DELETED = "deleted";
	
	public static final String KEY_LISTS_TITLE = "title";
	public static final String KEY_LISTS_ROWID = "_id";
	
	public static final String KEY_LISTS_DELETED = "deleted";
	
	public static final String KEY_AUTOCOMPLETE_WORD = "word";
	public static final String KEY_AUTOCOMPLETE_ROWID = "_id";
	
	/**
	 * Lists must be created before tasks, because the tasks table references lists (_id). Deleting
	 * a list row would cascade, but the adapter only flags lists, so the cascade is not reached
	 * through this class.
	 */
	private static final String TABLE_LISTS = "lists";
	private static final String CREATE_LISTS = "create table " + TABLE_LISTS 
			+ " ( _id integer primary key autoincrement, title text not null"
			+ ", deleted integer default 0 "
			+ " );";
	
	private static final String TABLE_TASKS = "tasks";
	/**
	 * The status, deleted and today columns all use 0 as the default value. The fetch and update
	 * methods below rely on status 0 meaning not done, 1 meaning done, and on deleted 0 meaning
	 * present.
	 */
	private static final String CREATE_TASKS = "create table " + TABLE_TASKS + " (" 
			+ " _id integer primary key autoincrement, title text not null"
			+ ", body text not null, list_id integer references lists (_id) on delete cascade"
			+ ", status integer not null, deadline_on integer default 0, deadline_bell integer default 0"
			+ ", deadline_time integer default 0, deadline_repeat_on integer default 0"
			+ ", deadline_repeat integer default 0, today integer default 0"
			+ ", priority integer not null"
			+ ", deleted integer default 0 "
			+ " );";
	
	private static final String TABLE_AUTOCOMPLETE = "autocompletewords";
	private static final String CREATE_AUTOCOMPLETE = "create table " + TABLE_AUTOCOMPLETE 
			+ " ( _id integer primary key autoincrement, word text not null "
			+ " );";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
	 * next open. Any schema change therefore needs both a new version and a matching step there.
	 */
	private static final int DATABASE_VERSION = 7;

	private static final String DATABASE_NAME = "data";
	
	/**
	 * Each clause is padded with spaces so it can be appended after " and " or used alone as a
	 * whole where argument without running words together.
	 */
	public static final String TASK_IS_DELETED_CLAUSE = " " + TasksDbAdapter.KEY_TASKS_DELETED + " = 1 ";
	public static final String TASK_IS_PRESENT_CLAUSE = " " + TasksDbAdapter.KEY_TASKS_DELETED + " = 0 ";
	
	public static final String LIST_IS_DELETED_CLAUSE = " " + TasksDbAdapter.KEY_LISTS_DELETED + " = 1 ";
	public static final String LIST_IS_PRESENT_CLAUSE = " " + TasksDbAdapter.KEY_LISTS_DELETED + " = 0 ";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	/**
	 * Set by the two deadline-today queries to the start of the next day unit. From that time on,
	 * their result no longer matches "today", so callers can compare the current time against it
	 * to know when to query again.
	 */
	long nextQueryUpdate;

	/**
	 * Opens the file named by DATABASE_NAME at DATABASE_VERSION. SQLiteOpenHelper calls onCreate
	 * for a new file and onUpgrade for an older one.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// The order matters. The tasks table references lists, so lists is created first.
			db.execSQL(CREATE_LISTS);
			db.execSQL(CREATE_TASKS);
			db.execSQL(CREATE_AUTOCOMPLETE);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			
			// The checks use <= and do not return early, so they cascade. A version 3 database
			// runs all four steps in order. A version 5 database runs only the autocomplete table
			// and the deleted columns. A version 6 database adds just the deleted columns. Rows
			// that existed before get each new column's default of 0.
			if (oldVersion <= 3) {
	            db.execSQL("ALTER TABLE " + TABLE_TASKS + 
	            		" ADD " + KEY_TASKS_DEADLINE_ON + " integer default 0");
	            db.execSQL("ALTER TABLE " + TABLE_TASKS + 
	            		" ADD " + KEY_TASKS_DEADLINE_BELL + " integer default 0");
	            db.execSQL("ALTER TABLE " + TABLE_TASKS + 
	            		" ADD " + KEY_TASKS_DEADLINE_TIME + " integer default 0");
	            db.execSQL("ALTER TABLE " + TABLE_TASKS + 
	            		" ADD " + KEY_TASKS_DEADLINE_REPEAT_ON + " integer default 0");
	            db.execSQL("ALTER TABLE " + TABLE_TASKS + 
	            		" ADD " + KEY_TASKS_DEADLINE_REPEAT + " integer default 0");
	        }
			
			if (oldVersion <= 4) {
				db.execSQL("ALTER TABLE " + TABLE_TASKS + 
	            		" ADD " + KEY_TASKS_TODAY + " integer default 0");
			}
			
			// Creating the autocomplete table leaves it empty. importAutoCompleteWords can fill it
			// from existing task titles.
			if (oldVersion <= 5) {
				db.execSQL(CREATE_AUTOCOMPLETE);
			}
			
			if (oldVersion <= 6) {
				db.execSQL("ALTER TABLE " + TABLE_TASKS + 
	            		" ADD " + KEY_TASKS_DELETED + " integer default 0");
				db.execSQL("ALTER TABLE " + TABLE_LISTS + 
	            		" ADD " + KEY_LISTS_DELETED + " integer default 0");
				
			}
			
		}
		
	}
	
	/**
	 * Only stores the context. Nothing is opened here, so open() must run before any query.
	 */
	public TasksDbAdapter (Context ctx) {
		mCtx = ctx;
	}
	
	
	// Open data base for write
	public TasksDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// getWritableDatabase creates or upgrades the schema on first use through DatabaseHelper.
		// It can throw SQLException, which open() passes on.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

    public void close() {
    	mDbHelper.close();
    }
    
    /**
     * Rebuilds the word table from scratch. It first empties it, then inserts each distinct task
     * title once. There is no deleted filter, so titles of flagged tasks are included too.
     */
    public void importAutoCompleteWords() {
    	mDb.delete(TABLE_AUTOCOMPLETE, null, null);
    	mDb.execSQL("insert into " + TABLE_AUTOCOMPLETE 
    			+ "(" + KEY_AUTOCOMPLETE_WORD + ") select distinct " + KEY_TASKS_TITLE 
    			+ " from " + TABLE_TASKS);
    }
    
    /**
     * Inserts the word only when no row holds exactly that text, which keeps the table free of
     * duplicates. It returns the new row id, -1 when the word already exists, or -1 from insert if
     * the insert fails.
     */
    private long addAutoCompleteWord(String word) {
    	Cursor c = mDb.query(TABLE_AUTOCOMPLETE, new String[] {
				KEY_AUTOCOMPLETE_ROWID, KEY_AUTOCOMPLETE_WORD},
				KEY_AUTOCOMPLETE_WORD + "= ? " , new String[] {word},
				null, null, null);
    	if (c==null || c.getCount()<=0) {
    		c.close();
    		ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_AUTOCOMPLETE_WORD, word);
            return mDb.insert(TABLE_AUTOCOMPLETE, null, initialValues);
    	} else
			c.close();
		return -1;
    }
    
    
    /**
     * The title is added to autocomplete before the task insert, so the word is kept even if the
     * insert fails. Status starts at 0, which means not done. The today and deleted columns are
     * not set and take their default of 0. The method returns the new row id, or -1 from insert on
     * error.
     */
    public long createTask(String title, String body, 
    		int priority, long list_id, 
    		int deadline_on, long deadline_time, int show_alarm, 
    		int repeat_on, long repeat_time) {
    	
    	addAutoCompleteWord(title);
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TASKS_TITLE, title);
        initialValues.put(KEY_TASKS_BODY, body);
        initialValues.put(KEY_TASKS_PRIORITY, priority);
        initialValues.put(KEY_TASKS_STATUS, 0);
        initialValues.put(KEY_TASKS_DEADLINE_ON, deadline_on);
        initialValues.put(KEY_TASKS_DEADLINE_TIME, deadline_time);
        initialValues.put(KEY_TASKS_DEADLINE_BELL, show_alarm);
        initialValues.put(KEY_TASKS_DEADLINE_REPEAT_ON, repeat_on);
        initialValues.put(KEY_TASKS_DEADLINE_REPEAT, repeat_time);
        initialValues.put(KEY_TASKS_LIST_ID, list_id);

        return mDb.insert(TABLE_TASKS, null, initialValues);
    }
    
    public long createList(String title) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LISTS_TITLE, title);

        return mDb.insert(TABLE_LISTS, null, initialValues);
    }

    /**
     * This is a soft delete: only the deleted flag is set. It returns true when a row with that id
     * exists, even if it was already flagged.
     */
    public boolean deleteTask(long rowId) {
    	ContentValues args = new ContentValues();
        args.put(TasksDbAdapter.KEY_TASKS_DELETED, STATE_DELETED);
    	
    	return mDb.update(TABLE_TASKS, args, KEY_TASKS_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Flags every done task whose repeat is off. Done repeating tasks are kept, because
     * updateDayStatuses sets them back to not done. The deleted column is not checked, so rows
     * that were already flagged match again and can make the result true.
     */
    public boolean deleteAllFinishedTasks() {
    	ContentValues args = new ContentValues();
        args.put(TasksDbAdapter.KEY_TASKS_DELETED, STATE_DELETED);

		String query = KEY_TASKS_STATUS + " = 1 " 
					+ " and " + KEY_TASKS_DEADLINE_REPEAT_ON + " = 0";
		
		return mDb.update(TABLE_TASKS, args, query, null) > 0;
    }
    
    /**
     * The tasks of the list are flagged first, and that count is ignored. The result reflects only
     * whether the list row itself was found.
     */
    public boolean deleteList(long rowId) {
    	ContentValues args = new ContentValues();
        args.put(TasksDbAdapter.KEY_TASKS_DELETED, STATE_DELETED);
        mDb.update(TABLE_TASKS, args, KEY_TASKS_LIST_ID + "=" + rowId, null);

        args = new ContentValues();
        args.put(TasksDbAdapter.KEY_LISTS_DELETED, STATE_DELETED);
    	return mDb.update(TABLE_LISTS, args, KEY_LISTS_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Matches words that begin with the typed text but are not exactly that text. For example,
     * "bu" becomes the pattern "bu%", which returns "buy milk" but not "bu". SQLite LIKE ignores
     * ASCII case by default, while the <> test does not. toString() is called on the constraint,
     * so a null constraint throws.
     */
    public Cursor fetchAutoComplete(CharSequence constraint) {
    	return mDb.query(true, TABLE_AUTOCOMPLETE, new String[] {
    			KEY_AUTOCOMPLETE_ROWID, KEY_AUTOCOMPLETE_WORD
    			}, KEY_AUTOCOMPLETE_WORD + " like ? " + " and " + KEY_AUTOCOMPLETE_WORD + "<> ?",
    			new String[] {constraint.toString()+"%", constraint.toString()},
				null, null, KEY_AUTOCOMPLETE_WORD, null);
    }
    
    public Cursor fetchAllAutoComplete() {
    	return mDb.query(true, TABLE_AUTOCOMPLETE, new String[] {
    			KEY_AUTOCOMPLETE_ROWID, KEY_AUTOCOMPLETE_WORD
				}, null, null, null, null, KEY_AUTOCOMPLETE_WORD, null);
    }
    
    /**
     * If query is left null, every row is returned, deleted ones included. Results are sorted by
     * priority, then by title.
     */
    public Cursor fetchAllTasks(boolean omitDeleted) {
    	String query = null ;
    	
    	if (omitDeleted) {
    		query = TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
    	
        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY, 
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, query, null, 
                		null, null, KEY_TASKS_PRIORITY + " , " + KEY_TASKS_TITLE );
    }
    
    public Cursor fetchAllTasks() {
    	return this.fetchAllTasks(true);
    }
    
    /**
     * Returns the _id of the first list with exactly this title, in title order, or -1 when none
     * matches. The name is bound as an argument rather than pasted into the SQL. With omitDeleted,
     * flagged lists are ignored, so a deleted list's title can be reused.
     */
    public int listNameExists(String name, boolean omitDeleted) {
    	String query = KEY_LISTS_TITLE + " = ? ";
    	if (omitDeleted)
    		query += " and " + TasksDbAdapter.LIST_IS_PRESENT_CLAUSE;
    	
        Cursor c = mDb.query(TABLE_LISTS, new String[] {KEY_LISTS_ROWID, KEY_LISTS_TITLE}, 
        		query, 
        		new String[] {name}, null, null, KEY_LISTS_TITLE);
        
    	if (c==null || c.getCount()<1) {
    		if (c != null) c.close();
    		return -1;
		}
    	else {
    		// The id is read as an int, although row ids are long.
    		c.moveToFirst();
    		int id = c.getInt(c.getColumnIndexOrThrow(KEY_LISTS_ROWID));
    		c.close();
    		return id;
		}
    }
    
    public int listNameExists(String name) {
    	return listNameExists(name, true);
    }
    
    public Cursor fetchAllLists(boolean omitDeleted) {
    	
    	String sort_by;
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(mCtx);		 
	    // Only the stored string "0" gives ascending title order. Any other value, or a value set
	    // by another preference screen, gives descending order.
	    if (preferences.getString("order_lists_1", "0").equals("0")) 
	    	sort_by = " ASC";
	    else 
	    	sort_by = " DESC";
    	
    	String query = null ;

    	if (omitDeleted) {
    		query = TasksDbAdapter.LIST_IS_PRESENT_CLAUSE;
    	}
    	
		return mDb.query(TABLE_LISTS, new String[] {KEY_LISTS_ROWID,
                KEY_LISTS_TITLE}, query, null, null, null, KEY_LISTS_TITLE + sort_by);
    }
    
    public Cursor fetchAllLists() {
    	return fetchAllLists(true);
    }


    public Cursor fetchTasksByList(long listId, boolean omitDeleted) {

    	SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(mCtx);		 
	    // The preferences are stored as strings and parsed here, so a non-numeric value throws
	    // NumberFormatException. With the defaults "0" and "2", the order is priority ascending,
	    // then title ascending.
	    int order_1 = Integer.parseInt(preferences.getString("order_tasks_1", "0"));
	    int order_2 = Integer.parseInt(preferences.getString("order_tasks_2", "2"));
	    
	    String sort_by = getTasksOrder(order_1) + " , " + getTasksOrder(order_2);
    	
    	// The list id is a long pasted into the SQL, so no argument binding is needed.
    	String query = KEY_TASKS_LIST_ID + " = " + listId;
    	if (omitDeleted) {
    		query +=  " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
    	
        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, sort_by);
    }
    
    public Cursor fetchTasksByList(long listId) {
    	return fetchTasksByList(listId, true);
    }
    
    /**
     * Maps a preference code to an ORDER BY term. 0 and 1 sort by priority, 2 and 3 by title, 4
     * and 5 by deadline time. Even codes are ascending and odd codes descending. Any other code
     * gives an empty string.
     */
    private String getTasksOrder(int order) {
    	String sort_by = "";

    	switch (order) {
	    	case 0: sort_by = KEY_TASKS_PRIORITY + " ASC "; 	break;
	    	case 1: sort_by = KEY_TASKS_PRIORITY + " DESC "; 	break;
	    	case 2: sort_by = KEY_TASKS_TITLE + " ASC "; 		break;
	    	case 3: sort_by = KEY_TASKS_TITLE + " DESC "; 		break;
	    	case 4: sort_by = KEY_TASKS_DEADLINE_TIME + " ASC "; 		break;
	    	case 5: sort_by = KEY_TASKS_DEADLINE_TIME + " DESC "; 		break;
    	}
    	
    	return sort_by;
    }
    
    /**
     * Like fetchTasksByList, but only status 0 rows, always sorted by priority then title, with no
     * preference lookup.
     */
    public Cursor fetchNotDoneTasksByList(long listId, boolean omitDeleted) {
    	String query =   KEY_TASKS_LIST_ID + " = " + listId + " and " 
    				   + KEY_TASKS_STATUS + "=" + 0;
    	if (omitDeleted) {
    		query += " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
    	
        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, KEY_TASKS_PRIORITY + " , " + KEY_TASKS_TITLE);
    }
    
    public Cursor fetchNotDoneTasksByList(long listId) {
    	return fetchNotDoneTasksByList(listId, true);
    }
    
    public Cursor fetchTasksByDeadlineOnToday(boolean omitDeleted) {
    
        // This rounds the current time down to the start of its day unit and adds one unit. For
        // example, with a current time of 2.5 DAY, tomorrow is 3 DAY, today is 2 DAY, and
        // today/DAY is 2. Times are counted from the epoch, so the boundary falls at the epoch's
        // day start, not local midnight.
        Long tomorrow = (System.currentTimeMillis()-(System.currentTimeMillis()%Constants.DAY))+Constants.DAY;
        Long today = tomorrow - Constants.DAY;
        
        nextQueryUpdate = tomorrow;
        
        // A task matches if its deadline is switched on and falls within the current day, or if
        // its today column holds the current day index written by setTaskToday.
        String query =   " ( " 
        				+ KEY_TASKS_DEADLINE_ON + "=1" + " and " 
        				+ KEY_TASKS_DEADLINE_TIME + ">=" + today + " and " 
        				+ KEY_TASKS_DEADLINE_TIME + "<" + tomorrow + " ) or "
        				+ KEY_TASKS_TODAY + "=" + today/Constants.DAY;
        if (omitDeleted) {
        	// The OR expression is wrapped before the deleted test is added. Without the brackets,
        	// AND would bind tighter than OR, and deleted tasks marked for today would slip
        	// through.
        	query = " ( " + query + " ) and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}

        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, KEY_TASKS_PRIORITY + " , " + KEY_TASKS_DEADLINE_TIME);
    }
    
    public Cursor fetchTasksByDeadlineOnToday() {
    	return fetchTasksByDeadlineOnToday(true);
    }
    
    /**
     * Same day window as fetchTasksByDeadlineOnToday, limited to status 0, and ordered by deadline
     * time only. The brackets are already built into the string, so the deleted clause can be
     * appended directly. Unlike the other fetches, the projection has no today column, so that
     * column cannot be read from this cursor.
     */
    public Cursor fetchNotDoneTasksByDeadlineOnToday(boolean omitDeleted) {
    	
        Long tomorrow = (System.currentTimeMillis()-(System.currentTimeMillis()%Constants.DAY))+Constants.DAY;
        Long today = tomorrow - Constants.DAY;
        
        nextQueryUpdate = tomorrow;
        
        String query =   " (( " 
        				+ KEY_TASKS_DEADLINE_ON + "=1" + " and " 
        				+ KEY_TASKS_DEADLINE_TIME + ">=" + today + " and " 
        				+ KEY_TASKS_DEADLINE_TIME + "<" + tomorrow + " ) or "
        				+ KEY_TASKS_TODAY + "=" + today/Constants.DAY + " ) and "
        				+ KEY_TASKS_STATUS + "=" + 0 + " ";
        
        if (omitDeleted) {
        	query = query + " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}

        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, KEY_TASKS_DEADLINE_TIME);
    }
    
    public Cursor fetchNotDoneTasksByDeadlineOnToday() {
    	return fetchNotDoneTasksByDeadlineOnToday(true);
    }

    /**
     * Missed means the deadline is on, its time is earlier than this moment, and the task is still
     * not done. Sorting by deadline puts the oldest first.
     */
    public Cursor fetchMissedTasks(boolean omitDeleted) {
    	
        Long now = System.currentTimeMillis();
        
        String query = KEY_TASKS_DEADLINE_ON + "=1" + " and " 
				+ KEY_TASKS_DEADLINE_TIME + "<" + now + " and "
				+ KEY_TASKS_STATUS + "=" + 0 + " ";
        if (omitDeleted) {
        	query = query + " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
        
        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, KEY_TASKS_DEADLINE_TIME);
    }
    
    public Cursor fetchMissedTasks() {
    	return fetchMissedTasks(true);
    }

    /**
     * Returns tasks whose deadline and bell flags are both 1, whatever their status, ordered by
     * deadline time.
     */
    public Cursor fetchTasksByDeadlineBellOn(boolean omitDeleted) {
        
        String query = KEY_TASKS_DEADLINE_ON + "=1" + " and " 
				+ KEY_TASKS_DEADLINE_BELL + "=1" ;
        if (omitDeleted) {
        	query = query + " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
        
        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, KEY_TASKS_DEADLINE_TIME);
    }
    
    public Cursor fetchTasksByDeadlineBellOn() {
    	return fetchTasksByDeadlineBellOn(true);
    }

    /**
     * Returns tasks whose deadline and repeat flags are both 1, whatever their status, ordered by
     * deadline time.
     */
    public Cursor fetchTasksByDeadlineRepeatOn(boolean omitDeleted) {
        
        String query = KEY_TASKS_DEADLINE_ON + "=1" + " and " 
				+ KEY_TASKS_DEADLINE_REPEAT_ON + "=1" ;
        if (omitDeleted) {
        	query = query + " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
        
        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, KEY_TASKS_DEADLINE_TIME);
    }
    
    public Cursor fetchTasksByDeadlineRepeatOn() {
    	return fetchTasksByDeadlineRepeatOn(true);
    }
    
    public Cursor fetchTasksByDeadlineOn(boolean omitDeleted) {
        
        String query = KEY_TASKS_DEADLINE_ON + "=1" ;
        if (omitDeleted) {
        	query = query + " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
        
        return mDb.query(TABLE_TASKS, new String[] {KEY_TASKS_ROWID, KEY_TASKS_STATUS,
                KEY_TASKS_TITLE, KEY_TASKS_BODY, KEY_TASKS_PRIORITY,  
                KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                KEY_TASKS_LIST_ID}, 
                	
        		query, null, null, null, KEY_TASKS_DEADLINE_TIME);
    }
    
    public Cursor fetchTasksByDeadlineOn() {
    	return fetchTasksByDeadlineOn(true);
    }
    
    /**
     * The cursor is moved to its first row before it is returned. When the id does not match, or
     * the row is flagged and omitDeleted is true, the cursor is empty and moveToFirst has nothing
     * to land on. Callers must check the count before reading columns.
     */
    public Cursor fetchTask(long rowId, boolean omitDeleted) throws SQLException {
    	String query = KEY_TASKS_ROWID + "=" + rowId ;
    	
    	if (omitDeleted) {
        	query = query + " and " + TasksDbAdapter.TASK_IS_PRESENT_CLAUSE;
    	}
    	
        Cursor cursor =

                mDb.query(true, TABLE_TASKS, new String[] {KEY_TASKS_ROWID,
                		KEY_TASKS_STATUS, KEY_TASKS_TITLE,
                		KEY_TASKS_BODY, KEY_TASKS_PRIORITY, 
                		KEY_TASKS_DEADLINE_ON, KEY_TASKS_DEADLINE_BELL, KEY_TASKS_DEADLINE_TIME, 
                        KEY_TASKS_DEADLINE_REPEAT_ON, KEY_TASKS_DEADLINE_REPEAT, KEY_TASKS_TODAY,
                		KEY_TASKS_LIST_ID}, query, 
                		null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }
    
    public Cursor fetchTask(long rowId) throws SQLException {
    	return fetchTask(rowId, true);
    }
    
    /**
     * Works the same way as fetchTask, but for the lists table: the cursor is already on its first
     * row, and it is empty when there is no match.
     */
    public Cursor fetchList(long rowId, boolean omitDeleted) throws SQLException {
    	String query = KEY_LISTS_ROWID + "=" + rowId ;
    	
    	if (omitDeleted) {
        	query = query + " and " + TasksDbAdapter.LIST_IS_PRESENT_CLAUSE;
    	}
    	
        Cursor cursor =

                mDb.query(true, TABLE_LISTS, new String[] {KEY_LISTS_ROWID,
                        KEY_LISTS_TITLE}, query, 
                        null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }
    
    public Cursor fetchList(long rowId) throws SQLException {
    	return fetchList(rowId, true);
    }

    /**
     * Rewrites every editable field. Status, today and deleted are left untouched, so editing a
     * task keeps it done or not done. As in createTask, the title is added to autocomplete first.
     * The method returns true when the row exists.
     */
    public boolean updateTask(long rowId, String title, String body, 
    		int priority, long list_id, int deadline_on, long deadline_time, 
    		int show_alarm, int repeat_on, long repeat_time) {
    	
    	addAutoCompleteWord(title);
    	
        ContentValues args = new ContentValues();
        args.put(KEY_TASKS_TITLE, title);
        args.put(KEY_TASKS_BODY, body);
        args.put(KEY_TASKS_PRIORITY, priority);
        args.put(KEY_TASKS_DEADLINE_ON, deadline_on);
        args.put(KEY_TASKS_DEADLINE_TIME, deadline_time);
        args.put(KEY_TASKS_DEADLINE_BELL, show_alarm);
        args.put(KEY_TASKS_DEADLINE_REPEAT_ON, repeat_on);
        args.put(KEY_TASKS_DEADLINE_REPEAT, repeat_time);
        args.put(KEY_TASKS_LIST_ID, list_id);

        return mDb.update(TABLE_TASKS, args, KEY_TASKS_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateTaskStatus(long rowId, int status) {
        
        ContentValues args = new ContentValues();
        args.put(KEY_TASKS_STATUS, status);
        
        return mDb.update(TABLE_TASKS, args, KEY_TASKS_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * The day index written here is the same value the deadline-today queries compare with
     * today/Constants.DAY. The task therefore shows as "today" only until the day boundary passes.
     * Writing 0 clears it.
     */
    public boolean setTaskToday(long rowId, boolean today) {
    	
        ContentValues args = new ContentValues();
        // Days since the epoch mark the task as scheduled for that day
        if (today)
        	args.put(KEY_TASKS_TODAY, System.currentTimeMillis()/Constants.DAY);
        else
        	args.put(KEY_TASKS_TODAY, 0);
        
        return mDb.update(TABLE_TASKS, args, KEY_TASKS_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Despite the method name, this writes the bell column, not status. A value of 0 drops the
     * task from fetchTasksByDeadlineBellOn.
     */
    public boolean updateTaskDeadlineStatus(long rowId, int status) {
        
        ContentValues args = new ContentValues();
        args.put(KEY_TASKS_DEADLINE_BELL, status);
        
        return mDb.update(TABLE_TASKS, args, KEY_TASKS_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateTaskDeadlineTime(long rowId, long time) {
        
        ContentValues args = new ContentValues();
        args.put(KEY_TASKS_DEADLINE_TIME, time);
        
        return mDb.update(TABLE_TASKS, args, KEY_TASKS_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateList(long rowId, String title) {
        
        ContentValues args = new ContentValues();
        args.put(KEY_LISTS_TITLE, title);

        return mDb.update(TABLE_LISTS, args, KEY_LISTS_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Resets repeating deadline tasks back to not done when their deadline is before the start of
     * the current day. For example, if now is 5.3 DAY, it is rounded to 5 DAY. A repeating task
     * due at 4.8 DAY is then reset, while one due at 5.1 DAY keeps its status. The method returns
     * true when at least one row matched.
     */
    public boolean updateDayStatuses() {
    	Long now = System.currentTimeMillis();
    	now = now - (now%Constants.DAY);

        ContentValues args = new ContentValues();
        args.put(KEY_TASKS_STATUS, 0);

        String query = KEY_TASKS_DEADLINE_ON + "=1" + " and " 
        		+ KEY_TASKS_DEADLINE_REPEAT_ON + "=1" + " and " 
        		+ KEY_TASKS_DEADLINE_TIME + " < " + now;
        
        return mDb.update(TABLE_TASKS, args, query, null) > 0;
    }

}
