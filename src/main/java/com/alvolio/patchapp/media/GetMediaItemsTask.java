/*
 * Reads the media items stored locally for one displayable's listing and publishes them one at a
 * time as progress, featured items first. The background step borrows a database helper from the
 * application under a fixed tag. Both the completion path and cancellation hand that same tag back
 * through releaseHelper.
 */
package com.alvolio.patchapp.media;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.ExtendedAsyncTask;

import java.sql.SQLException;
import java.util.List;

public class GetMediaItemsTask extends ExtendedAsyncTask<String, MediaItem, Void> {

	public static final String LOG_TAG = "PatchApp-Media";

	private PatchApplication<DatabaseHelper> application;
	private Displayable displayable;

	public GetMediaItemsTask(Context context) {
		super(context);
	}

	public GetMediaItemsTask(Context context, PatchApplication<DatabaseHelper> application, Displayable displayable) {
		this(context);
		this.application = application;
		this.displayable = displayable;
	}

	@Override
	protected Void doCheckedInBackground(Context c, String... strings) {
		// Cancellation is checked before opening the database, again before building the query,
		// and once per item, so a cancelled task stops at the next check.
		if (!isCancelled()) {
			try {
				DatabaseHelper helper = application.getHelper("GetMediaItemsTask");
				Dao<MediaItem, Integer> mediaItemDao = helper.getMediaItemDao();
				if (!isCancelled()) {
					QueryBuilder<MediaItem, Integer> queryBuilder = mediaItemDao.queryBuilder();
					Where<MediaItem, Integer> whereMediaItem = queryBuilder.where();
					// Matches rows whose listing id equals the displayable's external id; media items
					// belong to listings only.
					whereMediaItem.eq(MediaItem.LISTING_ID_FIELD_NAME, displayable.getExternalId());
					// Descending on the featured flag puts featured items ahead of the rest; order
					// among items with the same flag is left to the database.
					queryBuilder.orderBy(MediaItem.IS_FEATURED_FIELD_NAME, false);
					PreparedQuery<MediaItem> preparedQuery = queryBuilder.prepare();
					List<MediaItem> mediaItemsList = mediaItemDao.query(preparedQuery);
					for (MediaItem mediaItem : mediaItemsList) {
						if(isCancelled()) {
							break;
						}
						publishProgress(mediaItem);
					}
				}
			} catch (SQLException e) {
				// Query failures are only logged, so the caller sees fewer or no published items
				// rather than an error, and the task still returns null.
				PatchLogger.e(LOG_TAG, "SQLException", e);
			} catch (Exception e) {
				PatchLogger.e(LOG_TAG, "Exception", e);
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(MediaItem... mediaItems) {
		super.onProgressUpdate(mediaItems);
	}

	@Override
	protected void handleError(Context context, Exception e) {
	}

	@Override
	protected void after(Context context, Void parameter) {
		application.releaseHelper("GetMediaItemsTask");
	}

	@Override
	protected void onCancelled() {
		application.releaseHelper("GetMediaItemsTask");
	}

}
