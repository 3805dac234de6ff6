/*
 * Shows the task screen's layout and calls Util.strictMode(true) once the layout is set. The
 * action bar's home item goes up to the parent activity, and every other item goes to
 * BaseFragmentActivity.
 */
package com.zalnovik.taskscore.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.util.Util;

/**
 * Hosts TaskFragment, which shows the task given by the "id" extra.
 */
public class TaskScreen extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskscreen);
        Util.strictMode(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            // Returning true marks the home item as handled, so the base class does not see it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
