/*
 * Fetches one listing by id from the API server in the background and builds a Listing from the
 * response. It ties that listing to the task's publication and stores it, with its custom fields,
 * through ORMLite. A storing run needs the three-argument constructor, because the one-argument
 * constructor leaves application and publication null. The result is 0 for a finished run, and
 * that includes a non-200 response, which stores nothing. The result is -1 when any step throws.
 */
package com.alvolio.patchapp.directory;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.ExtendedAsyncTask;
import com.alvolio.patchapp.util.RestClient;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * This class manages the task of getting the full Listing JSON object from the
 * server via the API and saving the object to the database.
 */
public class GetListingTask extends ExtendedAsyncTask<Integer, Listing, Integer> {
	public static final String LOG_TAG = "PatchApp-GetListingTask";

	private Listing listing;
	private Publication publication;
	private PatchApplication<DatabaseHelper> application;

	public GetListingTask(Context context) {
		super(context);
	}

	public GetListingTask(Context context,
			PatchApplication<DatabaseHelper> application,
			Publication publication) {
		this(context);
		this.application = application;
		this.publication = publication;
	}

	/**
	 * Only the first id is used and it is put into the path, so id 42 gives <server>/listings/42.
	 * The level=mobile parameter is then added to the request.
	 */
	@Override
	protected Integer doCheckedInBackground(Context context, Integer... ids) {
		// Setup the request.
		String apiRequestURL = String.format("%s/listings/%s",
				SettingsManager.getPatchAPIServer(), ids[0]);

		RestClient client = new RestClient(apiRequestURL,
				ConnectivityHelper.isLTENetworkActive(context));
		client.AddParam("level", "mobile");
		try {
			client.Execute(RestClient.RequestMethod.GET);
			if (client.getResponseCode() == 200) {
				JSONObject json = new JSONObject(client.getResponse());
	    		this.listing = Listing.fromJSON(json);
	    		this.listing.setPublication(this.publication);
				Dao<Listing, Integer> listingDao = application.getHelper("GetListingTask").getListingDao();
				listingDao.create(this.listing);
				// Re-reading by external id returns the stored copy, which carries the ORMLite
				// customFields collection. updateCustomFields adds to that collection before the
				// final update.
				this.listing = listingDao.queryForId(this.listing.getExternalId());
				this.listing.updateCustomFields(json);
				listingDao.update(this.listing);
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			e.printStackTrace();
			// a failure gives a negative result, which after() tells from success
			return -1;
		}
		return 0;
	}

	@Override
	protected void handleError(Context context, Exception e) {
	}

	@Override
	protected void after(Context context, Integer result) {
		if(result >= 0) {
		}
	}
}
