/*
 * Downloads the asset list of one displayable from the API server, stores each media item not yet
 * in the local database, and collects every item, stored or new, into mediaList. The background
 * step returns 0 on success or cancellation and -1 on I/O, JSON or other failures. after() then
 * picks a status string and, if the context implements MediaLoadable, sorts mediaList by external
 * id and passes it on. mediaList, the displayable and the application are set only by the
 * three-argument constructor, and the background step needs all three.
 */
package com.alvolio.patchapp.media;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.ExtendedAsyncTask;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMediaTask extends ExtendedAsyncTask<String, Displayable, Integer> {

	public static final String LOG_TAG = "PatchApp-Media";

	private Displayable displayable;
    private PatchApplication<DatabaseHelper> application;
	private List<MediaItem> mediaList;
	
	public UpdateMediaTask(Context context) {
		super(context);
	}
	
	public UpdateMediaTask(Context context, PatchApplication<DatabaseHelper> application, Displayable displayable) {
		this(context);
		this.application = application;
		this.displayable = displayable;
		mediaList = new ArrayList<MediaItem>();
	}

	@Override
	protected Integer doCheckedInBackground(Context c, String... strings) {
		
		if (!this.isCancelled()) {
			//
			// who are we updating?
			//
			int id = displayable.getExternalId();
			//
			// build request for all assets of the displayable
			//
			String theURL = String.format("%s/%s/%d/all_assets?level=mobile_for_object", SettingsManager.getPatchAPIServer(), displayable.getAPIString(), id);
			// Declared outside the try so the finally block can close it whichever path is taken.
			BufferedReader in = null;
			try {
				URL url = new URL(theURL);
				URLConnection tc = url.openConnection();
		        in = new BufferedReader( new InputStreamReader( tc.getInputStream() ) );	
		        String line;
		        //
		        // each line contains a json array of assets full of json objects
		        //
				DatabaseHelper helper = application.getHelper("UpdateMediaTask");
				Dao<MediaItem, Integer> mediaItemDao = helper.getMediaItemDao();
		        // Each response line is parsed as one complete JSON array of asset objects, so an
		        // array spread over several lines would fail to parse and end the task with -1.
		        while ((line = in.readLine())!=null) {
		        	JSONArray results = new JSONArray(line);
		        	for (int i = 0; i < results.length(); i++) {
						// A cancel partway through returns the same 0 as success, and items
						// already added stay in mediaList.
						if (this.isCancelled())
							return new Integer(0);
						JSONObject obj = (JSONObject) results.get(i);
						if (obj != null) {
							MediaItem params = MediaItem.fromJSON(obj, displayable);
							// An item whose id is already stored is kept as the stored row, so the
							// downloaded caption, urls and flags do not overwrite it. If fromJSON
							// returned null, this call throws and the generic handler returns -1.
							MediaItem mi = mediaItemDao.queryForId(params.getExternalId());
							if(mi==null) {
                                mediaItemDao.create(params);
								mediaList.add(params);
							} else {
								mediaList.add(mi);
							}
						}
					}
		        }
			} catch (MalformedURLException e) {
                PatchLogger.e(LOG_TAG, String.format("UpdateMediaTask - MalformedURLException '%s'", e.getLocalizedMessage()));
			} catch (IOException e) {
                PatchLogger.e(LOG_TAG, String.format("UpdateMediaTask - IOException '%s'", e.getLocalizedMessage()));
				// I/O, JSON and database failures give -1; a malformed URL falls through to 0.
				return new Integer(-1);
			} catch (JSONException e) {
                PatchLogger.e(LOG_TAG, String.format("UpdateMediaTask - JSONException '%s'", e.getLocalizedMessage()));
				return new Integer(-1);
			} catch (Exception e) {
                PatchLogger.e(LOG_TAG, String.format("UpdateMediaTask - Exception '%s'", e.getLocalizedMessage()));
				return new Integer(-1);
			} finally {
				// the connection's stream is closed on every path
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return new Integer(0);
	}

	@Override
	protected void after(Context context, Integer result) {
		String msg = null;
		// Only a negative result, from a caught I/O, JSON or other failure, selects the no-route
		// message; zero counts as success.
		if (result.intValue() >= 0) {
			//
			// successful update.
			msg = context.getResources().getString(R.string.updated);
		} else {
			//
			// fail!
			msg = context.getResources().getString(R.string.no_route_to_server);
		}
		
		if (context instanceof MediaLoadable) {
			// Sorts by ascending external id, so ids 42, 7, 19 reach loadMedia as 7, 19, 42
			// whatever order the server sent.
			Collections.sort(mediaList, new Comparator<MediaItem>() {

				@Override
				public int compare(MediaItem object1, MediaItem object2) {
				      return object1.getExternalId() - object2.getExternalId();
				}
			});
			((MediaLoadable) context).loadMedia(mediaList);
		}
	}

	@Override
	protected void handleError(Context context, Exception e) {
        PatchLogger.e(LOG_TAG, "error updating mediaitems:", e);
	}

	@Override
	protected void onCancelled() {
		
	}
}
