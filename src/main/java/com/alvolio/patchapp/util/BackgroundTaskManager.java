/*
 * Schedules and cancels repeating alarms that start the database cleanup service and the category
 * sync service. Each task has its own request code. Its PendingIntent is rebuilt on every call
 * with FLAG_CANCEL_CURRENT, which cancels any earlier PendingIntent with the same request code and
 * target. The normal and failed sync schedules build identical PendingIntents and differ only in
 * interval.
 */
package com.alvolio.patchapp.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.services.CategorySyncService;
import com.alvolio.patchapp.services.DatabaseCleanupService;

import java.util.Calendar;

public class BackgroundTaskManager {

	private static final String LOG_TAG = "PatchApp-BackgroundTaskManager";

	private static final int DB_CLEANUP_REQUEST_CODE = 1024;
	private static final int CATEGORY_SYNC_REQUEST_CODE = 1026;

	private static final int DB_CLEANUP_MINUTE = 59;
	private static final int DB_CLEANUP_HOUR_OF_DAY = 23;
	/**
	 * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static final long DB_CLEANUP_INTERVAL = 1000L * 60L * 60L * 24L;

	private Context ctx;

	public BackgroundTaskManager(Context ctx) {
		this.ctx = ctx;
	}

	private PendingIntent createDBCleanupPendingIntent() {
		return PendingIntent.getService(ctx, DB_CLEANUP_REQUEST_CODE, new Intent(ctx, DatabaseCleanupService.class), PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private PendingIntent createCategorySyncPendingIntent() {
		return PendingIntent.getService(ctx, CATEGORY_SYNC_REQUEST_CODE, (new Intent(ctx, CategorySyncService.class)).putExtra("com.alvolio.patchapp.extras.SYNC_PENDINGINTENT", true), PendingIntent.FLAG_CANCEL_CURRENT);
	}


	/**
	 * Today's date at 23:59, with seconds and milliseconds left as they were at getInstance. If
	 * that time has already passed today, the first trigger lies in the past, and AlarmManager
	 * fires such an alarm right away.
	 */
	private Calendar getStartingDBCleanupCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, DB_CLEANUP_HOUR_OF_DAY);
		cal.set(Calendar.MINUTE, DB_CLEANUP_MINUTE);
		return cal;
	}

	private AlarmManager getAlarmManager() {
		return((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	public void setDBCleanupTask() {
        PatchLogger.d(LOG_TAG, "schedule db cleanup task");
		// With RTC_WAKEUP the alarm wakes a sleeping device. Because it is inexact, the system may
		// shift each run so it can batch it with other alarms.
		getAlarmManager().setInexactRepeating(
				AlarmManager.RTC_WAKEUP,
				getStartingDBCleanupCalendar().getTimeInMillis(),
				DB_CLEANUP_INTERVAL,
				createDBCleanupPendingIntent()
		);
	}

	public void setNormalCategorySyncTask() {
		// set to repeat every 24 hours
        PatchLogger.d(LOG_TAG, "scheduling normal category sync");
		// The first trigger is the current time, so a sync is due immediately. 86400000 ms equals
		// DB_CLEANUP_INTERVAL.
		getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 86400000L, createCategorySyncPendingIntent());
	}
	
	public void setFailedCategorySyncTask() {
		// set to repeat every hour
        PatchLogger.d(LOG_TAG, "scheduling failed category sync");
		// 3600000 ms is one hour. This uses the same request code, target and extra as
		// setNormalCategorySyncTask.
		getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3600000L, createCategorySyncPendingIntent());
	}

	public void cancelDBCleanupTask() {
		getAlarmManager().cancel(createDBCleanupPendingIntent());
	}

	public void cancelAllBackgroundTasks() {
		cancelDBCleanupTask();
		// This is the only method that cancels the category sync alarm; no sync-only cancel
		// exists.
		getAlarmManager().cancel(createCategorySyncPendingIntent());
	}
}
