/*
 * Main places screen: it shows up to five highly rated listings for the current publication
 * (town), first from a per-town JSON cache file and then from a fresh API request whose response
 * rewrites that cache. Listings are loaded in onStart and dropped from the adapter in onStop, so
 * each return to the screen reloads them. The publication-changed broadcast, the refresh menu item
 * and onStart all end in updateFeaturedListings. The search and browse buttons are bound by
 * reflection through InvokeIfPublicationSet, which runs them only once a publication is chosen and
 * otherwise prompts for one. A flag that onResume resets stops double launches.
 */
package com.alvolio.patchapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.adapters.ListingAdapter;
import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.BaseRequestListener;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.api.PatchAPICallback;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.Feedback;
import com.alvolio.patchapp.util.SettingsManager;
import com.alvolio.patchapp.view.HeaderLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;

public class PlacesMainActivity extends PatchActivity implements PatchAPICallback
{
	private static final String LOG_TAG = "PatchApp-PlacesMain";
	
	private ImageButton 				browsePlacesButton;
	private ImageButton					searchPlacesButton;

	private ListView					featuredPlacesList;
	private ProgressBar					featuredListLoader;

	private ListingAdapter				mFeaturedPlacesAdapter;

	private TextView 					townNameText;

	private HeaderLayout				headerLayout;

	private Publication					mCurrentPublication;
	private ArrayList<Listing> 			mFeaturedPlaces;
	/**
	 * Separate from the superclass's private receiver of the same name; both are registered for
	 * the same action, so both react to each broadcast.
	 */
	private BroadcastReceiver			mReceiver;
	
	/**
	 * Set by the button handlers once they launch a screen and cleared in onResume, so repeat taps
	 * before the user returns are ignored.
	 */
	private boolean 					activityInProgress;
	
	AnalyticsManager 					analyticsManager;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView; window features cannot be requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// May be null when no town has been chosen; setFeaturedListings and the refresh item then
		// do nothing.
		mCurrentPublication = SettingsManager.getCurrentPublication();

		analyticsManager = new AnalyticsManager();
		analyticsManager.startTracking(this);

		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				PlacesMainActivity.this.onPublicationChanged();
			}

		};

		registerReceiver(mReceiver, new IntentFilter("PATCHAPP_PUBLICATION_CHANGED"));

		setContentView(R.layout.places_main);

		featuredPlacesList = (ListView) findViewById(R.id.listFeatured);   
		View headerView = getLayoutInflater().inflate(R.layout.places_main_list_header, null, false);
		featuredListLoader = (ProgressBar) headerView.findViewById(R.id.featuredlistings_loader);
		// Added as a non-selectable header, which shifts list positions by one relative to the
		// adapter.
		featuredPlacesList.addHeaderView(headerView, null, false);
		searchPlacesButton = (ImageButton) findViewById(R.id.btn_places_search);   
		browsePlacesButton = (ImageButton) findViewById(R.id.btn_places_browse);            


		townNameText =  (TextView) findViewById(R.id.townname_text);

		headerLayout = (HeaderLayout) findViewById(R.id.header);

		mFeaturedPlaces = new ArrayList<Listing>();	
		createFeaturedPlacesAdapter();




		featuredPlacesList.setClickable(true);
		featuredPlacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Listing listing = (Listing) mFeaturedPlacesAdapter.getItem(position-1);  //position-1 because the listview has a header
				int itemIdAtPosition = listing.getExternalId();
				analyticsManager.reportFeaturePlacesClick(listing.getPermanentLink(), listing.getTitle()); 

				ShowListing(itemIdAtPosition);
			}                 
		}); 

		try
		{
			// The methods are found by name, so renaming searchPlacesClicked or
			// browsePlacesClicked gives NoSuchMethodException. It is only printed, and it leaves
			// that button without a listener; if the first lookup fails, both buttons are left
			// without one.
			searchPlacesButton.setOnClickListener(new InvokeIfPublicationSet(getClass().getDeclaredMethod("searchPlacesClicked"), this));
			browsePlacesButton.setOnClickListener(new InvokeIfPublicationSet(getClass().getDeclaredMethod("browsePlacesClicked"), this));
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}


	private void setFeaturedListings() {
		// here we read and display previously saved cached featured places,
		// then request fresh ones from the PatchAPI
		if (mCurrentPublication != null) {

			// The cache file is named per town: subdomain "glenridge" gives
			// "glenridge_featured_listings.json" in the app cache directory.
			File cache_file = new File(this.getCacheDir(), SettingsManager.getCurrentPublication().getSubdomain() + "_featured_listings.json");

			try {

				FileReader fr = new FileReader(cache_file);
				BufferedReader br = new BufferedReader(fr);

				// The writer stores the whole array on one line, so a single readLine gets the
				// full cache.
				String str = br.readLine();
				br.close();

				try {

					JSONArray ja = new JSONArray(str);

					// write is false, so the cached data is shown without being written back.
					readFeaturedListings(ja,false);

				} catch (JSONException e) {

					e.printStackTrace();

				}

			} catch (IOException e) {

				// A missing cache file, as on the first visit to a town, lands here, and the
				// screen goes on to the network request.
				PatchLogger.e(LOG_TAG, "Error reading cache file: " + e.getMessage());

			} catch (NullPointerException ne) {

				PatchLogger.e(LOG_TAG, "Failed to read listing cache file");
				ne.printStackTrace();

			}	 


			townNameText.setText(Html.fromHtml("<b>"+mCurrentPublication.getTownName()+"</b>"));
			HeaderLayout.clearBreadcrumb();
			headerLayout.showRootBreadcrumb();            

			// Called after the cache was shown, so the adapter is usually non-empty and the
			// loading spinner stays hidden while fresh data loads.
			updateFeaturedListings();

		}

	}


	@Override
	protected void onStop()
	{
		super.onStop();
		// Emptying the adapter here means every onStart rebuilds the list from the cache and the
		// network.
		dumpFeaturedListings();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		analyticsManager.logPageView("/places_main_page");
		setFeaturedListings();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the double-tap guard once the user is back on this screen.
		activityInProgress = false;
	}

	private void createFeaturedPlacesAdapter() 
	{
		mFeaturedPlacesAdapter = new ListingAdapter(this, new ArrayList<Listing>(), EnumSet.of(ListingAdapter.Mode.LOAD_ALWAYS, ListingAdapter.Mode.SHOW_DESCRIPTION));
		featuredPlacesList.setAdapter(mFeaturedPlacesAdapter);
	}

	private void dumpFeaturedListings()
	{
		mFeaturedPlacesAdapter.setListings(null);
		mFeaturedPlacesAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);

		analyticsManager.stopTracking();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem loginLogout = menu.findItem(R.id.menu_login);
		// The title follows the session state each time the menu is shown.
		loginLogout.setTitle((SessionManager.isLoggedIn()) ? "Logout" : "Login");
		return true;
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		inflater.inflate(R.menu.feedback, menu);                
		inflater.inflate(R.menu.refresh, menu);   
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		if (item.getItemId() == R.id.menu_login)  // login & logout click
		{  

			startLoginLogout();
			return true;	
		}
		else if (item.getItemId() == R.id.menu_feedback)  // send feedback click
		{  

			Feedback.sendFeedback(this);

			return true;	
		}    
		else if (item.getItemId() == R.id.menu_refresh)  // refresh click
		{  

			// with no town chosen yet there is nothing to refresh
			if (mCurrentPublication != null)
				updateFeaturedListings();

			return true;	
		}
		else
			return super.onOptionsItemSelected(item);
	}

	private void onPublicationChanged()
	{
		// A broadcast with no chosen publication leaves the screen as it is.
		if (SettingsManager.getCurrentPublication() != null)
		{
			mCurrentPublication = SettingsManager.getCurrentPublication();
			// Unlike setFeaturedListings, the name is shown without bold markup and the cache file
			// is not read. The list scrolls back to the top, and only the network request fills
			// it.
			townNameText.setText(mCurrentPublication.getTownName());
			HeaderLayout.clearBreadcrumb();
			headerLayout.showRootBreadcrumb();
			featuredPlacesList.setSelectionAfterHeaderView();
			updateFeaturedListings();
		}
	}

	private void startLoginLogout()
	{            
		LoginLogoutDialog loginLogoutDialog = new LoginLogoutDialog(this);
		loginLogoutDialog.show();
	}

	private void ShowListing(int listingId)
	{
		Intent myIntent = new Intent(this, DirectoryViewActivity.class);
		Bundle b = new Bundle();
		// The listing's external id is passed under key "id" for DirectoryViewActivity.
		b.putInt("id", listingId);
		myIntent.putExtras(b);
		startActivity(myIntent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	private void updateFeaturedListings()
	{
		// Called on start, refresh and publication change
		// this shows the loading spinner until all featured listings have been loaded
		if (mFeaturedPlacesAdapter.getCount() < 1) // only do it if no featured listings on screen, so it does not show up when adapter is updated
			featuredListLoader.setVisibility(View.VISIBLE);

		// Each call creates a new API and runner; the reply goes to a BaseRequestListener that is
		// given this activity as its callback.
		PatchAPI patchAPI = new PatchAPI();
		AsyncPatchRunner asyncRunner = new AsyncPatchRunner(patchAPI);

		Bundle params = new Bundle();		
		params.putString("level", "mobile_and_thumbnail");	   
		params.putString("limit", "5");  // max number of listings
		// For subdomain "glenridge" this asks "/publications/glenridge/last_highly_rated" with
		// limit 5 at the mobile_and_thumbnail level.
		String request = String.format("/publications/%s/last_highly_rated", mCurrentPublication.getSubdomain());
		asyncRunner.request(request, params, new BaseRequestListener(this));   
	}

	protected void searchPlacesClicked()
	{
        // Test-and-set under the activity lock, so only the first of two quick taps starts a
        // screen; onResume reopens the guard.
        synchronized (this)
		{
			if (activityInProgress)
				return; //This check prevents people from clicking twice in a row.		
			
			activityInProgress = true;	
		}

		Intent directorySearchIntent = new Intent(this, DirectorySearchActivity.class);		
		startActivity(directorySearchIntent);			
	}

	protected void browsePlacesClicked()
	{
		// Same guard as searchPlacesClicked, sharing the same flag, so a search launch also blocks
		// browse until onResume.
		synchronized (this) {	
			if (activityInProgress)
				return; //This check prevents people from clicking twice in a row.		
			activityInProgress = true;	
		}

		
		Intent directoryIntent = new Intent(this, DirectoryActivity.class);		
		startActivity(directoryIntent);
	}


	private void readFeaturedListings(final JSONArray ja, boolean write)
	{

		if (write == true) {

			File cache_file = new File(this.getCacheDir(), mCurrentPublication.getSubdomain() + "_featured_listings.json");

			try
			{
				// FileWriter truncates any existing file, so the cache holds only the latest
				// response.
				cache_file.createNewFile();

				FileWriter fw = new FileWriter(cache_file);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					// The array and a newline are written as one line, the shape
					// setFeaturedListings expects.
					bw.write(ja.toString());
					bw.newLine();
				} finally {
					bw.close();
				}

			}
			catch (IOException e)
			{
				PatchLogger.e(LOG_TAG, "Error saving cache file: " + e.getMessage());
			}
		}
		
		mFeaturedPlaces.clear();

		// The adapter and spinner are touched through runOnUiThread, so this works when the API
		// reply arrives off the main thread. On the main thread, as for the cache read, it runs at
		// once.
		runOnUiThread(new Runnable(){ public void run(){

			featuredListLoader.setVisibility(View.GONE);
			mFeaturedPlacesAdapter.setListings(Listing.fromJSONArray(ja));
			mFeaturedPlacesAdapter.notifyDataSetChanged();

		} });

	}

	@Override
	public void readJSONResponse(final JSONArray ja)
	{
		// Network replies are both shown and saved to the cache.
		readFeaturedListings(ja,true);
	}

	@Override
	public void onBackPressed() 
	{
		finish();
	}

	/**
	 * Click listener that calls a no-argument method of target by reflection, but only when a
	 * current publication is set. Otherwise a non-cancelable dialog asks the user to choose a
	 * town, and its OK button opens the search screen through onSearchRequested.
	 */
	private class InvokeIfPublicationSet implements View.OnClickListener
	{
		private Method method;
		private Object target;

		InvokeIfPublicationSet(Method method, Object target)
		{
			this.method = method;
			this.target = target;
		}

		public void onClick(View view) 
		{
			if (SettingsManager.getCurrentPublication() != null)
			{
				try 
				{
					// Invocation failures are only printed, so a broken handler does nothing
					// visible.
					method.invoke(target, (Object[])null);
				} 
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} 
				catch (InvocationTargetException e) 
				{	
					e.printStackTrace();
				}
			}
			else
			{	
				// first, make alert box to prompt for town selection
				AlertDialog.Builder builder = new AlertDialog.Builder(PlacesMainActivity.this);
				builder.setMessage(getString(R.string.no_current_publication))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						PlacesMainActivity.this.onSearchRequested();	    	 
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				// Search opens once OK is pressed.

			}
		}
	}

}
