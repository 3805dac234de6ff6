/*
 * Shows scheduled tasks as a swipeable pager of 365 day pages, each a ScheduledFragment given its
 * index through a "page" argument and titled with its date. The adapter stores the page-0 fragment
 * in the public mFirstFragment field. The menu matches the list screen's, except that new tasks
 * are always added with DB.List.INBOX.
 */
package com.zalnovik.taskscore.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;
import com.zalnovik.taskscore.fragment.ScheduledFragment;
import com.zalnovik.taskscore.util.Constants;
import com.zalnovik.taskscore.util.SendFeedback;
import com.zalnovik.taskscore.util.Util;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class ScheduledScreen extends BaseFragmentActivity {

	FragmentStatePagerAdapter mAdapter;
	ViewPager mPager;
	public ScheduledFragment mFirstFragment;
	/**
	 * Formats titles as an abbreviated month and a two-digit day, in the default locale.
	 */
	SimpleDateFormat mDate = new SimpleDateFormat("MMM dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduledscreen);
		// FragmentStatePagerAdapter keeps the saved state of off-screen pages but may destroy
		// their fragments, so getItem builds a fresh fragment each time a page is needed.
		mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				// Positions 0 to 364 cover the days from tomorrow through 365 days ahead.
				return 365;
			}

			@Override
			public Fragment getItem(int position) {
				ScheduledFragment page = new ScheduledFragment();
				Bundle args = new Bundle();
				args.putInt("page", position);
				page.setArguments(args);
				// mFirstFragment is replaced whenever page 0 is rebuilt, so it points at the
				// latest instance created for that page.
				if (position==0) mFirstFragment = page;
				return page;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				GregorianCalendar day = new GregorianCalendar();
				// Page titles start one day ahead. For example, position 0 gives now + one day
				// (tomorrow), and position 6 gives a week ahead.
				day.setTimeInMillis(System.currentTimeMillis()+(Constants.DAY*(position+1)));
				// Titles are computed from the current time on each call, so the same position
				// shows a later date once the day has changed.
				return mDate.format(day.getTime());
			}

		};

		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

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
		case R.id.menu_newtask:
			// Add a taskView
			Util.showNewTaskDialog(this, DB.List.INBOX, false);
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
				getPackageManager().getPackageInfo("com.facebook.katana", 0);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001")));
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
