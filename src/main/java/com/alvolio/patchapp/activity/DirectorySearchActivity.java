/*
 * Runs a name search over the current publication's directory listings as the user types, with a
 * one-second debounce, and shows the matches in a list. onCreate first checks for a connection and
 * a current publication and shows a blocking dialog if either is missing; otherwise it wires up
 * the list adapter, the text watcher and the search button. Every search goes through
 * startAsyncSearchGeo, which picks the centre coordinates, and then startAsyncSearch, which builds
 * either a nearby query or a name-prefix query depending on follow mode. Responses pass through
 * DirectorySearchRequestListener into readJSONResponse, which saves the listings, refreshes the
 * list and runs any queued search. mIsUpdating and mNeedsUpdate, both changed while synchronized
 * on the activity, keep at most one text-triggered search in flight.
 */
package com.alvolio.patchapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.adapters.ListingAdapter;
import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.api.PatchAPICallbackEx;
import com.alvolio.patchapp.api.PatchAPIError;
import com.alvolio.patchapp.api.Util;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.location.Geolocation;
import com.alvolio.patchapp.location.SimpleLocationListener;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.Feedback;
import com.alvolio.patchapp.util.SettingsManager;
import com.alvolio.patchapp.view.HeaderLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DirectorySearchActivity extends OrmLiteBaseListActivity<DatabaseHelper> implements PatchAPICallbackEx, AdapterView.OnItemClickListener {
	protected TextWatcher mWatcher;
	protected EditText mTextView;
	public static final String LISTING_SEARCH = "SearchListings";
	private static final String CALLBACK_DATA_TERM_KEY = "search_term";
	/**
	 * Sent as the radius parameter, and only for follow-mode searches around a location.
	 */
	protected static final int SEARCH_RADIUS = 40;
	/**
	 * The debounce delay, used as both the total time and the tick interval, so only onFinish
	 * matters.
	 */
	protected static final long UPDATE_INTERVAL_MS = 1000;

	public static final String LOG_TAG = "PatchApp-PlaceSearch";


	private HeaderLayout headerLayout;
	private InputMethodManager inputManager;
	private ListingAdapter mListingsdapter;
	protected LinearLayout spinner;

	private String mCurrentPublicationString;
	private Geolocation mGeolocation;
	private Location mLocation;
	/**
	 * True from the moment a timer-started search is issued until readJSONResponse handles its
	 * response.
	 */
	protected boolean mIsUpdating;
	/**
	 * Records that the text changed while a search was in flight, so one more search runs once it
	 * returns.
	 */
	protected boolean mNeedsUpdate;
	protected CountDownTimer mTimer;
	private AnalyticsManager analyticsManager;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; NOROUTETOAPI_DIALOG shares
	 * the no-route message.
	 */
	private static final int NOLOCATION_DIALOG = 1024;
	private static final int NOINTERNET_DIALOG = 1025;
	private static final int NOROUTETOAPI_DIALOG = 1026;
	private Publication mCurrentPublication;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_listings);
		this.inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Without a connection none of the views or helpers below are set up, which is why
		// onResume and onDestroy null-check headerLayout and analyticsManager.
		if (ConnectivityHelper.checkInternetConnection(this) == false) {
			showDialog(NOINTERNET_DIALOG);
		} else {
			mCurrentPublication = SettingsManager.getCurrentPublication();
			// Without a publication the same fields stay unset; the dialog's button sends the user
			// to FindPatchActivity.
			if (mCurrentPublication == null){
				showDialog(NOLOCATION_DIALOG);
			} else {
				mCurrentPublicationString = mCurrentPublication.getSubdomain();
				mGeolocation = new Geolocation(this);
				analyticsManager = new AnalyticsManager();
				analyticsManager.startTracking(this);
				// Starts empty; readJSONResponse or the short-term branch below replaces its
				// contents.
				mListingsdapter = new ListingAdapter(this, new ArrayList<Listing>(), EnumSet.of(ListingAdapter.Mode.LOAD_ALWAYS));
				setListAdapter(mListingsdapter);
				headerLayout = (HeaderLayout) this.findViewById(R.id.headerLayout);
				headerLayout.addFollowModeButton(null);
				getListView().setOnItemClickListener(this);
				mTextView = (EditText)findViewById(R.id.terms);
				spinner = (LinearLayout) findViewById(R.id.progress_layout);
				mWatcher = new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Cancelling the pending timer on each keystroke restarts the one-second
						// wait, so only the text present after a pause is searched.
						if(mTimer != null){
							mTimer.cancel();
						}
					}

					@Override
					public void afterTextChanged(Editable s) {
						// While a search is in flight the edit is only flagged; readJSONResponse
						// then searches whatever the text is at that time.
						synchronized (DirectorySearchActivity.this){
							if (mIsUpdating){
								mNeedsUpdate = true;
								return;
							}
						}
						mTimer = new CountDownTimer(UPDATE_INTERVAL_MS, UPDATE_INTERVAL_MS){
							@Override
							public void onTick(long millisUntilFinished) {
							}
							@Override
							public void onFinish() {
								// Reads the field when the timer fires rather than the Editable
								// passed earlier, so the latest text is used.
								final String term = mTextView.getText().toString();
								// A term shorter than two characters, such as "a", clears the
								// results instead of searching, and the list is only notified if
								// it held items.
								if (term.length() < 2){
									if(mListingsdapter.getCount() > 0){
										// Has it, but search term too short
										mListingsdapter.setListings(new ArrayList<Listing>());
										runOnUiThread(new Runnable() {
											public void run() {
												mListingsdapter.notifyDataSetChanged();
											}
										});							
									}
									// else don't care, just stay hidden
								} else {
									synchronized (DirectorySearchActivity.this){
										// Set before the request goes out so that edits made while
										// it runs are queued rather than starting a parallel
										// search.
										mIsUpdating = true;
									}
									startAsyncSearchGeo(term, 20);
								}
							}
						};
						mTimer.start();
					}
				};

				mTextView.addTextChangedListener(mWatcher);

				ImageButton searchButton = (ImageButton) findViewById(R.id.listing_search_button );
				searchButton.setOnClickListener(new View.OnClickListener() {    
					@Override
					public void onClick(View v) {
						// The button skips the debounce, the minimum length and the mIsUpdating
						// flag, and searches the text as it stands with the same limit of 20.
						startAsyncSearchGeo(mTextView.getText().toString(), 20);
					}
				});
			}	// else show location error dialog
		}	// else, show no internet connection error dialog
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (analyticsManager != null){
			analyticsManager.stopTracking();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (headerLayout != null)
		{
			// The breadcrumb text carries HTML bold markup.
			headerLayout.setBreadcrumbWithoutCategory("<b>Search</b>");
			// Re-applies the header's stored follow-mode state each time the activity returns to
			// the front.
			headerLayout.setFollowMode(headerLayout.isFollowGeo());
		}
	}

	/** Following two init Feedback menu**/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Only the feedback item is handled here; every other item goes to the superclass.
		if(item.getItemId()==R.id.menu_feedback){
			Feedback.sendFeedback(this);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case NOLOCATION_DIALOG:
			builder.setMessage(getString(R.string.no_publication_search))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// removeDialog discards the cached dialog, so it is rebuilt if shown again;
					// the finder activity is started with request code 1.
					DirectorySearchActivity.this.removeDialog(NOLOCATION_DIALOG);
					startActivityForResult(new Intent(DirectorySearchActivity.this, FindPatchActivity.class), 1);
				}
			});
			dialog = builder.create();
			break;
		case NOINTERNET_DIALOG:
		case NOROUTETOAPI_DIALOG:
			builder.setMessage(getString(R.string.no_route_to_server))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DirectorySearchActivity.this.removeDialog(DirectorySearchActivity.NOINTERNET_DIALOG);
					// Searching cannot work without the server, so the activity closes.
					finish();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Picks the search centre. With follow mode on it uses the device fix, and if that lookup
	 * errors or times out it falls back to the publication's coordinates. With follow mode off it
	 * always uses the publication's coordinates.
	 */
	protected void startAsyncSearchGeo(final String term, final int limit){
		if (!headerLayout.isFollowGeo()){
			// "Patch" is only the provider label on a hand-built Location holding the
			// publication's coordinates.
			mLocation = new Location("Patch");
			mLocation.setLatitude(mCurrentPublication.getLatitude());
			mLocation.setLongitude(mCurrentPublication.getLongitude());			
			startAsyncSearch(term, limit);			
		} else {
			mGeolocation.findLocation(false, new SimpleLocationListener(){
				@Override
				public void onLocation(Location location) {
					mLocation = location;
					startAsyncSearch(term, limit);
				}
				@Override
				public void onTimeout() {
					// A timeout is handled exactly like an error, falling back to the
					// publication's coordinates.
					onError();
				}
				@Override
				public void onError() {
					mLocation = new Location("Patch");
					mLocation.setLatitude(mCurrentPublication.getLatitude());
					mLocation.setLongitude(mCurrentPublication.getLongitude());				
					startAsyncSearch(term, limit);
				}

			});		
		}
	}

	/**
	 * Form-encodes the term, for example "pizza place" becomes "pizza+place"; if UTF-8 were
	 * unsupported it would return an empty string.
	 */
	private String encodeURL(String in){
		String ret = "";
		try {
			ret = URLEncoder.encode(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}

	protected void startAsyncSearch(String term, int limit){
		PatchAPI patchAPI = new PatchAPI();
		// Prepare the asynchronous runner
		AsyncPatchRunner asyncRunner = new AsyncPatchRunner(patchAPI);
		String request;
		Bundle params = new Bundle();
		params.putString("level", "mobile_and_thumbnail");
		// Every request parameter is stored as a string, so the limit is converted too.
		params.putString("limit", new Integer(limit).toString());

		// Follow mode sends a nearby query built from mLocation, which startAsyncSearchGeo must
		// set before calling here, or getLatitude would fail on null.
		if (headerLayout.isFollowGeo()){
			params.putString("lat", "" + mLocation.getLatitude());
			params.putString("lng", "" + mLocation.getLongitude());
			params.putString("radius", "" + SEARCH_RADIUS);
			params.putString("name_like", encodeURL(term));
			request = "/listings/around";
		} else {
			// Otherwise the term becomes a prefix scope, for example "Joe" gives
			// name_starts_with(Joe) against the publication's name-ordered listings, where %s is
			// the subdomain.
			params.putString("scopes[]",  "name_starts_with(" + encodeURL(term) + ")");
			request = String.format("/publications/%s/listings:ordered_by_name", mCurrentPublicationString);

		}
		Bundle callbackData = new Bundle();
		// The term travels with the request, so the analytics report names the term that produced
		// these results rather than the current text.
		callbackData.putString(CALLBACK_DATA_TERM_KEY, term);

		// Issue the request
		asyncRunner.request(request, params, new DirectorySearchRequestListener(this, callbackData));
		// Display results when received
		runOnUiThread(new Runnable() {
			public void run() {
				spinner.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Parses API responses and passes the result back
	 * to the callback; errors yield an empty result.
	 */
	static class DirectorySearchRequestListener implements AsyncPatchRunner.RequestListener {
		/**
		 * The activity itself; results and failures are both delivered through readJSONResponse.
		 */
		private PatchAPICallbackEx callback = null;
		private Bundle callbackData;


		DirectorySearchRequestListener(PatchAPICallbackEx callback, Bundle callbackData){
			this.callback = callback;
			this.callbackData = callbackData;
		}
		@Override
		public void onComplete(String response, Object state) {
			try {
				// Util.parseJson can throw PatchAPIError as well as JSONException, and both paths
				// end in onPatchAPIError.
				JSONArray json = Util.parseJson(response);
				if(callback != null)
					callback.readJSONResponse(json,callbackData);
			} catch (JSONException e) {
				PatchLogger.w(LOG_TAG,"JSON Error in response \""+response+"\": "+e.getMessage());
				onPatchAPIError(new PatchAPIError(e.getMessage()), state);
			} catch (PatchAPIError e) {
				PatchLogger.w(LOG_TAG,"PatchAPI Error: "+e.getMessage());
				onPatchAPIError(e,state);
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			onPatchAPIError(new PatchAPIError(e.getMessage()), state);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			onPatchAPIError(new PatchAPIError(e.getMessage()), state);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			onPatchAPIError(new PatchAPIError(e.getMessage()), state);
		}

		@Override
		public void onPatchAPIError(PatchAPIError e, Object state) {
			e.printStackTrace();
			// An empty array still runs readJSONResponse, so the spinner hides, the no-results
			// toast shows and mIsUpdating is cleared.
			callback.readJSONResponse(new JSONArray(),callbackData);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long index) {
		// The tapped row's Listing supplies the external id that the detail screen is opened with.
		Listing listing = (Listing)getListView().getItemAtPosition(position);
		launchDirectoryView(listing.getExternalId());	
	}

	protected void launchDirectoryView(int listing_id)	 {
		Intent myIntent = new Intent(this, DirectoryViewActivity.class);
		Bundle bundle = new Bundle();
		// The listing id is passed as an int extra under the key "id".
		bundle.putInt("id", listing_id);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}

	/**
	 * Stores the found listings, shows them and reports the search.
	 */
	@Override
	public void readJSONResponse(JSONArray jsonResponse, Bundle callbackData) {
		
		// Listings are parsed and written to the database before the UI update is posted.
		final List<Listing> listings = Listing.fromJSONArray(jsonResponse);	
		getHelper().createOrUpdateListings(listings);
		// The count is taken from the raw JSON array, and it drives both the no-results toast and
		// the analytics report.
		final int size = jsonResponse.length();

		runOnUiThread(new Runnable() {
			public void run() {
				mListingsdapter.setListings(listings);
				mListingsdapter.notifyDataSetChanged();
				spinner.setVisibility(View.INVISIBLE);	
				if (size == 0){
					Toast toast = Toast.makeText(DirectorySearchActivity.this, R.string.no_search_results, Toast.LENGTH_LONG);
					toast.show();		

				}
				// Reports the class name, the term the request carried and the result count.
				analyticsManager.reportDirectorySearch(getLocalClassName(), callbackData.getString(CALLBACK_DATA_TERM_KEY), size);
				
			}
		});
		// Clears the in-flight flag first, then runs at most one follow-up search if edits came in
		// meanwhile; that search is in flight in turn.
		synchronized (this){
			mIsUpdating = false;
		}
		if (mNeedsUpdate){
			synchronized (this){
				mNeedsUpdate = false;
				mIsUpdating = true;
			}
			// Searches the current text once, rather than once for every edit made during the
			// previous request.
			startAsyncSearchGeo(mTextView.getText().toString(), 20);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event is dispatched first, so the touched view still receives it before the keyboard
		// is hidden.
		boolean ret = super.dispatchTouchEvent(event);

		View view = getCurrentFocus();
		if (view != null) {
			int[] scrcoords = new int[2];
			view.getLocationOnScreen(scrcoords);
			// Converts raw screen coordinates into the focused view's parent coordinates; for
			// example a view at screen x 100 with left 20 and a touch at raw x 50 gives x = -30,
			// which is outside.
			float x = event.getRawX() + view.getLeft() - scrcoords[0];
			float y = event.getRawY() + view.getTop() - scrcoords[1];
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < view.getLeft() || x >= view.getRight()
							|| y < view.getTop() || y > view.getBottom())) {
				// The keyboard is hidden only when the finger lifts outside the focused view, so
				// taps inside the text field keep it open.
				this.inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}

}
