/*
 * Holds the account email, password, user id and session token. They are loaded from default
 * shared preferences when the object is built and cached in fields. Each setter commits to
 * preferences before updating its field, so a later new User sees the saved value. hasCredentials
 * looks only at email and password, while getSessionCredentials hands out user id and token. Two
 * static helpers post alerts that open LoginScreen, and one of them first clears the stored
 * password.
 */
package com.zalnovik.taskscore.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.activity.LoginScreen;

import java.util.HashMap;
import java.util.Map;

public class User {
	
	/**
	 * These keys also name the entries of the map built by getSessionCredentials.
	 */
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_USERID = "userid";
	private static final String KEY_TOKEN = "token";
	
	private final Context mCtx;
	private String mEmail;
	private String mPassword;
	private String mUserID;
	private String mToken;
	
	public User(Context ctx) {
		mCtx = ctx;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Missing keys load as empty strings, so hasCredentials can call length without a null
		// check on a freshly built user.
		mEmail = settings.getString(KEY_EMAIL, "");
		mPassword = settings.getString(KEY_PASSWORD, "");
		mUserID = settings.getString(KEY_USERID, "");
		mToken = settings.getString(KEY_TOKEN, "");
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getUserID() {
		return mUserID;
	}
	
	public String getToken() {
		return mToken;
	}
	
	public void setCredentials(String email, String password) {
		email = email.trim();
		password = password.trim();
		
		PreferenceManager.getDefaultSharedPreferences(mCtx)
			.edit()
			.putString(KEY_EMAIL, email)
			.putString(KEY_PASSWORD, password)
			.commit();
		
		mEmail = email;
		mPassword = password;
	}
	
	public void setUserID(String userid) {
		PreferenceManager.getDefaultSharedPreferences(mCtx)
		.edit()
		.putString(KEY_USERID, userid)
		.commit();
		
		mUserID = userid;
	}
	
	public void setToken(String token) {
		PreferenceManager.getDefaultSharedPreferences(mCtx)
		.edit()
		.putString(KEY_TOKEN, token)
		.commit();
		
		mToken = token;
	}
	
	/**
	 * A whitespace-only password becomes empty after setCredentials, so it counts as missing.
	 * Token and user id are not checked here.
	 */
	public boolean hasCredentials() {
		return mEmail.length() > 0 &&
				mPassword.length() > 0;
	}
	
	/**
	 * Builds a new map on each call; values are empty strings if never set.
	 */
	public Map<String, String> getSessionCredentials() {
		Map<String, String> m = new HashMap<String, String>();
		m.put(KEY_USERID, mUserID);
		m.put(KEY_TOKEN, mToken);
		return m;
	}
	
	/**
	 * Keeps the email but saves an empty password, which makes hasCredentials false until new
	 * credentials are set.
	 */
	public static void notifyWrongCredentials(Context ctx) {
		User user = new User(ctx);
		user.setCredentials(user.getEmail(), "");
		
		int defaults = Notification.DEFAULT_SOUND;
		defaults |= Notification.DEFAULT_VIBRATE;
		defaults |= Notification.DEFAULT_LIGHTS;
		
		Intent i = new Intent(ctx, LoginScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent intent = PendingIntent.getActivity(ctx, 0, i, 0);
		Notification n = new NotificationCompat.Builder(ctx)
				.setAutoCancel(true)
				.setTicker(ctx.getString(R.string.wrong_credentials))
				.setContentTitle(ctx.getString(R.string.wrong_credentials))
				.setDefaults(defaults)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(intent)
				.build();
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The current time cast to int keeps its low 32 bits, so separate calls normally post
		// separate notifications instead of replacing one another.
		nm.notify((int)System.currentTimeMillis(), n);
	}
	
	/**
	 * Unlike notifyWrongCredentials, leaves the stored credentials untouched and adds a content
	 * line asking for another email.
	 */
	public static void notifyUserExists(Context ctx) {
		
		int defaults = Notification.DEFAULT_SOUND;
		defaults |= Notification.DEFAULT_VIBRATE;
		defaults |= Notification.DEFAULT_LIGHTS;
		
		Intent i = new Intent(ctx, LoginScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent intent = PendingIntent.getActivity(ctx, 0, i, 0);
		Notification n = new NotificationCompat.Builder(ctx)
				.setAutoCancel(true)
				.setTicker(ctx.getString(R.string.user_exists))
				.setContentTitle(ctx.getString(R.string.user_exists))
				.setContentText(ctx.getString(R.string.choose_another_email))
				.setDefaults(defaults)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(intent)
				.build();
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify((int)System.currentTimeMillis(), n);
	}
}
