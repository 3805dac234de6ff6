/*
 * Keeps a one-minute sync loop running on the main thread while the activity is started: onStart
 * posts it and onStop cancels it.
 */
package com.zalnovik.taskscore.activity;

import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;
import com.zalnovik.taskscore.sync.SyncService;
import com.zalnovik.taskscore.util.Constants;

public class BaseActivity extends SherlockActivity {

    Handler mHandler;

    Runnable mSyncOften = new Runnable() {
        @Override
        public void run() {
            if (Constants.PRO) {
                SyncService.callService(BaseActivity.this);

                // Reposting itself 60*1000 ms (one minute) later is what makes the loop; with PRO
                // false nothing is reposted, so the loop ends.
                mHandler.postDelayed(this, 60*1000);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        if (mHandler == null) mHandler = new Handler();

        mHandler.post(mSyncOften);
    }


    @Override
    protected void onStop() {
        mHandler.removeCallbacks(mSyncOften);
        super.onStop();
    }

}
