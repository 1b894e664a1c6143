/*
 * Fetches one listing's reviews from the API server in the background, stores each review not yet
 * in the local database, and gives the fetched list to the DirectoryViewActivity that ran the
 * task. doCheckedInBackground fills the reviewList field and after reads it, so the two share that
 * state and after relies on running once the background step has ended. Use the three-argument
 * constructor, because the background step dereferences both the listing and the application.
 */
package com.alvolio.patchapp.directory;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.activity.DirectoryViewActivity;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.ExtendedAsyncTask;
import com.alvolio.patchapp.util.RestClient;
import com.alvolio.patchapp.util.SettingsManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updates reviews: A task that fetches all reviews for the selected listing from the server
 * and adds any new reviews to the local data store
 */
public class UpdateReviewsTask extends ExtendedAsyncTask<String, Review, Integer> {

  public static final String LOG_TAG = "PatchApp-Updates";
  public static final int ARTICLE_FETCH_LIMIT = 18;

  /**
   * Null until a 200 response arrives, so a cancelled, offline or failed run passes null to
   * loadReviews.
   */
  private List<Review> reviewList;

  private PatchApplication<DatabaseHelper> application;
  private Listing listing;

  public UpdateReviewsTask(Context context) {
    super(context);
  }

  public UpdateReviewsTask(Context context, PatchApplication<DatabaseHelper> app, Listing listing) {
    this(context);
    application = app;
    this.listing = listing;
  }

  @Override
  protected Integer doCheckedInBackground(Context context, String... params) {
    // Never incremented, so every path returns 0; results reach the activity through reviewList
    // instead.
    Integer totalCount = 0;
    if (isCancelled()) {
      return totalCount;
    }

    if (!ConnectivityHelper.checkInternetConnection(context)) {
      return totalCount;
    }

    // For external id 42 this gives the server base followed by /listings/42/reviews.
    String apiRequestURL = String.format("%s/listings/%d/reviews", SettingsManager.getPatchAPIServer(),
        listing.getExternalId());

    RestClient client = new RestClient(apiRequestURL, ConnectivityHelper.isLTENetworkActive(context));
    client.AddParam("level", "mobile");

    try {
      client.Execute(RestClient.RequestMethod.GET);
      if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
        JSONArray reviewsJson = new JSONArray(client.getResponse());
        Dao<Review, Integer> reviewDao = application.getHelper("UpdateCommentsTask").getReviewDao();
        reviewList = new ArrayList<Review>();
        for (int i = 0; i < reviewsJson.length(); i++) {
          JSONObject json = reviewsJson.getJSONObject(i);
          if (json != null) {
            final Review fetchedReview = Review.fromJSON(json, listing);
            // Both new and already stored reviews end up in reviewList; only the insert depends on
            // the lookup. A review that could not be read (null) is skipped.
            if (fetchedReview != null && !fetchedReview.getText().equals("null")) { // Skip reviews whose
                                                           // text came back as
                                                           // the string "null"
              Review localReview = reviewDao.queryForId(fetchedReview.getExternalId());
              // Looked up by external id, which is the review's primary key; an already stored row
              // is left as it is, not updated.
              if (localReview == null) {
                reviewDao.create(fetchedReview);
              }
              reviewList.add(fetchedReview);
            }
          }
        }
      }
    } catch (Exception ex) {
      // Network, JSON and database errors all end here; rows created before the failure stay
      // stored, and reviewList keeps what was added so far.
      ex.printStackTrace();
    }
    return totalCount;
  }

  /**
   * Casts the context, so the task works only when started from a DirectoryViewActivity.
   */
  @Override
  protected void after(Context context, Integer result) {
    ((DirectoryViewActivity) context).loadReviews(reviewList);
  }

  @Override
  protected void onCancelled() {
    // Nothing yet
  }

  @Override
  protected void handleError(Context context, Exception ex) {
    PatchLogger.e(LOG_TAG, ex.getLocalizedMessage());
  }
}
