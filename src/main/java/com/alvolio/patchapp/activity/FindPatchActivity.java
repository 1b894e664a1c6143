/*
 * Lets the user choose a current publication, either from the device's location or by typing a
 * name fragment or a five-digit zip code. onResume checks connectivity, the API route and the
 * "dogeo" extra before it searches from a location fix. A pause in typing stops geolocation and
 * starts a text search. Each search reply reaches processFoundPatches through
 * publicationSearchRequestListener, and processFoundPatches swaps foundPatches on the UI thread
 * for PatchAdapter to show. Tapping a row runs SetCurrentPublicationTask, which stores the
 * publication if its id is absent, saves it as current through SettingsManager and returns to
 * PlacesMainActivity.
 */
package com.alvolio.patchapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.PatchAPIError;
import com.alvolio.patchapp.location.Geolocation;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.publication.PublicationWithLocation;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.PublicationSearch;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPatchActivity extends Activity {
	
	/**
	 * A typed query shorter than this is ignored when the typing timer fires, so "ab" does nothing
	 * and "abc" searches.
	 */
	private static final int NAME_FRAGMENT_SEARCH_THRESHOLD = 3;
	
	/**
	 * Quiet period after the last edit before a search runs; the timer restarts on every change,
	 * so steady typing never searches.
	 */
	private static final int TYPING_TIMEOUT_IN_MS = 2000;
	
	private static final String LOG_TAG = "PatchApp-FindAPatch";
	
	/**
	 * These ids go through showDialog to onCreateDialog; the no-internet and no-route ids share
	 * one dialog that closes the activity.
	 */
	private static final int NOLOCATION_DIALOG = 1024;
	
	private static final int NOINTERNET_DIALOG = 1025;
	
	private static final int NOROUTETOAPI_DIALOG = 1026;
	
	/**
	 * Written only inside the UI-thread runnable of processFoundPatches and read by PatchAdapter;
	 * each reply replaces the whole contents.
	 */
	private ArrayList<PublicationWithLocation> foundPatches = new ArrayList<PublicationWithLocation>();
	
	private EditText searchEntryET = null;
	
	private ListView foundPatchLV = null;
	
	/**
	 * Set by the first non-null location fix so that later updates from the same listener start no
	 * more searches.
	 */
	private boolean gotOurLocation = false;
	
	private LocationListener patchLocationListener = null;
	
	Geolocation geo = null;
	
	/**
	 * Taken from the "dogeo" intent extra, default true; when false, onResume shows the
	 * no-location dialog instead of locating.
	 */
	private boolean doGeo = true;
	
	AnalyticsManager analyticsManager;
	
	private AdapterView.OnItemClickListener onPatchClickListener = 
			new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) {
			
			// The row's tag is the PatchAdapterHolder that getView bound to this position, so
			// myPatch is the entry that row shows.
			PublicationWithLocation 
				patch = 
					((PatchAdapterHolder) view.getTag()).myPatch;
			
			// Stores and selects the publication away from the UI thread; the task finishes this
			// activity when it completes.
			new SetCurrentPublicationTask()
				.execute(patch.getPublication());
	    }
	 };
	 
	 private PatchApplication<DatabaseHelper> application;
	 
	 /**
	  * Debounces typing: beforeTextChanged cancels any pending countdown and afterTextChanged
	  * restarts it, so only the last edit's timer reaches onFinish.
	  */
	 private TextWatcher searchEntryWatcher = 
			new TextWatcher() {

		// The 1 ms tick interval doesn't matter because onTick does nothing; only onFinish acts.
		CountDownTimer tmr = new CountDownTimer(TYPING_TIMEOUT_IN_MS, 1) {
			
			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				
				String
					queryString = 
						searchEntryET
							.getText()
							.toString();
				
				if (!TextUtils.isEmpty(queryString) 
					&&
					queryString.length() >= NAME_FRAGMENT_SEARCH_THRESHOLD) {
						
						// Ends location updates so a fix that arrives later can't start a location
						// search over the typed results.
						if (geo != null) {
							geo.endGeolocation();
						}
						
						queryForPublications(queryString);
				}
			}
		};
		
		public void afterTextChanged(Editable s) {
			tmr.start();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			tmr.cancel();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	 };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		analyticsManager = new AnalyticsManager();
		analyticsManager.startTracking(this);
		
		// Assumes the app's Application class is a PatchApplication; otherwise this cast throws.
		application = (PatchApplication<DatabaseHelper> )getApplication();
    	
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
		setContentView(R.layout.find_a_patch);
		
		foundPatchLV = (ListView)findViewById(R.id.foundPatchList);
		
		// The adapter reads foundPatches directly, so the list stays empty until the first reply
		// arrives.
		foundPatchLV.setAdapter(new PatchAdapter(this));
		
		foundPatchLV.setOnItemClickListener(onPatchClickListener);
		
		searchEntryET = (EditText)findViewById(R.id.fap_searchentry);
		
		searchEntryET.addTextChangedListener(searchEntryWatcher);
		
		doGeo = getIntent().getBooleanExtra("dogeo", true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		analyticsManager.stopTracking();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		analyticsManager.logPageView("/places_findapatch");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (geo != null) {
			geo.endGeolocation();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The checks run in order (internet, API route, dogeo, device location services), and the
		// first that fails shows its dialog and skips locating.
		if (!ConnectivityHelper.checkInternetConnection(this)) {
			showDialog(NOINTERNET_DIALOG);
		} else if (!ConnectivityHelper
			.checkRouteToAPIEndpoint(this, SettingsManager.getPatchAPIServer())) {
			
				analyticsManager
					.reportNetworkActivityFailure(
						getLocalClassName(), 
						"ServerTimeout", 0);
				
				showDialog(NOROUTETOAPI_DIALOG);
		} else if (!doGeo) {
			
			showDialog(NOLOCATION_DIALOG);
		} else {
		
			// A fresh listener and Geolocation are built on every resume, and onPause ends the
			// current one.
			patchLocationListener = createPatchLocationListener();
			
			geo = new Geolocation(this);
		
			if (!geo.areGeoServicesAvailable()) {
				showDialog(NOLOCATION_DIALOG);
			} else {
				
				// A cached fix searches at once; otherwise the search waits for the listener's
				// first fix.
				Location lastKnownLocation = geo.getCurrentLocation();
				
				if (lastKnownLocation != null) {
					queryForPublicationsByLocation(lastKnownLocation);
				} else {
					geo.startGeolocation(false, patchLocationListener);
				}
			}
		}
	}
	
	@Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
		 // The touched view handles the event first, and only then may the keyboard be hidden.
		 boolean ret = super.dispatchTouchEvent(ev);
		 View v = getCurrentFocus();
		 if ( v != null ) {
			 int scrcoords[] = new int[2];
			 v.getLocationOnScreen(scrcoords);
			 // Maps raw screen coordinates into the focused view's parent space so they compare
			 // with getLeft/getTop; e.g. raw x 150, screen x 100 and left 20 give 150 + 20 - 100 =
			 // 70.
			 float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			 float y = ev.getRawY() + v.getTop() - scrcoords[1];

			 // hide the soft keyboard when a touch ends outside the focused view
			 if (ev.getAction() == MotionEvent.ACTION_UP 
					&&
					(x < v.getLeft() || x >= v.getRight() 
					|| y < v.getTop() || y > v.getBottom())) { 

			       InputMethodManager imm 
			     		= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			       imm.hideSoftInputFromWindow(
			    		   this.getWindow().getCurrentFocus().getWindowToken(), 0
			       );
			 }
		}
		
		return ret;
	 }

	@Override
	protected Dialog onCreateDialog(int id) {
		 Dialog dialog = null;
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		 switch(id) {
		 case NOLOCATION_DIALOG:
			 // OK only removes the dialog, so the user can still type a search.
			 builder.setMessage(getString(R.string.no_current_publication))
			 			.setCancelable(false)
			 			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 				public void onClick(DialogInterface dialog, int id) {
			 					FindPatchActivity.this.removeDialog(NOLOCATION_DIALOG);
			 				}
			 			});
			 dialog = builder.create();
			 break;
		 case NOINTERNET_DIALOG:
		 case NOROUTETOAPI_DIALOG:
			 // On OK the activity finishes with no result set.
			 builder.setMessage(getString(R.string.no_route_to_server))
			 	.setCancelable(false)
			 	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				 				public void onClick(DialogInterface dialog, int id) {
				 					FindPatchActivity.this.removeDialog(NOINTERNET_DIALOG);
				 					FindPatchActivity.this.finish();
				 				}
			 				});
				 dialog = builder.create();
				 break;
		 }
		 
		 // Any other id returns null.
		 return dialog;
	 }
	
	private LocationListener createPatchLocationListener() {
		return new LocationListener() {
				public void onLocationChanged(Location location) {
					if (location != null) {
						if (!gotOurLocation) {
							gotOurLocation = true;
							queryForPublicationsByLocation(location);
						}
					}
				}
				
				public void onProviderDisabled(String provider) {}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider,
						int status, Bundle extras) {}
			};
	}
	
	/**
	 * CLEAR_TOP removes activities above an existing PlacesMainActivity on the back stack, and
	 * RESULT_OK goes to whoever started this activity.
	 */
	private void signalSuccessAndFinish() {
		
		setResult(Activity.RESULT_OK);
		
		startActivity(new Intent(this, PlacesMainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		
		finish();
	}
	
	private void signalFailureAndFinish() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Location searches send an empty query, so zero-result analytics for them carry only the
	 * coordinates.
	 */
	private synchronized void queryForPublicationsByLocation(Location origin) {
		PublicationSearch pubSearch = new PublicationSearch();
		
		pubSearch
			.searchForPublicationsByLocation(
					origin, 
					new publicationSearchRequestListener(origin, ""));
	}
	
private synchronized void queryForPublications(String queryFragment) {
		
		PublicationSearch pubSearch = new PublicationSearch();
		
		// Exactly five digits count as a zip code: "02139" searches by zip, while "0213" or
		// "Newton" search by name.
		if (queryFragment.length() == 5 && TextUtils.isDigitsOnly(queryFragment)) {
			
			analyticsManager.reportFindPatchByZip(queryFragment);
			
			pubSearch
				.searchForPublicationsByZip(
						queryFragment, 
						new publicationSearchRequestListener(null, queryFragment));
		} else {
		
			analyticsManager.reportFindPatchByAlpha(queryFragment);
		
			pubSearch
				.searchForPublicationsByAlpha(
						queryFragment, 
						new publicationSearchRequestListener(null, queryFragment));
		}
			
	}
	
	private void processFoundPatches(
			String response, 
			Location origin,
			String query) {
		
		// Each response replaces the previous results rather than adding to them, on the UI
		// thread once it has been read.
		final ArrayList<PublicationWithLocation> found = new ArrayList<PublicationWithLocation>();
		
		try {
			// A reply that isn't a JSON array throws JSONException, which is caught below and
			// leaves the shown list unchanged.
			final JSONArray patches = new JSONArray(response);
			
			// Empty replies are reported with the query and "lat/lng" origin, e.g. "42.3/-71.1",
			// or an empty origin for typed searches.
			if (patches.length() == 0) {
				analyticsManager
					.reportFindPatchWithZeroResults(
						query, 
						(origin == null ? 
								"" 
								:  
								String.format("%s/%s", 
										origin.getLatitude(),
										origin.getLongitude())));
			}
			
			for (int i = 0; i < patches.length(); i++) {
				JSONObject jsonPatch = (JSONObject)patches.get(i);
				
				if (jsonPatch != null) {
					PublicationWithLocation myPatch = 
							new PublicationWithLocation(jsonPatch);
					
					if (myPatch != null) {
						found.add(myPatch);
					}
						
				}
			}
			
			// Only location searches are reordered relative to the origin; typed searches keep the
			// reply's order.
			if (origin != null) {
				PublicationWithLocation.sort(found, origin);
			}
			
			// The list swap and notify run together on the UI thread, where the adapter reads
			// foundPatches.
			runOnUiThread(new Runnable() {
				
				public void run() {
					
					if (patches.length() == 0) {
						Toast
							.makeText(FindPatchActivity.this,
									"No Patches were found that match your entry.",
									Toast.LENGTH_SHORT)
								.show();
					}
					
					foundPatches.clear();
					foundPatches.addAll(found);
					((PatchAdapter)foundPatchLV.getAdapter())
						.notifyDataSetChanged();
					// Moves focus to the list, away from the search field.
					foundPatchLV.requestFocus();
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Carries each request's origin and query through to processFoundPatches. Of the failure
	 * callbacks, only the IO error is shown to the user; the others are logged.
	 */
	private class publicationSearchRequestListener 
		implements AsyncPatchRunner.RequestListener {
		
		private String query = "";
		private final Location origin;
		
		public publicationSearchRequestListener(Location origin, String query) {
			this.origin = origin;
			this.query = query;
		}
		
		public void onComplete(String response, Object state) {
			processFoundPatches(response, origin, query);
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			PatchLogger.d(LOG_TAG, "publicationSearchRequestListener.onFileNotFoundException");
		}

		public void onIOException(IOException e, Object state) {
			PatchLogger.d(LOG_TAG, "publicationSearchRequestListener.onIOException");
			runOnUiThread(new Runnable() {

				public void run() {
					try {
						// showDialog can throw BadTokenException when the activity's window is
						// gone by the time the error arrives.
						FindPatchActivity.this.showDialog(NOINTERNET_DIALOG);
					} catch (WindowManager.BadTokenException ex) {
						PatchLogger.d(
							LOG_TAG, 
							"bad token exception while trying to show no internet dialog");
					}
				}
			});
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			PatchLogger.d(LOG_TAG, "publicationSearchRequestListener.onMalformedURLException");
		}

		public void onPatchAPIError(PatchAPIError e, Object state) {
			PatchLogger.d(LOG_TAG, "publicationSearchRequestListener.onPatchAPIError");
		}
	}
	
	/**
	 * Cached in each row view's tag, so a recycled row skips findViewById and the click listener
	 * can find its entry.
	 */
	static class PatchAdapterHolder {
		public PublicationWithLocation myPatch;
		public TextView patchNameTV;
		public TextView zipCodeTV;
	}
	
	class PatchAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		PatchAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}
		
		public int getCount() {
			return foundPatches.size();
		}

		public Object getItem(int i) {
			return foundPatches.get(i);
		}

		public long getItemId(int i) {
			// Row ids are the publications' external ids.
			return foundPatches.get(i).getExternalId();
		}

		/**
		 * Inflates and looks up views only for new rows; recycled rows reuse the holder in their
		 * tag and are just rebound.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			PatchAdapterHolder itemHolder;
			PublicationWithLocation myPatch = foundPatches.get(pos);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.find_a_patch_item_layout, null);
				
				itemHolder = new PatchAdapterHolder();
				
				itemHolder.patchNameTV = (TextView)convertView.findViewById(R.id.fap_item_patchname);
				itemHolder.zipCodeTV = (TextView)convertView.findViewById(R.id.fap_item_zipcodelist);

				convertView.setTag(itemHolder);
				
			} else {
				itemHolder = (PatchAdapterHolder)convertView.getTag();
			}
			
			itemHolder.myPatch = myPatch;
			itemHolder.patchNameTV.setText(myPatch.getTownName());
			// A publication with zips 02458 and 02459 shows "02458,02459".
			itemHolder.zipCodeTV.setText(TextUtils.join(",", myPatch.getZipCodes()));
			
			return convertView;
		}
	}
	
	private class SetCurrentPublicationTask
		extends AsyncTask<Publication, Publication, Publication> {
		
		@Override
		protected Publication doInBackground(Publication...param) {
			Publication pub = null;
			
			try {
				if (isCancelled()) {
					return null;
				}
				
				// The helper is taken under this tag and released with the same tag in
				// onPostExecute or onCancelled.
				Dao<Publication, Integer> 
					pubDao = 
						application
									.getHelper("SetCurrentPublicationTask")
									.getPublicationDao();
				
				
				// In both branches the passed-in publication is returned; an existing row with
				// that id is left as it is, not updated.
				Publication 
					existingPublication = 
						pubDao.queryForId(param[0].getExternalId());
				
				
				if (existingPublication != null) {
					pub = param[0];
				} else {
					
					pubDao.create(param[0]);
					
					pub = param[0];
				}
				
			} catch (SQLException e) {
				// Any failure leaves pub null, which onPostExecute treats as a failure.
				PatchLogger.e(LOG_TAG, "Database exception", e);
			} catch (Exception e) {
				PatchLogger.e(LOG_TAG, "Other exception", e);
			} 
			
			return pub;
		}
		
		protected void onPostExecute(Publication result) {
			
			super.onPostExecute(result);

			application.releaseHelper("SetCurrentPublicationTask");
			
			// A non-null result becomes the current publication and the app moves on; null cancels
			// and finishes.
			if (result != null) {
				
				SettingsManager
					.setCurrentPublication(
							FindPatchActivity.this.getApplicationContext(), 
							result);
				
				signalSuccessAndFinish();
			} else {
				signalFailureAndFinish();
			}
			
		}
	
		@Override
		protected void onCancelled() {
			application.releaseHelper("SetCurrentPublicationTask");
		}
	}
}
