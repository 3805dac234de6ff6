/*
 * Shows one task list, chosen by the long "id" extra of the launching intent, with the logo in the
 * action bar. Its menu adds a task to that list, navigates up, sends feedback, or opens a social
 * page, preferring the installed app and falling back to the web page.
 */
package com.zalnovik.taskscore.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.util.SendFeedback;
import com.zalnovik.taskscore.util.Util;

public class ListScreen extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listscreen);
        
        // Show the logo in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // The action bar may be absent, so logo setup is skipped when it is null.
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.logo);
        }
        
        Util.strictMode(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.sharemenu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        // If the intent has no "id" extra, the list id defaults to DB.List.INBOX.
        case R.id.menu_newtask:
        	// Add a taskView
        	long listId = getIntent().getLongExtra("id", DB.List.INBOX);
			// The flag is true only for the today list.
			Util.showNewTaskDialog(this, listId, listId == DB.List.TODAY);
            break;
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed
            // in the action bar.
            NavUtils.navigateUpFromSameTask(this);
            break;
        case R.id.menu_support:
        	SendFeedback.send(this);
        	break;
        case R.id.menu_facebook:
            try {
                // getPackageInfo throws when that package is not installed, which sends control to
                // the catch and opens the web page instead; any exception from starting the app
                // URI lands there too.
                getPackageManager().getPackageInfo("com.facebook.katana", 0);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
            }
            break;
		default:
			// Items not handled here go to the superclass, and its return value is passed back.
			result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
}
