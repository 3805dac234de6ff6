/*
 * Sets the shared Constants.PRO flag from the package name, calls DB.init and shows the
 * startscreen layout. Its menu either syncs or, when no credentials are stored, opens the login
 * screen, and adds tasks with DB.List.INBOX. openList sends a list id to its screen, and
 * onStart/onStop bracket an analytics session whose key depends on the edition.
 */
package com.zalnovik.taskscore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.sync.SyncService;
import com.zalnovik.taskscore.sync.User;
import com.zalnovik.taskscore.util.Constants;
import com.zalnovik.taskscore.util.Util;

public class ListsScreen extends BaseFragmentActivity {

	/**
	 * attachBaseContext accepts a context only once, so this works only on an instance that has
	 * none yet, such as one built directly by a test.
	 */
	public void setTestContext(Context context) {
		attachBaseContext(context);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // identify runs first so that Constants.PRO is set before the base onStart schedules the
        // sync loop and before this class's onStart picks the Flurry key.
        identify();

        DB.init(this);

        Util.strictMode(true);
        
        setContentView(R.layout.startscreen);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayShowTitleEnabled(false);
        }
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_refresh:
        	refresh();
            break;
        case R.id.menu_newtask:
        	// Add a taskView
        	Util.showNewTaskDialog(this, DB.List.INBOX, false);
            break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void refresh() {
        User user = new User(this);
        // Without stored credentials nothing is synced; the user is sent to log in instead.
        if (user.hasCredentials()) {
            SyncService.callService(this);
        } else {
            startActivity(new Intent(this, LoginScreen.class));
        }
    }

    public void openList(long id) {
    	// Scheduled and completed open dedicated screens. Any other id goes to ListScreen as the "id" extra.
    	if (id == DB.List.SCHEDULED) {
            startActivity(new Intent(this, ScheduledScreen.class));
        } else if (id == DB.List.COMPLETED) {
            startActivity(new Intent(this, CompletedScreen.class));
        } else {
            Intent intent = new Intent(this, ListScreen.class);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // start Flurry Session
        if (Constants.PRO) {
            // Each edition starts its session with a different key, chosen by the PRO flag set in
            // identify.
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_PRO");
        } else {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // end Flurry Session
        FlurryAgent.onEndSession(this);
    }

    protected void identify() {
        // PRO is true only when the installed package name equals that id, ignoring case; any
        // other package name makes it false.
        Constants.PRO = "com.ixvalor.taskspro".equalsIgnoreCase(getPackageName());
    }

}
