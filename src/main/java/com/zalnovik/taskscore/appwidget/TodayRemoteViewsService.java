/*
 * Hands the widget's list a TodayViewsFactory on the application context, and defines the two
 * click type codes that TodayAppWidgetProvider.onReceive reads.
 */
package com.zalnovik.taskscore.appwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TodayRemoteViewsService extends RemoteViewsService {
	
	public static final int TYPE_OPEN = 1;
	public static final int TYPE_COMPLETED = 2;

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TodayViewsFactory(this.getApplicationContext(), intent);
	}
}
