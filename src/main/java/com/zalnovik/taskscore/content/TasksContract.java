/*
 * Names the content URI through which another provider's log rows are read.
 */
package com.zalnovik.taskscore.content;

import android.net.Uri;

public final class TasksContract {

    public static class LOG {
        public static final Uri CONTENT_URI = Uri.parse("content://com.zalnovik.tasks.provider/log");
    }
}
