package com.zalnovik.taskscore.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.zalnovik.taskscore.R;

/**
 * Opens the user's e-mail app with a message to support, with the device's model and Android
 * version in the body.
 */
public class SendFeedback {

    public static final String SUPPORT_EMAIL = "support@example.com";

    public static void send(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { SUPPORT_EMAIL });
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_support)));
    }
}
