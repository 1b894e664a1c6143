/*
 * Replaces the locally stored categories with the list fetched from the API's /categories
 * endpoint, handling each request on the intent service's worker thread under a partial wake lock.
 * The fetch is tried only when background data is allowed, an internet connection exists and the
 * API server is reachable. The JSON array is parsed into categories, the table is cleared, and
 * every category and its descendants are inserted. When the starting intent set SYNC_PENDINGINTENT
 * to true, the next sync is scheduled: the normal task after success, the failed task after any
 * failed check or caught exception.
 */
package com.alvolio.patchapp.services;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.api.PatchAPIError;
import com.alvolio.patchapp.directory.Category;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.BackgroundTaskManager;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CategorySyncService extends OrmLiteBaseIntentService<DatabaseHelper>{
	
	/**
	 * Boolean extra; when absent it reads as false and no next sync is scheduled.
	 */
	public static final String SYNC_PENDINGINTENT = "com.alvolio.patchapp.extras.SYNC_PENDINGINTENT";

    public static final String LOG_TAG = "PatchApp-CategorySyncService";
    private static final String LOCK_NAME_STATIC="com.alvolio.patchapp.wakelock.CATEGORY_SYNC";
    
    private PowerManager.WakeLock wl;
    private AnalyticsManager analyticsManager = new AnalyticsManager();
    
    private boolean wasStartedViaPendingIntent = false;
    
	public CategorySyncService(){
		super("CategorySyncSvc");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		analyticsManager.stopTracking();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        try{
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A new lock is made for each intent and stored in the field, so the release in
            // finally pairs with this acquire.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            wl.acquire();
            analyticsManager.startTracking(this);
            wasStartedViaPendingIntent = intent.getBooleanExtra(SYNC_PENDINGINTENT, false);
            syncListingCategories();
        }
        finally{
            wl.release();
        }
	}
	
	private void syncListingCategories(){
        BackgroundTaskManager tm = new BackgroundTaskManager(this);
        if(ConnectivityHelper.isBackgroundDataAllowed(this)){
            if(ConnectivityHelper.checkInternetConnection(this)){
                if(ConnectivityHelper.checkRouteToAPIEndpoint(this, SettingsManager.getPatchAPIServer())){
                    PatchLogger.d(LOG_TAG, "starting category sync");
                    long startTime = System.currentTimeMillis();
                    PatchAPI api = new PatchAPI();
                    try{
                        String response = api.request("/categories");
                        // A null or empty response skips the database entirely but still falls
                        // through to the success reporting and normal scheduling below.
                        if(!TextUtils.isEmpty(response)){
                            JSONArray entries = new JSONArray(response);
                            Dao<Category, Long> categoryDao = this.getHelper().getCategoryDao();
                            List<Category> categories = Category.fromJSONArray(entries, null);
                            // The old table is kept when the array parses to no categories, so an
                            // empty list never wipes stored data.
                            if(categories.size() > 0){
                                // Clearing happens before inserting; an SQLException during the
                                // inserts is caught below with the table already emptied.
                                TableUtils.clearTable(this.getConnectionSource(), Category.class);
                                processCategoryList(categories, categoryDao);
                            }
                        }
                        if(wasStartedViaPendingIntent){
                            tm.setNormalCategorySyncTask();
                        }
                        // For example, a start at 1000 and an end at 2200 gives 1200, reported as
                        // "Complete in 1200ms".
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        analyticsManager.reportCategorySyncSuccess(String.format("Complete in %dms", elapsedTime));
                        PatchLogger.d(LOG_TAG, String.format("category sync complete in %dms", elapsedTime));
                    }
                    catch(IOException e){
                        // The four handlers differ only in the label sent to analytics; each logs
                        // the message and, for pending-intent starts, schedules the failed task.
                        reportFailureToAnalytics("IOException");
                        PatchLogger.e(LOG_TAG, "category sync failed: "+e.getMessage());
                        if(wasStartedViaPendingIntent){
                            tm.setFailedCategorySyncTask();
                        }
                    }
                    catch (PatchAPIError e) {
                        reportFailureToAnalytics("PatchAPIError");
                        PatchLogger.e(LOG_TAG, "category sync failed: "+e.getMessage());
                        if(wasStartedViaPendingIntent){
                            tm.setFailedCategorySyncTask();
                        }
                    }
                    catch (JSONException e) {
                        reportFailureToAnalytics("JSONException");
                        PatchLogger.e(LOG_TAG, "category sync failed: "+e.getMessage());
                        if(wasStartedViaPendingIntent){
                            tm.setFailedCategorySyncTask();
                        }
                    }
                    catch (SQLException e) {
                        reportFailureToAnalytics("SQLException");
                        PatchLogger.e(LOG_TAG, "category sync failed: "+e.getMessage());
                        if(wasStartedViaPendingIntent){
                            tm.setFailedCategorySyncTask();
                        }
                    }
                }
                else{
                    // Reached when the API server has no route; this counts as a failure for
                    // scheduling.
                    if(wasStartedViaPendingIntent){
                        tm.setFailedCategorySyncTask();
                    }
                }
            }
            else{
                if(wasStartedViaPendingIntent){
                    tm.setFailedCategorySyncTask();
                }
            }
        }
        else{
            // Background data is disallowed, so nothing is fetched.
            if(wasStartedViaPendingIntent){
                tm.setFailedCategorySyncTask();
            }
        }
	}
	
	
    /**
     * Inserts depth first: each category is created before its children, recursing once per level
     * of nesting, so a parent row always precedes its descendants. getChildCategoryList must not
     * return null.
     */
    private void processCategoryList(List<Category> list, Dao<Category, Long> dao) throws SQLException{
        for(Category cat : list){
            dao.create(cat);
            if(cat.getChildCategoryList().size() > 0){
                processCategoryList(cat.getChildCategoryList(), dao);
            }
        }
    }
    
    private void reportFailureToAnalytics(String errorMessage){
        analyticsManager.reportCategorySyncFailure(errorMessage);
    }
}
