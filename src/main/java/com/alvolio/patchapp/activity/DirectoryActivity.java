/*
 * Shows a town directory of listings in two tabs, an alphabetical list with a letter gallery and a
 * category list driven by a spinner. Every load goes through loadCloseListingsAPI, which picks a
 * centre point (the publication's coordinates, a location under an hour old, or a fresh lookup),
 * then findListings first fills the list from the local database and, when too few rows are cached
 * or more are wanted, requests the next page from the server, stores it with fillDB and queries
 * again. The shared state is mLocation, the per-list page offsets and the per-list lists of
 * pending request dates, which let only the last pending response touch the UI. Loads run from
 * AsyncTasks and network or location callbacks, so every view change is posted with runOnUiThread.
 */
package com.alvolio.patchapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.adapters.ListingAdapter;
import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.CommonRequestListener;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.directory.Category;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.location.Geolocation;
import com.alvolio.patchapp.location.RadLocation;
import com.alvolio.patchapp.location.SimpleLocationListener;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.DistanceCalculators;
import com.alvolio.patchapp.util.Feedback;
import com.alvolio.patchapp.util.SettingsManager;
import com.alvolio.patchapp.view.AlphaGallery;
import com.alvolio.patchapp.view.HeaderLayout;
import com.alvolio.patchapp.view.MultiViewSwitcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryActivity extends OrmLiteBaseListActivity<DatabaseHelper> implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	public static final String LOG_TAG = "PatchApp- Directory";
	public static final String MODE_FOLLOW_GEO = "FOLLOW_GEO";
	public static final String MODE_FOLLOW_PATCH = "FOLLOW_PATCH";

	private static final String TAB_CATEGORY = "tabCategory";
	private static final String TAB_ALPHA = "tabAlpha";
	/**
	 * Used both as the server's search radius and as the half-width of the local bounding box, so
	 * cached and fetched rows cover the same area.
	 */
	private static final int MILES_RADIUS = 25;
	/**
	 * Page size of each server request and the step by which getNewOffset advances an offset.
	 */
	private static final int REQUEST_LIMIT = 100;
	/**
	 * findListings skips the server only when a load asks onlyIfEmpty and more than this many rows
	 * are already cached.
	 */
	private static final int MIN_TO_CONSIDER_EMPTY = 50;

	private TabHost tabHost;
	/**
	 * Set only by the tab change listener, so it stays null until the first change and
	 * loadInBackground then loads the alphabetical list.
	 */
	private String mTabId;
	private AlphaGallery alphaGallery;

	private Spinner categorySpinner;
	private ListView categoryListView;

	// This maps the offsets if someone hits load more within the same category
	// or the most recent search if someone hits load more on alpha.
	private Map<Integer, Integer> offsets = new HashMap<Integer, Integer>();

	/**
	 * Maps a first letter (or "#" for digits) to the first row of the alphabetical list with that
	 * letter; rebuilt by updatePositions on every alphabetical reload and read by the gallery
	 * listener.
	 */
	private Map<String, Integer> indexPositions;
	private Geolocation mGeolocation;
	/**
	 * Centre point of every query; its time decides whether loadCloseListingsAPI may reuse it or
	 * must look it up again.
	 */
	private Location mLocation;
	private Publication mCurrentPublication;
	private BroadcastReceiver mReceiver;
	private HeaderLayout headerLayout;

	private MultiViewSwitcher alphaLoadMoreSwitcher;
	private MultiViewSwitcher categoryLoadMoreSwitcher;
	private MultiViewSwitcher listViewSwitcher, categoryListViewSwitcher;
	private LayoutInflater inflater;

	/**
	 * Dates of server requests still pending for each list; only touched through the synchronized
	 * add and remove methods.
	 */
	private List<Date> alphaRequestIds = new ArrayList<Date>();
	private List<Date> categoryRequestIds = new ArrayList<Date>();
	/**
	 * Row opened by onItemClick, restored after the next reload and then reset; -1 means there is
	 * none.
	 */
	private int clickedItemPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PatchLogger.d(LOG_TAG, "Test debug message");

		setContentView(R.layout.directory_list);

		headerLayout = (HeaderLayout) findViewById(R.id.header);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGeolocation = new Geolocation(this);
		mCurrentPublication = SettingsManager.getCurrentPublication();

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onPublicationChanged();
			}
		};

		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(mReceiver, new IntentFilter("PATCHAPP_PUBLICATION_CHANGED"));

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec(TAB_ALPHA).setIndicator(getTabView("Alphabetical Browse"))
				.setContent(R.id.alphaTab));
		tabHost.addTab(tabHost.newTabSpec(TAB_CATEGORY).setIndicator(getTabView("Browse by Category"))
				.setContent(R.id.categoryTab));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				mTabId = tabId;
				// The null list view loads the list of the tab just shown.
				loadInBackground(null, null, true);
			}
		});

		listViewSwitcher = (MultiViewSwitcher) findViewById(R.id.directoryListSwitcher);
		ListingAdapter adapter = new ListingAdapter(this, new ArrayList<Listing>(), EnumSet.of(
				ListingAdapter.Mode.LOAD_ON_SCROLL_STOP, ListingAdapter.Mode.SHOW_FEATURED));
		setListAdapter(adapter);

		getListView().setOnItemClickListener(this);

		// The adapter is the list's scroll listener, and the activity is passed to it so that
		// onScroll can move the gallery letter.
		getListView().setOnScrollListener(getListAdapter());
		getListAdapter().setAltOnScrollListener(this);

		categoryListViewSwitcher = (MultiViewSwitcher) findViewById(R.id.directoryCategoryListSwitcher);

		categoryListView = (ListView) categoryListViewSwitcher.findViewById(R.id.directoryCategoryList);
		categoryListView.setAdapter(new ListingAdapter(this, new ArrayList<Listing>(), EnumSet.of(
				ListingAdapter.Mode.LOAD_ON_SCROLL_STOP, ListingAdapter.Mode.SHOW_FEATURED)));
		categoryListView.setOnScrollListener((ListingAdapter) categoryListView.getAdapter());
		categoryListView.setOnItemClickListener(this);

		// The category list has its own id, so its switcher must be told to show it by that id.
		categoryListViewSwitcher.showView(R.id.directoryCategoryList);

		categorySpinner = (Spinner) findViewById(R.id.spinner);

		// The spinner's item id is a category id from CategoryAdapter, and a selection loads that
		// category from the cache first.
		categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				loadCloseListingsAPI(categoryListView, (int) id, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		categorySpinner.setAdapter(new CategoryAdapter(this));

		alphaGallery = (AlphaGallery) findViewById(R.id.gallery);
		// Jumps the alphabetical list to the first listing with the chosen letter; letters with no
		// listing leave the list where it is.
		alphaGallery.setAltOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				TextView letter = (TextView) view;
				if (indexPositions != null && indexPositions.containsKey(letter.getText())) {
					getListView().setSelection(indexPositions.get(letter.getText()));
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.addHeaderButtons();
		this.handleLoadMore();

	}

	/**
	 * Runs a load off the UI thread. lv is only tested against null: with null it loads the list
	 * of the current tab, and any other value loads the alphabetical list.
	 */
	private void loadInBackground(final ListView lv, final Integer categoryID, final boolean onlyIfEmpty) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (lv == null && mTabId == TAB_CATEGORY) {
					loadCloseListingsAPI(categoryListView, (int) categorySpinner.getSelectedItemId(), onlyIfEmpty);
				} else {
					loadCloseListingsAPI(getListView(), null, onlyIfEmpty);
				}
				return null;
			}
		}.execute((Void[]) null);
	}

	private void addHeaderButtons() {

		headerLayout.addFollowModeButton(new HeaderLayout.OnFollowChange() {

			@Override
			public void followChanged(boolean followGeo) {
				PatchLogger.d(LOG_TAG, "followChanged=" + followGeo);
				// Clearing the location forces a fresh lookup, and clearing the offsets makes the
				// first request after a switch ask offset 0. Switching into follow-geo mode passes
				// onlyIfEmpty false, so the server is always asked.
				mLocation = null;
				offsets.clear();
				loadInBackground(null, null, !followGeo);
			}

		});
	}

	/**
	 * Ignored when no publication is set. Only the alphabetical list is cleared; the category list
	 * keeps its rows until its next load.
	 */
	private void onPublicationChanged() {

		Publication pub = SettingsManager.getCurrentPublication();
		if (pub != null) {
			mCurrentPublication = pub;
			offsets.clear();
			// A publication change empties the alphabetical list. It is refilled on the next load,
			// which asks the new town's first page.
			ListView lv = getListView();
			((ListingAdapter) lv.getAdapter()).setListings(null);
			((ListingAdapter) lv.getAdapter()).notifyDataSetChanged();

		}
	}

	/**
	 * The "load more" texts always ask the server (onlyIfEmpty false) for the next page of their
	 * own list.
	 */
	private void handleLoadMore() {
		alphaLoadMoreSwitcher = (MultiViewSwitcher) findViewById(R.id.alphaLoadMore);

		alphaLoadMoreSwitcher.getView(R.id.loaderText).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadCloseListingsAPI(getListView(), null, false);
			}

		});

		categoryLoadMoreSwitcher = (MultiViewSwitcher) findViewById(R.id.categoryLoadMore);

		categoryLoadMoreSwitcher.getView(R.id.loaderText).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadCloseListingsAPI(categoryListView, (int) categorySpinner.getSelectedItemId(), false);
			}

		});
	}

	/**
	 * Any list other than the alphabetical one maps to the category switcher; true shows the
	 * progress view and false the "load more" text.
	 */
	private void manageLoadMore(ListView lv, boolean showLoader) {

		MultiViewSwitcher vs = (lv == getListView() ? alphaLoadMoreSwitcher : categoryLoadMoreSwitcher);
		vs.showView(showLoader ? R.id.loader : R.id.loaderText);

	}

	/**
	 * Callers run on background threads, so the switch is posted to the UI thread.
	 */
	private void manageLoadMoreUI(final ListView lv, final boolean showLoader) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				manageLoadMore(lv, showLoader);
			}
		});
	}

	/**
	 * Spinner adapter over the top-level categories (parent_id -1), ordered by name. Item ids are
	 * category ids, which become the categoryId of a load; on a database error the spinner is just
	 * empty.
	 */
	private class CategoryAdapter extends ArrayAdapter {

		private List<Category> categories = new ArrayList<Category>();

		public CategoryAdapter(Context ctx) {
			super(ctx, android.R.layout.simple_spinner_item);
			this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			try {
				Dao<Category, Long> dao = getHelper().getCategoryDao();
				QueryBuilder<Category, Long> qb = dao.queryBuilder();
				qb.orderBy("name", true).where().eq("parent_id", -1);
				PatchLogger.v(LOG_TAG, qb.prepareStatementString());
				categories = dao.query(qb.prepare());

			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position).getName();
		}

		@Override
		public long getItemId(int position) {
			return categories.get(position).getId();
		}

		/**
		 * Linear search over the top-level categories only; returns an empty string when no id
		 * matches.
		 */
		public String getCategoryNameFromId(long id) {

			for (Category cat : categories) {
				if (cat.getId() == id) {
					return cat.getName();
				}
			}

			return "";
		}

	}

	/**
	 * Collects the names of all descendants depth first, each child's own descendants before the
	 * child itself. For a parent with child B whose only child is C, the result is [C, B]. A
	 * database error at any level returns what was gathered at that level.
	 */
	private ArrayList<String> getSubCategoriesOfParent(long categoryId) {
		ArrayList<String> result = new ArrayList<String>();

		try {
			Dao<Category, Long> dao = getHelper().getCategoryDao();

			List<Category> childCategories = dao.query(dao.queryBuilder().orderBy("name", true).where()
					.eq("parent_id", categoryId).prepare());

			for (Category cat : childCategories) {
				ArrayList<String> subCats = getSubCategoriesOfParent(cat.getId());
				for (String subCat : subCats) {
					result.add(subCat);
				}
				result.add(cat.getName());

			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadInBackground(null, null, true);
	}

	/**
	 * Both lists are emptied while the activity is stopped. onStart reloads the shown one and a
	 * tab change the other from the database, asking the server only when too few rows are cached.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Drop the loaded listings from both lists and force a GC
		getListAdapter().setListings(null);
		getCategoryListAdapter().setListings(null);
		getListAdapter().notifyDataSetChanged();
		getCategoryListAdapter().notifyDataSetChanged();

		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		HeaderLayout.clearBreadcrumb();

		headerLayout.setFollowMode(headerLayout.isFollowGeo());
	}

	/**
	 * Callers pass android.R.id.list for "show the list", which is translated into the category
	 * list's own id.
	 */
	private void switcherShowView(ListView lv, int id) {

		if (lv == categoryListView) {
			if (id == android.R.id.list) {
				categoryListViewSwitcher.showView(R.id.directoryCategoryList);
			} else {
				categoryListViewSwitcher.showView(id);
			}
		} else {
			listViewSwitcher.showView(id);
		}

	}

	/**
	 * Chooses the centre point, then hands over to findListings. The progress view is shown first,
	 * and findListings or its callbacks turn it back off.
	 */
	private void loadCloseListingsAPI(final ListView lv, final Integer categoryId, final boolean onlyIfEmpty) {

		manageLoadMoreUI(lv, true);

		if (!headerLayout.isFollowGeo() && mCurrentPublication != null) {

			// If it's not following geo (thus, followed a patch)
			PatchLogger.d(LOG_TAG, "in Patch mode");
			// In patch mode the location is rebuilt on every call, so it is always fresh and
			// followGeo is false, which keeps results to the publication's origin.
			mLocation = new Location("Patch");
			mLocation.setLatitude(mCurrentPublication.getLatitude());
			mLocation.setLongitude(mCurrentPublication.getLongitude());
			mLocation.setTime(System.currentTimeMillis());

			findListings(lv, categoryId, onlyIfEmpty, false);

		} else if (mLocation != null && (System.currentTimeMillis() - mLocation.getTime()) <= 3600000) {
			findListings(lv, categoryId, onlyIfEmpty, true);
		} else {
			PatchLogger.d(LOG_TAG, "finding location for followme mode");

			mGeolocation.findLocation(false, new SimpleLocationListener() {

				@Override
				public void onLocation(Location location) {
					PatchLogger.d(LOG_TAG, "got a location from provider " + location.getProvider());

					mLocation = location;
					findListings(lv, categoryId, onlyIfEmpty, true);
				}

				@Override
				public void onError() {
					PatchLogger.d(LOG_TAG, "OnError GEO CB");
					// Without setTime the fallback location's time stays 0, so while follow mode
					// stays on the next load looks the location up again.
					mLocation = new Location("Patch");
					mLocation.setLatitude(mCurrentPublication.getLatitude());
					mLocation.setLongitude(mCurrentPublication.getLongitude());

					findListings(lv, categoryId, onlyIfEmpty, false);
				}

				@Override
				public void onTimeout() {
					PatchLogger.d(LOG_TAG, "location timed out");
					// Same fallback as onError, but a timeout also switches the header out of
					// follow mode and tells the user.
					mLocation = new Location("Patch");
					mLocation.setLatitude(mCurrentPublication.getLatitude());
					mLocation.setLongitude(mCurrentPublication.getLongitude());
					findListings(lv, categoryId, onlyIfEmpty, false);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DirectoryActivity.this,
									DirectoryActivity.this.getString(R.string.follow_me_no_geolocation),
									Toast.LENGTH_LONG).show();
							headerLayout.setFollowMode(false);
						}
					});
				}

			});
		}
	}
	
	/**
	 * Removes this request's date and reports true only when no other request for the same list is
	 * still pending. With requests A then B pending, A's reply returns false and leaves the UI
	 * alone, and B's reply returns true.
	 */
	private synchronized boolean isCurrentRequest(ListView lv, Date date){
		boolean isEmpty;
		if(lv == categoryListView){
			categoryRequestIds.remove(date);
			isEmpty = categoryRequestIds.size() == 0;
		}else{
			alphaRequestIds.remove(date);
			isEmpty = alphaRequestIds.size() == 0;
		}
		
		return isEmpty;
		
	}
	
	private synchronized void addCurrentRequest(ListView lv, Date date){
		if(lv == categoryListView){
			categoryRequestIds.add(date);
		}else{
			alphaRequestIds.add(date);
		}
	}

	/**
	 * Offsets advance on every server request, including ones made after a cached load, and are
	 * reset only by follow-mode or publication changes.
	 */
	private int getNewOffset(ListView lv, Integer categoryId) {
		if (lv != categoryListView) {
			categoryId = 0;
		}

		// The alphabetical list always uses key 0, and each category uses its own id. The first
		// call returns 0; each later call advances that key's offset by REQUEST_LIMIT, e.g. 100,
		// then 200.
		if (!offsets.containsKey(categoryId)) {
			offsets.put(categoryId, 0);
		} else {
			offsets.put(categoryId, offsets.get(categoryId) + REQUEST_LIMIT);
		}

		return offsets.get(categoryId);

	}

	/**
	 * Shows cached rows first; loadListView returns how many it found. With onlyIfEmpty, 51 cached
	 * rows end the load there, while 50 still ask the server.
	 */
	private void findListings(final ListView lv, final Integer categoryId, final boolean onlyIfEmpty,
			final boolean followGeo) {

		
		if (loadListView(lv, categoryId,followGeo) > MIN_TO_CONSIDER_EMPTY && onlyIfEmpty) {
			// we'll stop loading, there are enough
			manageLoadMoreUI(lv, false);
		} else {
			AsyncPatchRunner asyncRunner = new AsyncPatchRunner(new PatchAPI());

			Bundle params = new Bundle();
			params.putString("level", "name_and_thumbnail");

			if (mLocation != null) {
				params.putString("lat", "" + mLocation.getLatitude());
				params.putString("lng", "" + mLocation.getLongitude());
			}
			// Each request uses and advances the list's offset, so repeated "load more" clicks
			// page through 0, 100, 200.
			params.putString("offset", "" + getNewOffset(lv, categoryId));
			params.putString("limit", "" + REQUEST_LIMIT);
			params.putString("radius", "" + MILES_RADIUS);

			if (categoryId != null) {
				params.putString("category_id", "" + categoryId);
			}

			String request = "/listings/around";
			final Date now = new Date();
			// Recorded before the request is sent, so isCurrentRequest can tell whether a later
			// request has replaced this one.
			addCurrentRequest(lv, now);

			asyncRunner.request(request, params, new CommonRequestListener(CommonRequestListener.ResponseType.JSONARRAY) {

				@Override
				public void onComplete(JSONArray entries) {

					// Replies are always stored, even when stale, so their rows are found by later
					// queries.
					DirectoryActivity.this.fillDB(entries, followGeo);

					// Locks the same monitor as the synchronized request methods, so the check and
					// the reload happen together.
					synchronized (DirectoryActivity.this) {
						if (isCurrentRequest(lv, now)) {
							loadListView(lv, categoryId,followGeo);
							manageLoadMoreUI(lv, false);
						}
					}

				}

				@Override
				public void onError(Exception e, Object state) {
					PatchLogger.e(LOG_TAG, "Error trying to get Listings " + e.getMessage());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DirectoryActivity.this,
									DirectoryActivity.this.getString(R.string.no_route_to_server), Toast.LENGTH_LONG)
									.show();
						}
					});

					// The progress view is reset only by the last pending request, so an older
					// failure does not hide a newer load.
					synchronized (DirectoryActivity.this) {
						if (isCurrentRequest(lv, now)) {
							manageLoadMoreUI(lv, false);
						}
					}

				}
			});
		}
	}
	
	

	/**
	 * Stores each entry on its own; a bad entry is logged and skipped. In geo mode origin is null
	 * and rows keep their stored origin, otherwise they are tagged with the publication's
	 * subdomain.
	 */
	private void fillDB(JSONArray entries, boolean followGeo) {

		int i = 0;
		String origin = (followGeo) ? null : mCurrentPublication.getSubdomain();
		while (i < entries.length()) {
			try {
				JSONObject entry = entries.getJSONObject(i);
				// The favourite flag and the origin are kept only locally, so they are carried over
				// from the stored row; a town tag given here replaces the stored origin.
				Listing stored = getHelper().getListingDao().queryForId(entry.optInt("external_id"));
				Listing listing = Listing.fromJSON(entry, stored != null && stored.isFavourite(),
						stored != null && origin == null ? stored.getOrigin() : null);
				if (origin != null) {
					listing.updateOrigin(origin);
				}
				getHelper().getListingDao().createOrUpdate(listing);
			} catch (Exception e) {
				PatchLogger.e(LOG_TAG, "Error saving Listing to DB -" + e.getMessage());
			}
			i++;
		}
	}

	/**
	 * Queries the cache on the calling thread and posts the result to the list. Any exception,
	 * including a null mLocation, is logged and gives 0, which findListings treats as an empty
	 * cache.
	 */
	private int loadListView(final ListView lv, Integer categoryId,boolean followGeo) {

		int size = 0;
		try {
			RadLocation radLocation = RadLocation.fromDegrees(mLocation.getLatitude(), mLocation.getLongitude());
			// Bounding box of MILES_RADIUS (25) miles around the location.
			RadLocation[] bounds = radLocation.boundingCoordinates(MILES_RADIUS, DistanceCalculators.EARTH_RADIUS_MILES);

			QueryBuilder<Listing, Integer> queryBuilder = getHelper().getListingDao().queryBuilder();
			Where<Listing, Integer> where = queryBuilder.where();

			double geLongitude = bounds[0].getLongitudeInDegrees();
			double leLongitude = bounds[1].getLongitudeInDegrees();

			// make sure the lower longitude bound comes first
			if (geLongitude > leLongitude) {
				geLongitude = bounds[1].getLongitudeInDegrees();
				leLongitude = bounds[0].getLongitudeInDegrees();
			}

			where.isNotNull("title");

			where.and().between("latitude", bounds[0].getLatitudeInDegrees(), bounds[1].getLatitudeInDegrees());
			where.and().between("longitude", geLongitude, leLongitude);

			// Counts the LIKE clauses so that or() groups exactly them; a category with two
			// descendants gives 3.
			int categoryCount = 0;
			if (categoryId != null) {
				// The category filter is an OR of LIKE matches on the categories column: one for
				// every descendant category name, plus one for the selected category's own name.
				// The OR group is then joined with AND to the clauses above.
				ArrayList<String> childCategories = this.getSubCategoriesOfParent(categoryId);

				for (String subCat : childCategories) {
					categoryCount++;
					where.like("categories", "%" + subCat + "%");
				}
				categoryCount++;
				where.like("categories",
						"%" + ((CategoryAdapter) categorySpinner.getAdapter()).getCategoryNameFromId(categoryId) + "%");
				where.or(categoryCount).and(2);

			}

			// Outside geo mode only rows tagged with the current publication's subdomain are
			// shown.
			if(!followGeo){
				where.and().like("origin", mCurrentPublication.getSubdomain());
			}
			
			queryBuilder.orderBy("title", true);

			PatchLogger.d(LOG_TAG, queryBuilder.prepareStatementString());

			long startTime = System.currentTimeMillis();
			final List<Listing> listingsTemp = getHelper().getListingDao().query(queryBuilder.prepare());

			PatchLogger.d(LOG_TAG,
					String.format("listing query with %d categories completed in %dms", categoryCount,
							(System.currentTimeMillis() - startTime)));

			this.applyDistances(listingsTemp);

			// The alphabetical list keeps the title order and gets a new letter index; the
			// category list is re-sorted by distance only in follow-geo mode.
			if (lv == getListView()) {
				this.updatePositions(listingsTemp);
			} else {
				if(headerLayout.isFollowGeo()){
					Collections.sort(listingsTemp, new Comparator<Listing>() {
		
						@Override
						public int compare(Listing l1, Listing l2) {
							return Double.compare(l1.getDistance(), l2.getDistance());
						}
		
					});
				}
			}

			final List<Listing> listings = listingsTemp;

			runOnUiThread(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					((ListingAdapter) lv.getAdapter()).setListings(listings);
					((ListingAdapter) lv.getAdapter()).notifyDataSetChanged();
					// Restores the row last opened so that returning from a listing keeps its
					// place; any other reload resets the gallery to its first letter.
					if(clickedItemPosition >= 0 ){
						lv.setSelection(clickedItemPosition);
						clickedItemPosition = -1;
					}else{
						alphaGallery.setSelection(0);
					}
					
					// An empty result in geo mode switches to patch mode through the header.
					if(headerLayout.isFollowGeo() && (listings == null || listings.size() < 1)){
						Toast.makeText(DirectoryActivity.this,
								DirectoryActivity.this.getString(R.string.no_listings_area), Toast.LENGTH_LONG).show();
						headerLayout.setFollowMode(false);
					}
					
					switcherShowView(lv, android.R.id.list);

				}
			});

			size = listings.size();

		} catch (Exception e) {
			PatchLogger.e(LOG_TAG, "Error updating ListView -" + e.getMessage());
		}

		return size;
	}

	/**
	 * Sets each listing's distance in miles from the current centre point; the category sort and
	 * the adapter rely on it.
	 */
	private void applyDistances(List<Listing> listings) {
		for (Listing listing : listings) {
			listing.setDistance(DistanceCalculators.distanceBetweenInMiles(listing.getLatitude(), listing.getLongitude(),
					mLocation.getLatitude(), mLocation.getLongitude()));
		}
	}

	private View getTabView(final String name) {
		TextView ret = (TextView) inflater.inflate(R.layout.tab_indicator, null);
		ret.setText(name);

		return ret;
	}

	@Override
	public ListingAdapter getListAdapter() {
		return (ListingAdapter) super.getListAdapter();
	}

	public ListingAdapter getCategoryListAdapter() {
		return (ListingAdapter) categoryListView.getAdapter();
	}

	public void scrollAlphaBegin(View view) {
		alphaGallery.setSelection(0);
	}

	public void scrollAlphaEnd(View view) {
		alphaGallery.setSelection(alphaGallery.getCount() - 1);
	}

	/**
	 * D-pad left and right step through the gallery letters and stop at either end, where the key
	 * falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		int position = alphaGallery.getSelectedItemPosition();
		int count = alphaGallery.getCount();

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && position + 1 < count) {
			alphaGallery.setSelection(alphaGallery.getSelectedItemPosition() + 1);
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position > 0) {
			alphaGallery.setSelection(alphaGallery.getSelectedItemPosition() - 1);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Titles arrive sorted, so the first row seen for a letter is its earliest position. A digit
	 * first character maps to "#", for example "7 Seas" to "#".
	 */
	private void updatePositions(List<Listing> listings) {

		indexPositions = new HashMap<String, Integer>();
		int i = 0;
		for (Listing listing : listings) {
			String name = listing.getTitle().substring(0, 1);

			name = isNumeric(name) ? "#" : name;

			if (!indexPositions.containsKey(name)) {
				indexPositions.put(name, i);
			}

			i++;
		}
	}

	private boolean isNumeric(String str) {
		boolean ret = false;

		try {
			Double.parseDouble(str);
			ret = true;
		} catch (NumberFormatException e) {
		}

		return ret;
	}

	/**
	 * Shared by both lists; remembers the position for the next reload and opens the listing by
	 * its external id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long index) {

		clickedItemPosition = position;
		
		Listing listing = (Listing) parent.getItemAtPosition(position);

		Intent myIntent = new Intent(this, DirectoryViewActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("id", listing.getExternalId());

		myIntent.putExtras(bundle);

		startActivity(myIntent);

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Always reads the alphabetical adapter; a null item leaves the gallery letter unchanged.
		Listing listing = (Listing) this.getListAdapter().getItem(firstVisibleItem);
		if (listing != null) {
			String letter = listing.getTitle().substring(0, 1);
			alphaGallery.setSelectedLetter(letter);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// Only the feedback item is handled here; others go to the default handling.
		if (item.getItemId() == R.id.menu_feedback) {
			Feedback.sendFeedback(this);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onSearchRequested() {

		// Search opens its own activity instead of the system search dialog.
		Intent directorySearchIntent = new Intent(this, DirectorySearchActivity.class);
		startActivity(directorySearchIntent);

		return false;
	}
}
