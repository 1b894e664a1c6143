/*
 * Deletes stored listings created at least 14 days ago and then empties the media cache, one
 * intent at a time on the intent service's worker thread. A single partial wake lock is acquired
 * per start request before queuing and released when that intent finishes. Analytics tracking
 * starts per intent and stops when the service is destroyed.
 */
package com.alvolio.patchapp.services;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.MediaCacheManager;

import java.sql.SQLException;

public class DatabaseCleanupService extends OrmLiteBaseIntentService<DatabaseHelper>{
	
	
	private static final String LOG_TAG = "PatchApp-DatabaseCleanupService";
    private static final String LOCK_NAME_STATIC="com.alvolio.patchapp.wakelock.DATABASE_CLEANUP";
	
    private PowerManager.WakeLock wl;
    
	public DatabaseCleanupService(){
		super("DatabaseCleanupSvc");
	}
	
	/**
	 * Shared by the worker and onDestroy; tracking is started per intent but stopped only once.
	 */
	AnalyticsManager analyticsManager = new AnalyticsManager();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
	    // The lock is acquired on the main thread before the intent is queued, so the CPU stays
	    // awake until the worker runs it. onHandleIntent's finally releases the lock. The one
	    // lock counts its acquisitions, so each queued intent releases its own.
	    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    // The lock is created once per service instance and reused for later starts.
	    if (this.wl == null)
	        this.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
        this.wl.acquire();
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
        try{
            analyticsManager.startTracking(this);
            cleanupDatabase();
            // Runs even when the database cleanup fails, because cleanupDatabase catches its own
            // SQLException.
            clearMediaCache();
        }
        finally{
            this.wl.release();
        }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		analyticsManager.stopTracking();
	}
	
	private void cleanupDatabase(){
		PatchLogger.d(LOG_TAG, "starting database cleanup");
		// listings older than 14 days are purged
		long purgeTime = System.currentTimeMillis() - 1209600000L;
		try {
			Dao<Listing, Integer> dao = this.getHelper().getListingDao();
			DeleteBuilder<Listing, Integer> dBuilder = dao.deleteBuilder();
			// The condition added next is inclusive: 1209600000 ms is 14 × 24 × 3600 × 1000, so a
			// listing exactly 14 days old is also deleted.
			Where<Listing, Integer> where = dBuilder.where();
			where.le("creationTimestamp", purgeTime);
			// A single DELETE statement removes every matching row; matching no rows is not an
			// error.
			dao.delete(dBuilder.prepare());
			PatchLogger.d(LOG_TAG, "database cleanup complete");
			analyticsManager.reportDatabaseCleanupSuccess();
		} 
		catch (SQLException e) {
			reportFailureToAnalytics("SQLException");
			PatchLogger.e(LOG_TAG, "database cleanup failed: "+e.getMessage());
		}
	}
	
	private void clearMediaCache(){
		MediaCacheManager mcm = new MediaCacheManager(this);
		mcm.clearMediaCache();
	}
	
	 private void reportFailureToAnalytics(String errorMessage){
	     analyticsManager.reportDatabaseCleanupFailure(errorMessage);
	 }
}
