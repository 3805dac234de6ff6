/*
 * Shows the settings preferences from an XML resource under an action bar with a title and Up
 * navigation. The "login_screen" preference opens the login screen, and Up returns to the parent
 * activity.
 */
package com.zalnovik.taskscore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.util.Util;

public class SettingsScreen extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.strictMode(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        // Preferences must be added before findPreference can see "login_screen"; if they were
        // not, it would return null and setting the listener would throw.
        addPreferencesFromResource(R.xml.settings);

        findPreference("login_screen").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openLoginScreen();
                        // Returning true reports the click as handled.
                        return true;
                    }
                });
    }

    public void openLoginScreen() {
        startActivity(new Intent(this, LoginScreen.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed
            // in the action bar.
            NavUtils.navigateUpFromSameTask(this);
            break;
        default:
            // Other items are left to the superclass, whose result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
