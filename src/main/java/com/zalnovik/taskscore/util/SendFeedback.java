/*
 * Builds an ACTION_SEND intent addressed to SUPPORT_EMAIL, with the app name as its subject. It
 * starts that intent through a chooser titled with the menu_support string.
 */
package com.zalnovik.taskscore.util;

import android.app.Activity;
import android.content.Intent;

import com.zalnovik.taskscore.R;

/**
 * Opens the user's e-mail app with a message to support.
 */
public class SendFeedback {

	public static final String SUPPORT_EMAIL = "support@example.com";

	public static void send(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle e-mail messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { SUPPORT_EMAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_support)));
	}
}
