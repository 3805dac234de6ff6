package com.zalnovik.taskscore;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric does not carry out Activity.navigateUpTo; this does as the platform would for a
 * parent in the same task: it starts the parent and finishes the activity.
 */
@Implements(Activity.class)
public class ShadowUpActivity extends ShadowActivity {

    @RealObject
    Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        activity.startActivity(upIntent);
        activity.finish();
        return true;
    }
}
