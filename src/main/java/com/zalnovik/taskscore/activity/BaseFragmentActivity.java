/*
 * Triggers a sync every minute while a fragment-based screen is started; Constants.PRO is read on
 * each pass, so setting it before onStart lets the first pass sync.
 */
package com.zalnovik.taskscore.activity;

import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalnovik.taskscore.sync.SyncService;
import com.zalnovik.taskscore.util.Constants;

public class BaseFragmentActivity extends SherlockFragmentActivity {

    Handler mHandler;

    Runnable mSyncOften = new Runnable() {
        @Override
        public void run() {
            if (Constants.PRO) {
                SyncService.callService(BaseFragmentActivity.this);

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
        // Dropping the pending repost here ends the loop; the next onStart begins a fresh one.
        mHandler.removeCallbacks(mSyncOften);
        super.onStop();
    }

}
