/*
 * Lets the user edit one task's title and description and saves them to the database.
 * onActivityCreated reads the task id and current text from the activity's intent, fills both
 * fields through load, and installs a custom action bar view that acts as the save button. A click
 * with a non-empty trimmed title runs SaveTask in the background and finishes the activity once
 * the update is done; an empty title only shows a hint.
 */
package com.zalnovik.taskscore.fragment;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.zalnovik.taskscore.R;
import com.zalnovik.taskscore.db.DB;

public class EditTaskFragment extends SherlockFragment {
	
	/**
	 * Static, so it keeps no reference to the fragment; the task id is fixed at construction and
	 * execute must pass the title first, then the description.
	 */
	public static class SaveTask extends AsyncTask<String, Void, Void> {

		long mTask;
		
		public SaveTask(long task){
			mTask = task;
		}
		
		@Override
		protected Void doInBackground(String... txt) {
			
			ContentValues cv = new ContentValues();
			cv.put("title", txt[0]);
			cv.put("description", txt[1]);

			DB.getDB().task.update(mTask,cv);
			return null;
		}
		
	}
			
    @Override
	public void onStart(){
        super.onStart();
        FlurryAgent.logEvent(this.getClass().getName(), true);
    }

    @Override
	public void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent(this.getClass().getName());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edittaskfragment, null);
	}
	
	long mId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final SherlockFragmentActivity activity = getSherlockActivity();
		
		// A missing id extra gives -1.
		mId = activity.getIntent().getLongExtra("id", -1);		
		String title = activity.getIntent().getStringExtra("task");
		String description = activity.getIntent().getStringExtra("note");
		
		// The fields are found through the activity, so this must run after the layout is
		// inflated, as it is in onActivityCreated.
		load(title, description);

		ActionBar bar = getSherlockActivity().getSupportActionBar();
		if(bar != null) {
			bar.setCustomView(R.layout.saveitem);

			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
	
	        View ab = bar.getCustomView();
	
	        // The whole custom view takes the click.
	        ab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String title = ((TextView)activity.findViewById(R.id.title)).getText().toString().trim();
					String description = ((TextView)activity.findViewById(R.id.description)).getText().toString().trim();

					// Trimming first means a title of only spaces counts as empty.
					if(title.length()==0)
						Toast.makeText(activity, R.string.type_task, Toast.LENGTH_SHORT).show();
					else{
						new SaveTask(mId){
							@Override
							protected void onPostExecute(Void result) {
								activity.finish();
							}
						}.execute(title, description);
					}
				}
			});
		}
		setHasOptionsMenu(true);
	}

	public void load(String title, String description) {
		final SherlockFragmentActivity activity = getSherlockActivity();
		
		((TextView)activity.findViewById(R.id.title)).setText(title);
		((TextView)activity.findViewById(R.id.description)).setText(description);
	}

}
