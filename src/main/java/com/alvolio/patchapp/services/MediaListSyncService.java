package com.alvolio.patchapp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that fetches the asset list for one listing from the Patch API and stores it
 * through the MediaItem DAO. Intents run one at a time on a worker thread.
 */
public class MediaListSyncService
    extends OrmLiteBaseIntentService<DatabaseHelper> {
	private static final String LOG_TAG = "MediaListSyncService";

	// action to perform a sync for a specific listing
	public static final String ACTION_MEDIALIST_SYNC_SINGLELISTING = "com.alvolio.intent.action.MEDIALIST_SYNC_SINGLELISTING";
	public static final String ACTION_MEDIALIST_SYNC_SINGLEASSETS = "com.alvolio.intent.action.MEDIALIST_SYNC_SINGLEASSETS";
	
	// notifies when a sync action was complete
	public final static String ACTION_MEDIALIST_SYNC_COMPLETE = "com.alvolio.intent.action.MEDIALIST_SYNC_COMPLETE";
	
	// notifies when a sync action fails
	public final static String ACTION_MEDIALIST_SYNC_FAILED = "com.alvolio.intent.action.MEDIALIST_SYNC_FAILED";
	
	public static final String ACTION_MEDIALIST_SYNC_ALLFORPUB = "com.alvolio.intent.action.MEDIALIST_SYNC_ALLFORPUB";
	
	public static final String EXTRA_SINGLELISTING_ID = "com.alvolio.patchapp.extras.SINGLELISTINGID";
	public static final String EXTRA_LISTINGASSETS_ID = "com.alvolio.patchapp.extras.LISTINGID";
	public static final String EXTRA_ALLFORPUB_DOMAIN = "com.alvolio.patchapp.extras.ALLFORPUBDOMAIN";
	
	// used on the Complete Intent to report back what the originating 
	// action was for the complete notification
	public final static String EXTRA_ORIGINAL_ACTION = "com.alvolio.patchapp.extras.ORIGINAL_ACTION";
	
	// marks an intent that was scheduled through the AlarmManager
	private static final String EXTRA_SYNCPENDING = "com.alvolio.patchapp.extras.SYNCPENDINT";
	
	private static final String error_msg = "error syncing mediaitems";

	
	

	/*
	 * This method takes in an action, a Bundle of params, and a delayed amount of
	 * time in MS and schedules the intent to be executed using the AlarmManager
	 */
	public static void scheduleMe(Context ctx, String action, Bundle params,
			long delayedStartInMS) {
		// Only the single-listing action is scheduled; any other action is ignored without a log
		// entry.
		if(action.equals(ACTION_MEDIALIST_SYNC_SINGLELISTING)){
			// Extras are not part of PendingIntent matching, so the listing id is the request code:
			// each listing's pending sync keeps its own PendingIntent and alarm.
			PendingIntent pendingIntent = 
					PendingIntent.getService(ctx, params.getInt(EXTRA_SINGLELISTING_ID, -1), new Intent(ctx,
							MediaListSyncService.class).setAction(action)
							.putExtra(EXTRA_SINGLELISTING_ID,
									    params.getInt(EXTRA_SINGLELISTING_ID, -1))
							.putExtra(EXTRA_SYNCPENDING, true),
							PendingIntent.FLAG_ONE_SHOT);

			AlarmManager am = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device; the intent fires once the
			// device is next awake.
			am.set(AlarmManager.RTC, System.currentTimeMillis() + delayedStartInMS, pendingIntent);

			// Integer division: a delay of 1500 ms logs as 1 sec.
			PatchLogger.d(LOG_TAG, "scheduled a call to MediaListSyncService in "
					+ (delayedStartInMS / 1000) + "secs");
		}
	}

	public MediaListSyncService() {
		super(LOG_TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PatchLogger.d(LOG_TAG, "an Intent was received by MediaListSyncService");

		String action = intent.getAction();
		// Only the single-listing action is acted on. A missing id reads as -1 and skips the sync.
		if(action.equals(ACTION_MEDIALIST_SYNC_SINGLELISTING)){
			int listingid = intent.getIntExtra(EXTRA_SINGLELISTING_ID, -1);
			if(listingid != -1){
				processSingleListingSync(listingid);
			}
		}
	}

	private void processSingleListingSync(int listingid){
		PatchLogger.d(LOG_TAG, "processing a single listing medialist sync");

		String apiRequestURL = String.format("%s/listings/%d/all_assets?level=mobile_for_object",
				SettingsManager.getPatchAPIServer(), listingid);
		BufferedReader in = null;
		try{
			URL apiRequest = new URL(apiRequestURL);
			URLConnection tc = apiRequest.openConnection();
			in = new BufferedReader(new InputStreamReader(tc.getInputStream()));
			String line;
			
			Dao<MediaItem, Integer> mediaItemDao =
					getHelper().getMediaItemDao();
			int cntr = 0;
			
			// Each response line must be one complete JSON array.
			while ((line = in.readLine()) != null) {
				JSONArray mediaItems = new JSONArray(line);
				for(int i=0; i<mediaItems.length(); i++){
					JSONObject mediaItemJSON = mediaItems.getJSONObject(i);
					
					if(mediaItemJSON != null){
						String mediaType = mediaItemJSON.optString("media_type");
						// YouTube items are skipped and not counted.
						if(!mediaType.equals("YoutubeVideo")){
							// A missing external_id throws and ends the sync. Items already
							// written stay in the database, and the failed broadcast is sent.
							int mediaItemId = mediaItemJSON.getInt("external_id");
																			
							MediaItem newMediaItem = new MediaItem(mediaItemId, null);							
							newMediaItem.setCaption(mediaItemJSON.optString("caption"));
							newMediaItem.setMedia_url(mediaItemJSON.optString("media_url"));
							newMediaItem.setThumb_url(mediaItemJSON.optString("thumb_url"));
							newMediaItem.setIs_featured(mediaItemJSON.optBoolean("is_featured"));
							// Keeps the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg".
							// With no slash, the whole URL is kept.
							newMediaItem.setMediaSrcId(
									newMediaItem.getMedia_url()
									.substring(newMediaItem.getMedia_url().lastIndexOf("/")+1));

							newMediaItem.setType(mediaItemJSON.optString("media_type"));
							mediaItemDao.createOrUpdate(newMediaItem);
							cntr++;
						}
					}
				}
			}
			PatchLogger.d(LOG_TAG, "processed " + cntr + " mediaitems");
			
			PatchLogger.d(LOG_TAG, "notifying any interested parties that the medialist sync was successful");
			// Sent only when every line was read without error; each caught error below is logged
			// and reported with the failed broadcast.
			Intent result = new Intent();
			result.setAction(ACTION_MEDIALIST_SYNC_COMPLETE);
			result.putExtra(EXTRA_ORIGINAL_ACTION, ACTION_MEDIALIST_SYNC_SINGLELISTING);
			result.putExtra(EXTRA_SINGLELISTING_ID, listingid);
			sendBroadcast(result);
			
		}catch(MalformedURLException err){
			PatchLogger.e(LOG_TAG, MediaListSyncService.error_msg, err);
			broadcastFailure(listingid);
		}catch(SQLException err){
			PatchLogger.e(LOG_TAG, MediaListSyncService.error_msg, err);
			broadcastFailure(listingid);
		}catch(JSONException err){
			PatchLogger.e(LOG_TAG, MediaListSyncService.error_msg, err);
			broadcastFailure(listingid);
		}catch(IOException err){
			PatchLogger.e(LOG_TAG, MediaListSyncService.error_msg, err);
			broadcastFailure(listingid);
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(IOException err){
				}
			}
		}
	}

	private void broadcastFailure(int listingid){
		Intent result = new Intent();
		result.setAction(ACTION_MEDIALIST_SYNC_FAILED);
		result.putExtra(EXTRA_ORIGINAL_ACTION, ACTION_MEDIALIST_SYNC_SINGLELISTING);
		result.putExtra(EXTRA_SINGLELISTING_ID, listingid);
		sendBroadcast(result);
	}
	
}
