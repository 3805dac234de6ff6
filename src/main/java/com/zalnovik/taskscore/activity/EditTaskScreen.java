/*
 * Shows the task-editing layout and enables Util's strict mode; the one-minute sync loop comes
 * from the base class.
 */
package com.zalnovik.taskscore.activity;

import android.os.Bundle;

import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.util.Util;

public class EditTaskScreen extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edittaskscreen);
        Util.strictMode(true);
    }

}
