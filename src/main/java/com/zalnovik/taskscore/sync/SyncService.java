/*
 * Runs register, login and sync requests one at a time on the IntentService worker thread. Each
 * request is started by a static helper that first takes a shared, reference-counted partial wake
 * lock. onHandleIntent picks the work by intent action, and its finally block re-arms the
 * repeating sync alarm, removes the ongoing notification and drops one wake-lock reference. A
 * successful register or login resets both stored sync times to 0 and runs a sync. A sync pulls
 * items through SyncClient into the local log, broadcasts completion, then pushes local log
 * entries and stores the push time.
 */
package com.zalnovik.taskscore.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.Constants;
import com.zalnovik.taskscore.util.DataManipulationUtils;
import com.zalnovik.taskscore.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends IntentService {
	public static final String ACTION_SYNC_FINISHED = "com.zalnovik.tasks.sync.ACTION_SYNC_FINISHED";
	public static final String ACTION_SYNC = "com.zalnovik.tasks.sync.ACTION_SYNC";
	public static final String ACTION_REGISTER = "com.zalnovik.tasks.sync.ACTION_REGISTER";
	public static final String ACTION_LOGIN = "com.zalnovik.tasks.sync.ACTION_LOGIN";
	
	private static final String SERVICE_NAME = SyncService.class.getName();
	private static PowerManager.WakeLock sWakeLock = null;
	
	
	private Handler mMainThreadHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMainThreadHandler = new Handler();
	}
	
	/**
	 * Creates one process-wide partial wake lock on first use. It is reference-counted, so each
	 * acquire here is matched by one release at the end of onHandleIntent; for example, two queued
	 * syncs hold a count of 2 until both finish.
	 */
	private static synchronized void acquireLock(Context context) {
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SERVICE_NAME);
            sWakeLock.setReferenceCounted(true);
        }
        sWakeLock.acquire();
    }
	
	/**
	 * With a reference-counted lock, releasing at count 0 throws, so the isHeld check turns a
	 * release with no matching acquire into a no-op.
	 */
	private static synchronized void releaseLock() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }
	
    /**
     * Does nothing unless Constants.PRO is true. The lock is taken before startService so the
     * device stays awake until the worker thread runs and releases it.
     */
    public static void callService(Context context) {
    	if(Constants.PRO) {
    		Intent intent = new Intent(context, SyncService.class);
        	intent.setAction(ACTION_SYNC);
        	acquireLock(context);
        	context.startService(intent);
    	}
    }
    
    /**
     * Same path as callService, but the email and password travel as extras that register reads
     * back.
     */
    public static void startRegister(Context context, String email, String pass) {
    	if(Constants.PRO) {
    		Intent sendIntent = new Intent(context, SyncService.class);
        	sendIntent.setAction(ACTION_REGISTER);
        	sendIntent.putExtra("email", email);
        	sendIntent.putExtra("password", pass);
        	acquireLock(context);
        	context.startService(sendIntent);
    	}
    }
    
    /**
     * Same as startRegister, but login reads the extras and requests a token instead of creating
     * an account.
     */
    public static void startLogin(Context context, String email, String pass) {
    	if(Constants.PRO) {
    		Intent sendIntent = new Intent(context, SyncService.class);
    		sendIntent.setAction(ACTION_LOGIN);
    		sendIntent.putExtra("email", email);
    		sendIntent.putExtra("password", pass);
    		acquireLock(context);
    		context.startService(sendIntent);
    	}
    }
	
	private static final String DB_TAG = "db";

	/**
	 * Preference keys for the last server query timestamp and the last successful push time; both
	 * read as 0 until set.
	 */
	private static final String SERVER_SYNC_KEY = "server_sync_time";
	private static final String LOCAL_SYNC_KEY = "local_sync_time";
	
	public SyncService() {
		super(SERVICE_NAME);
	}
	
	/**
	 * Calls the handler on the caller's own thread, so a test can run one request synchronously.
	 */
	public void testOnHandleIntent(Intent intent) {
		onHandleIntent(intent);
	}
	
	/**
	 * Fixed id, so HideWorking cancels exactly the notification that ShowWorking posted.
	 */
	private static final int WORKING_NOTIFICATION = 353;

	/**
	 * Unknown or null actions do no work but still reach the finally block, so scheduling, hiding
	 * the notification and releasing the lock happen for every intent, including ones that throw.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		ShowWorking();
		try {
			String action = intent.getAction();
			if(ACTION_REGISTER.equals(action)) {
				register(intent);
			} else if(ACTION_LOGIN.equals(action)) {
				login(intent);
			} else if(ACTION_SYNC.equals(action)){
				synch();
			}
		} finally {
			schedule();
			HideWorking();
			releaseLock();
		}
	}
	
	/**
	 * Returns the stored id or, on the first call, the string form of Util.uuid(this), then writes
	 * it back so later calls return the same value. Util.uuid is evaluated on every call, even
	 * when an id is already stored.
	 */
	public String getClientID() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String clientid = settings.getString("clientid", String.valueOf(Util.uuid(this)));
		
		settings.edit().putString("clientid", clientid).commit();
		return clientid;
	}
	
	/**
	 * When set, getJSONClient returns this instance instead of building a new JSONClient.
	 */
	JSONClient mTestClient = null;
	
	public void setTestJSONClient(JSONClient anotherClient) {
		mTestClient = anotherClient;
	}
	
	public JSONClient getJSONClient() {
		if(Build.VERSION_CODES.FROYO >= Build.VERSION.SDK_INT) {
			Log.d("Tasks","FROYO or older, you are");
		}
		return mTestClient == null ? new JSONClient() : mTestClient;
	}
	
	/**
	 * A true result shows a toast and then syncs with both stored times reset to 0. False posts
	 * the "user exists" notification. A SyncProtocolException ends the request with no toast or
	 * notification.
	 */
	private void register(Intent intent) {
		String email = intent.getStringExtra("email");
		String password = intent.getStringExtra("password");
		SyncClient syncClient = new SyncClient(new User(this), getClientID(), getJSONClient());
		try {
			boolean success = syncClient.register(email, password);
			if(success) {
				// Toasts need a looper thread; the handler was created in onCreate, which runs on
				// the main thread.
				mMainThreadHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.registration_successful, Toast.LENGTH_LONG).show();
					}
				});
				
				setLocalSyncTime(0);
				setServerSyncTime(0);
				synch();
			}else {
				User.notifyUserExists(this);
			}
		} catch (SyncProtocolException e) {
			
		}
	}
	
	/**
	 * Mirrors register but asks for a token. On false, notifyWrongCredentials also blanks the
	 * stored password, so later syncs skip until the user logs in again.
	 */
	private void login(Intent intent) {
		String email = intent.getStringExtra("email");
		String password = intent.getStringExtra("password");
		SyncClient syncClient = new SyncClient(new User(this), getClientID(), getJSONClient());
		try {
			boolean success = syncClient.getToken(email, password);
			if(success) {
				mMainThreadHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.login_successful, Toast.LENGTH_LONG).show();
					}
				});
				
				setLocalSyncTime(0);
				setServerSyncTime(0);
				synch();
			}else {
				User.notifyWrongCredentials(this);
			}
		} catch (SyncProtocolException e) {
			
		}
	}
	
	/**
	 * Does nothing when email or password is empty. A null query result is treated as rejected
	 * credentials. Protocol errors leave both sync times unchanged.
	 */
	private void synch() {
		Log.d("Tasks", "Sync...");
		DB.init(this);
		User user = new User(this);
		if(user.hasCredentials()) {
			DB db = DB.getDB();
			
			try {
				SyncClient syncClient = new SyncClient(user, getClientID(), getJSONClient());
				
				JSONObject res = syncClient.queryItems();
				
				// Got bad credentials or password
				if(res == null) {
					User.notifyWrongCredentials(this);
					return;
				}
				
				// Let's write the results to the data base
				JSONArray items = res.optJSONArray("items");
				// optLong gives 0 for a missing key, so without lastWriteTimestamp the local read
				// starts from 0.
				long ts = res.optLong("lastWriteTimestamp");
				long queryts = res.optLong("lastQueryTimestamp");
				db.log.apply(items);
				setServerSyncTime(queryts);

				// Listeners are told after the pull and before the push, so they see server
				// changes without waiting for the upload.
				emitSynchFinished();
				
				// Now let's get local entries, skip the ones we wrote
				// to the database
				long now = System.currentTimeMillis();
				Cursor c  = db.log.get(ts, DB_TAG);
				JSONArray changedItems = DataManipulationUtils.cursorToItems(c);
				c.close();
				
				// And get them to the server
				if(syncClient.writeItems(changedItems, now)) {
					setLocalSyncTime(now);
				} else {
					// Bad credentials
					User.notifyWrongCredentials(this);
				}
			} catch (SyncProtocolException e) {
				
			}
			
		}
	}
	
	/**
	 * Both sync times default to 0 when never stored.
	 */
	public long getServerSyncTime() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getLong(SERVER_SYNC_KEY, 0);
	}
	
	public void setServerSyncTime(long ts) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putLong(SERVER_SYNC_KEY, ts).commit();
	}
	
	public long getLocalSyncTime() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getLong(LOCAL_SYNC_KEY, 0);
	}
	
	public void setLocalSyncTime(long ts) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putLong(LOCAL_SYNC_KEY, ts).commit();
	}
	
	/**
	 * Goes out twice: synchronously to in-process LocalBroadcastManager receivers, which run
	 * before this returns, and as a normal system broadcast.
	 */
	private void emitSynchFinished() {
		Intent broadcastIntent = new Intent(SyncService.ACTION_SYNC_FINISHED);
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(broadcastIntent);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The alarm fires a broadcast with ACTION_SYNC, not a service intent. FLAG_CANCEL_CURRENT
	 * replaces the earlier pending intent, so the first alarm lands one SYNC_INTERVAL after the
	 * latest run. RTC_WAKEUP lets it wake the device.
	 */
	private void schedule() {
		long now = System.currentTimeMillis();
		Intent intent = new Intent(SyncService.ACTION_SYNC);
		PendingIntent pendingSync = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, now + Constants.SYNC_INTERVAL, Constants.SYNC_INTERVAL, pendingSync);
	}
	
	/**
	 * Ongoing, so the user cannot swipe it away while the request runs; its content intent wraps
	 * an empty Intent.
	 */
	private void ShowWorking() {
		Notification notification = new NotificationCompat.Builder(this)
				.setOngoing(true)
				.setContentTitle("Tasks")
				.setContentText("Synchronizing...")
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.notify(WORKING_NOTIFICATION, notification);
	}
	
	private void HideWorking() {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(WORKING_NOTIFICATION);
	}

}
