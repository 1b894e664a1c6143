/*
 * On a boot-completed broadcast, creates a BackgroundTaskManager and registers the database
 * cleanup task and the normal category sync task; any other action is ignored. The context and
 * intent of the latest call are kept in fields so the handler can use them without parameters.
 */
package com.alvolio.patchapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.util.BackgroundTaskManager;

public class PatchBootCompleteReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "PatchApp-PatchBootComplete";
	
	Context ctx;
	Intent intent;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		this.intent = intent;

		String action = intent.getAction();

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			PatchLogger.d(LOG_TAG, "received boot complete");
			handleBootCompletedEvent();
		}
	}

	/**
	 * Handles the Boot completed event. Sets up the DB cleanup and
	 * category sync background tasks.
	 */
	private void handleBootCompletedEvent(){
		BackgroundTaskManager tm =
				new BackgroundTaskManager(ctx);
		
		tm.setDBCleanupTask();
		tm.setNormalCategorySyncTask();
	}
	
}
