/*
 * Shows one directory listing with its details, map image, photo gallery and three tabs: HTML
 * content, neighbour reviews and an owner message. Each resume reads the stored listing from the
 * ORMLite database by the "id" intent extra. With no route to the API server it renders that
 * stored copy, or finishes if the copy is missing or was never stamped as updated. Otherwise it
 * fetches the listing from the API, stores it and renders it through loadListing. loadListing
 * fills the views and starts a media fetch whose items are stored and then handed to the gallery
 * adapter through loadMedia; the shared listing field is replaced by each fetch or reread, and
 * isLoaded suppresses loaders and the map download after the first render.
 */
package com.alvolio.patchapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseTabActivity;
import com.j256.ormlite.dao.Dao;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.CommonRequestListener;
import com.alvolio.patchapp.api.CommonRequestListener.ResponseType;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.directory.Review;
import com.alvolio.patchapp.directory.UpdateReviewsTask;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.media.MediaLoadable;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.ImageHelper;
import com.alvolio.patchapp.util.LoadingImageDownloader;
import com.alvolio.patchapp.util.SettingsManager;
import com.alvolio.patchapp.view.HeaderLayout;
import com.alvolio.patchapp.view.LoadingImageView;
import com.alvolio.patchapp.view.LoadingImageView.LoadingImageViewListener;
import com.alvolio.patchapp.view.MultiViewSwitcher;
import com.alvolio.patchapp.view.PatchImageView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab activity backed by a DatabaseHelper, whose getHelper() DAOs read and write listings and
 * media items; it also acts as its own tab-change listener and takes media lists through
 * loadMedia(List).
 */
public class DirectoryViewActivity extends
    OrmLiteBaseTabActivity<DatabaseHelper> implements MediaLoadable,
    TabHost.OnTabChangeListener {

  private static final String LOG_TAG = "PatchApp- DirectoryView";
  /**
   * Marks which tabs have had their content filled: setupTabs marks the first tab and
   * loadNeighbors marks the neighbours tab.
   */
  private Map<String, Boolean> tabLoaded = new HashMap<String, Boolean>();
  private TabHost tabHost;
  /**
   * Tab tags are used both when the tabs are added and to recognise the selected tab in
   * onTabChanged.
   */
  private static final String TAB_PATCH = "tabPatch";
  private static final String TAB_NEIGHBORS = "tabNeighbors";
  private static final String TAB_OWNER = "tabOwner";

  /**
   * These indices follow the order in which setupTabs adds the tabs and are used to reach
   * indicator views through the TabWidget.
   */
  private static final int TAB_PATCH_ID = 0;
  private static final int TAB_NEIGHBORS_ID = 1;
  private static final int TAB_OWNER_ID = 2;
  private LayoutInflater inflater;
  private Listing listing;
  private WebView ownerWebView;
  private ViewGroup neighborsView;
  private TextView title;
  private TextView address;
  private TextView phone;
  private TextView contactSeparator;
  private TextView categories;
  private TextView url;
  private RatingBar ratingBar;
  private TextView ratingCount;
  private WebView webView;
  private LoadingImageView directoryMapImage;
  /**
   * Dialog ids created by onCreateDialog and raised with showDialog.
   */
  private static final int BITMAP_DOWNLOAD_FAILED = 0;
  private static final int LISTING_DOWNLOAD_FAILED = 1;
  private TextView directoryNoRatings;
  private ImageView favoriteButton;
  private View phoneButton;
  private View mapButton;
  /**
   * False until loadListing first finishes. While it is false, the header and gallery show loaders
   * and the map image is downloaded; once true it stays true, so later refreshes on resume update
   * the views in place.
   */
  private boolean isLoaded;
  private HeaderLayout headerLayout;
  private AnalyticsManager analyticsManager;
  private Gallery gallery;
  private MultiViewSwitcher gallerySwitcher;
  /**
   * Thumbnail size given to MediaItem.getMediaUrl by the gallery and by getMediaUrls, so both
   * build the same thumbnail URLs from the same arguments.
   */
  public static final int THUMB_SIZE = 100;
  /**
   * External listing id read from the intent extras in onCreate; onResume uses it for both the
   * database lookup and the API request.
   */
  private int id;
  /**
   * Passed to UpdateReviewsTask when reviews are refreshed.
   */
  protected PatchApplication<DatabaseHelper> application;


  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    application = (PatchApplication<DatabaseHelper>) getApplication();

    // analytics tracking
    analyticsManager = new AnalyticsManager();
    // Tracking starts here and is stopped in onDestroy.
    analyticsManager.startTracking(this);

    setContentView(R.layout.directory_view);
    // Get a LayoutInflater instance
    this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The header switches between its loader and main content and also receives the breadcrumb and
    // action buttons.
    headerLayout = (HeaderLayout) findViewById(R.id.header);

    title = (TextView) findViewById(R.id.directoryTitle);
    categories = (TextView) findViewById(R.id.directoryCategories);
    address = (TextView) findViewById(R.id.directoryAddress);
    phone = (TextView) findViewById(R.id.directoryPhone);
    contactSeparator = (TextView) findViewById(R.id.directoryContactSeparator);
    url = (TextView) findViewById(R.id.directoryUrl);
    ratingCount = (TextView) findViewById(R.id.directoryRatingNumber);
    directoryMapImage =
        (LoadingImageView) findViewById(R.id.directoryMapImage);
    directoryNoRatings = (TextView) findViewById(R.id.directoryNoRatings);
    favoriteButton = (ImageView) findViewById(R.id.directoryAddOrRemoteToFav);

    // Tapping the phone number opens the dialer through launchCall, which also reports the call.
    phone.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        launchCall();
      }
    });

    url.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
	// A listing without a web address shows an empty field, and a tap on it does nothing.
	if (listing.getUrl() == null)
	  return;
	// The visit is reported before the browser is opened.
	analyticsManager.reportListingWebVisit(listing.getPermanentLink(),
	    listing.getTitle());
	Intent intent =
	    new Intent(Intent.ACTION_VIEW, Uri.parse(listing.getUrl()));
        startActivity(intent);
      }
    });
    // The map image opens the same map screen as the header map button.
    directoryMapImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        analyticsManager.reportListingViewMap(listing.getPermanentLink(),
            listing.getTitle());
        launchMap();
      }
    });

    this.webView = (WebView) findViewById(R.id.directoryWebView);
    // This client handles links until loadData replaces it with BrowserOpenWebViewClient once
    // listing content is loaded.
    webView.setWebViewClient(new DirectoryWebViewClient());

    ownerWebView = (WebView) findViewById(R.id.directoryOwner);
    neighborsView = (ViewGroup) findViewById(R.id.directoryNeighbors);

    // Tabs are built here because setupTabs needs the inflater set above and refers to content
    // views from the inflated layout.
    setupTabs();

    ratingBar = (RatingBar) findViewById(R.id.directoryRatingBar);
    ratingBar.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        doEnterRating();
      }
    });

    gallerySwitcher = (MultiViewSwitcher) findViewById(R.id.gallerySwitcher);

    gallery = (Gallery) findViewById(R.id.directoryGallery);
    // An empty adapter is set so the gallery has one before any media arrive; onStop and loadMedia
    // cast the adapter to GalleryImageAdapter, so it must stay that type.
    gallery.setAdapter(new GalleryImageAdapter(this,new MediaItem[0]));
    gallery.setOnItemClickListener(new OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position,
          long id) {
        // Opens the media browser at the tapped position for this listing's external id.
        Intent myIntent =
            new Intent(DirectoryViewActivity.this,
                MediaBrowserIndexActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("id", listing.getExternalId());
        bundle.putInt("position", position);
        myIntent.putExtras(bundle);
        startActivity(myIntent);
      }
    });
    gallery.setOnTouchListener(new OnTouchListener() {
      // The detector only reports flings to analytics.
      GestureDetector gestureDetector = new GestureDetector(new AnalyticsGestureDetector());


      
      public boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent( motionEvent );
        // Returning false leaves the event to the gallery, so its own scrolling and item clicks
        // still work.
        return false;
      }
    });

    // Record the listing id
    this.id = getIntent().getExtras().getInt("id");

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with startTracking in onCreate.
    analyticsManager.stopTracking();
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (listing != null) {
      // On the first start the listing is still null, because onResume loads it after onStart, so
      // only the bare path is logged; on later starts the permanent link is appended.
      analyticsManager.logPageView("/places_viewplace/"
          + listing.getPermanentLink());
    } else {
      analyticsManager.logPageView("/places_viewplace");
    }

    // Need to show the tab host, because it's hidden if the user clicks the
    // review button. We need it to be shown when they get back.
    tabHost.setVisibility(View.VISIBLE);

    // Animate it in.
    TranslateAnimation ta =
        new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
            0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
    // The animation moves the tab host from one of its own heights below its place
    // (RELATIVE_TO_SELF 1.0) up to its place (0.0) over 250 ms, beginning 100 ms after it starts.
    ta.setDuration(250);
    ta.setStartOffset(100);
    getTabHost().startAnimation(ta);
  }

  @Override
  protected void onStop() {
    // After each stop the gallery downloader's cache is cleared; getView requests thumbnails
    // through the downloader whenever rows are built again.
    super.onStop();
    ((GalleryImageAdapter) gallery.getAdapter()).clearImageCache();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The receiver is registered in onResume and unregistered here, so media sync broadcasts are
    // handled only while the activity is in the foreground.
    unregisterBroadcastReceivers();

    webView.computeScroll();
  }

  @Override
  public void onResume() {
    super.onResume();
    registerBroadcastReceivers();

    webView.computeScroll();
    // The stored listing is reread on every resume; getListing yields null when the row is absent
    // or the query throws.
    listing = getListing(id);

    // Offline example: a listing saved by an earlier API fetch has lastUpdated set and is rendered
    // from the database; one never fetched gives null and the activity shows the message and
    // finishes.
    if (!checkForConnectivity()) {
      if ((listing == null) || (listing.getLastUpdated() == null)) {
        showCannotReachServerMessage();
        finish();
      } else {
        // we have cached data to show, so just use that.
        loadListing(listing);
      }
    } else {
      // With connectivity the API is queried even when a stored copy exists; loadListingAPI
      // carries the stored favourite flag and origin into the new listing.
      loadListingAPI(id);
    }

  }

  private void registerBroadcastReceivers() {
    final IntentFilter intentFilter = new IntentFilter();
    // Both sync results are registered, but onReceive acts only on the completed one.
    intentFilter.addAction("com.alvolio.intent.action.MEDIALIST_SYNC_COMPLETE");
    intentFilter.addAction("com.alvolio.intent.action.MEDIALIST_SYNC_FAILED");
    registerReceiver(mediaitemSyncReceiver, intentFilter);
  }

  private void unregisterBroadcastReceivers() {
    unregisterReceiver(mediaitemSyncReceiver);
  }

  private boolean checkForConnectivity() {
    // Both checks must pass: the device has a connection and a route to the configured API server.
    return ConnectivityHelper.checkInternetConnection(this)
        && ConnectivityHelper.checkRouteToAPIEndpoint(this,
            SettingsManager.getPatchAPIServer());
  }

  private void showCannotReachServerMessage() {
    Toast.makeText(this, getString(R.string.no_route_to_server),
        Toast.LENGTH_LONG).show();
  }

  private void setupTabs() {
    this.tabHost = getTabHost();
    tabHost.setOnTabChangedListener(this);

    // Tabs are added in the order patch, neighbours, owner, which the TAB_*_ID indices rely on.
    tabHost
        .addTab(tabHost.newTabSpec(TAB_PATCH)
            .setIndicator(getTabView(getString(R.string.patch_says)))
            .setContent(R.id.directoryWebView));
    tabHost.addTab(tabHost
        .newTabSpec(TAB_NEIGHBORS)
        .setIndicator(getTabView(getString(R.string.neighbor_says)))
        .setContent(R.id.directoryNeighbors));
    tabHost.addTab(tabHost
        .newTabSpec(TAB_OWNER)
        .setIndicator(getTabView(getString(R.string.owner_says)))
        .setContent(R.id.directoryOwner));
    tabHost.setCurrentTab(TAB_PATCH_ID);
    // The first tab's content is set up by loadData, so it is marked loaded from the start.
    tabLoaded.put(TAB_PATCH, true);
  }

  private View getTabView(String name) {
    // Each indicator is a standalone TextView; loadNeighbors casts the neighbours indicator back
    // to TextView to append the review count.
    TextView ret =
        (TextView) this.inflater.inflate(R.layout.tab_indicator, null);
    ret.setText(name);
    return (ret);
  }

  private BroadcastReceiver mediaitemSyncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Acts only when a completed sync was started as a single-listing sync.
      if (intent.getAction()
          .equals("com.alvolio.intent.action.MEDIALIST_SYNC_COMPLETE")
          && intent
              .getStringExtra("com.alvolio.patchapp.extras.ORIGINAL_ACTION")
              .equals(
                  "com.alvolio.intent.action.MEDIALIST_SYNC_SINGLELISTING")) {

        // Yields -1 when the extra is absent.
        int originalListingId =
            intent.getIntExtra("com.alvolio.patchapp.extras.SINGLELISTINGID", -1);

        // check that the media we just got synced is actually for the
        // current listing
        if (originalListingId == listing.getExternalId()) {
          // The current selection is saved before the reload and restored only if it is still
          // within the gallery's count.
          int currentPosition = gallery.getSelectedItemPosition();
          loadMediaAPI();
          if (currentPosition < gallery.getCount()) {
            gallery.setSelection(currentPosition);
          }
        }

      }
    }
  };

  private void launchCall() {
    // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
    Intent intent =
        new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
            + listing.getPhone()));
    startActivity(intent);
    analyticsManager.reportListingCall(listing.getPermanentLink(),
        listing.getTitle());
  }

  /**
   * Requests all assets of the listing at the "mobile_for_object" level, stores each item through
   * the media DAO, then rereads the listing on the UI thread and shows its media list in the
   * gallery; on failure the stored media are shown instead.
   */
  private void loadMediaAPI() {
    AsyncPatchRunner asyncRunner = new AsyncPatchRunner(new PatchAPI());
    Bundle params = new Bundle();
    params.putString("level", "mobile_for_object");
    // Only the first load swaps the gallery area to its loader.
    if (!isLoaded) {
      gallerySwitcher.showView(R.id.directoryGalleryLoader);
    }
    // For example, external id 42 gives "/listings/42/all_assets".
    String request =
        String.format("/listings/%d/all_assets", listing.getExternalId());
    asyncRunner.request(request, params,
        new CommonRequestListener(ResponseType.JSONARRAY) {
          public void onComplete(JSONArray mediaItems) {
            for (int i = 0; i < mediaItems.length(); i++) {

              // Each item has its own try, so a failing item is logged and skipped while the rest
              // are still stored.
              try {
                JSONObject mediaItemJSON = mediaItems.getJSONObject(i);
                if (mediaItemJSON != null) {
                  MediaItem newMediaItem =
                      MediaItem.fromJSON(mediaItemJSON, listing);
                  // Items of type YoutubeVideo are not written to the database here.
                  if (!newMediaItem.getType().equals("YoutubeVideo")) {
                    getHelper().getMediaItemDao().createOrUpdate(
                        newMediaItem);
                  }
                }

              } catch (Exception e) {
                PatchLogger.e(LOG_TAG, "Error updating Creating Media");
              }

            }
            runOnUiThread(new Runnable() {
              public void run() {
                try {
                  // The listing is reread so getMediaList reflects the rows just written; this
                  // runs on the UI thread because loadMedia changes gallery views, and an
                  // SQLException leaves the gallery unchanged.
                  listing =
                      getHelper().getListingDao().queryForId(
                          listing.getExternalId());
                  loadMedia();
                } catch (SQLException e) {
                }
              }
            });
          }

          @Override
          public void onError(Exception e, Object state) {
            // if we fail to load media, show the media already stored.
            runOnUiThread(new Runnable() {
              public void run() {
                loadMedia();
              }
            });
            PatchLogger.e(LOG_TAG, "cannot load media: " + e.getMessage());
          }

        });
  }

  /**
   * Fetches one listing at the "mobile_and_thumbnail" level, saves it, applies its custom fields
   * and renders it on the UI thread; a request error shows the no-route message and finishes the
   * activity.
   */
  private void loadListingAPI(Integer id) {

    // Only the first load shows the header loader; later refreshes keep the current content
    // visible.
    if (!isLoaded) {
      headerLayout.showLoader();
    }

    AsyncPatchRunner asyncRunner = new AsyncPatchRunner(new PatchAPI());
    Bundle params = new Bundle();
    params.putString("level", "mobile_and_thumbnail");
    String request = String.format("/listings/%d", id);
    asyncRunner.request(request, params,
        new CommonRequestListener(ResponseType.JSONOBJECT) {

          @Override
          public void onComplete(final JSONObject o) {
            // The previous listing's favourite flag and origin are passed in so an API refresh
            // keeps them; with no previous listing they are false and null.
            listing =
                Listing.fromJSON(o, listing != null ? listing
                    .isFavourite() : false, listing != null ? listing
                    .getOrigin() : null);

            try {
              // The stamp lets a later offline resume treat this stored copy as usable.
              listing.setLastUpdated(new Date());
              getHelper().getListingDao().createOrUpdate(listing);
              int id = listing.getExternalId();
              // After the save the row is read back, custom fields from the same JSON are applied
              // to it and a second update writes them.
              listing =
                  getHelper().getListingDao().queryForId(id);
              listing.updateCustomFields(o);
              getHelper().getListingDao().update(listing);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  loadListing(listing);
                }
              });
            } catch (SQLException e) {
              // A database failure is only logged; the views keep their previous state.
              PatchLogger.e(LOG_TAG, "Error Updating Listing");
            } catch (NullPointerException e) {
              // A NullPointerException anywhere in the sequence counts as an unreadable listing:
              // it is logged and the LISTING_DOWNLOAD_FAILED dialog is shown, whose OK button
              // finishes the activity.
              PatchLogger.e(LOG_TAG, "Failed to read Listing from API");
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showDialog(LISTING_DOWNLOAD_FAILED);
                }
              });
            }
          }

          @Override
          public void onError(Exception e, Object state) {
            PatchLogger.e(LOG_TAG, "cannot load listing: " + e.getMessage());
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                Toast.makeText(DirectoryViewActivity.this,
                    getString(R.string.no_route_to_server),
                    Toast.LENGTH_LONG).show();
                // Without a listing the screen has nothing to show, so the activity closes after
                // the message.
                DirectoryViewActivity.this.finish();
              }

            });
          }

        });
  }

  /**
   * Fills the views from the given listing, then runs helpers that read the listing field; every
   * caller passes that field, so both refer to the same object.
   */
  private void loadListing(Listing listing) {
    this.title.setText(listing.getTitle());
    // Categories are shown in upper case, as in the intents built for rating, review and photos.
    this.categories.setText(listing.getCategories().toUpperCase());
    this.address.setText(listing.getAddress());
    this.phone.setText(listing.getPhone());
    this.url.setText(listing.getUrl());
    // The separator between phone and web address is hidden when either of them is null.
    if ((listing.getPhone() == null) || (listing.getUrl() == null))
      contactSeparator.setVisibility(View.GONE);

    this.ratingBar.setRating(listing.getRating());
    this.ratingBar.refreshDrawableState();
    // Example: 3 ratings show "(3)" and hide the no-ratings text; 0 ratings show that text and a
    // blank count.
    if (listing.getNumRatings() > 0) {
      directoryNoRatings.setVisibility(View.GONE);
      ratingCount.setText("(" + listing.getNumRatings() + ")");
    } else {
      directoryNoRatings.setVisibility(View.VISIBLE);
      ratingCount.setText("");
    }
    handleFavoriteButton();
    // loadMapImage downloads only while isLoaded is still false, so this call has effect only on
    // the first render.
    loadMapImage();
    // addHeaderButtons keeps its own guards, so calling it on every load adds each button at most
    // once.
    addHeaderButtons();
    loadData();
    // Media are fetched again on every listing load, not only the first.
    loadMediaAPI();
    headerLayout.showMain();
    putBreadcrumbs();
    // Set last so the helpers above still see false during the first render.
    isLoaded = true;

  }

  private void putBreadcrumbs() {
    // The title is wrapped in bold tags, for example "Corner Cafe" becomes "<b>Corner Cafe</b>".
    headerLayout.setBreadcrumb(String.format("<b>%s</b>",
        listing.getTitle()));

  }

  private void loadMapImage() {
    if (!isLoaded) {
      LoadingImageDownloader imageDownloader =
          new LoadingImageDownloader(null,
              ConnectivityHelper.isLTENetworkActive(this));

      // The use_mapquest boolean resource picks between the MapQuest and Google Maps image URLs;
      // launchMap uses the same resource to pick the map screen.
      if (getResources().getBoolean(R.bool.use_mapquest)) {
        imageDownloader.download(listing.getMapQuestImageUrl(),
            directoryMapImage);
      } else {
        imageDownloader.download(listing.getGoogleMapsImageUrl(),
            directoryMapImage);
      }
    }
  }

  private void addHeaderButtons() {
    // The phone button is added once and only for a non-blank number; for example "  " trims to
    // length 0 and gets no button.
    if (phoneButton == null && listing.getPhone() != null
        && listing.getPhone().trim().length() > 0) {
      phoneButton = headerLayout.addPhoneCallButton(listing.getPhone());
    }

    // The map button reference acts as the added-once flag.
    if (mapButton == null) {
      mapButton =
          headerLayout.addButton(R.drawable.actionbar_button_map,
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  analyticsManager.reportListingViewMap(
                      listing.getPermanentLink(), listing.getTitle());
                  launchMap();
                }
              });
    }
  }

  private Listing getListing(long id) {
    Listing listing = null;
    try {
      // ORMLite's queryForId returns null when no row has this id; an SQLException also leaves
      // null.
      listing = getHelper().getListingDao().queryForId((int) id);
    } catch (SQLException e) {
    }
    return listing;
  }

  private void loadData() {
    // The listing's HTML is loaded with an asset base URL and UTF-8 encoding.
    webView.loadDataWithBaseURL("file:///android-asset/",
        listing.getHTMLContentPage(), "text/html", "utf-8", null);
    // From here on, http and https links in the content open outside the app instead of inside the
    // WebView.
    webView.setWebViewClient(new BrowserOpenWebViewClient());

    // Passing true also starts UpdateReviewsTask to refresh the reviews.
    loadNeighbors(true);

    // Without an owner message the owner tab's indicator is disabled; otherwise the message is
    // rendered as HTML.
    if (listing.getOwnerMessage() == null) {
      TabWidget tabWidget = getTabWidget();
      View v = tabWidget.getChildTabViewAt(TAB_OWNER_ID);
      v.setEnabled(false);
    } else {
      ownerWebView.loadDataWithBaseURL("file:///android-asset/",
          listing.getOwnerMessage(), "text/html", "utf-8", null);
    }
  }

  @Override
  public void onTabChanged(String tab) {

    if (TAB_NEIGHBORS.equals(tab)) {
      // Before the listing is loaded the review view is reported with empty strings.
      if (listing != null)
        analyticsManager.reportListingViewReviews(
            listing.getPermanentLink(), listing.getTitle());
      else
        analyticsManager.reportListingViewReviews("", "");
      if (!tabLoaded.containsKey(TAB_NEIGHBORS)) {
      }
    } else if (TAB_OWNER.equals(tab)) {
      analyticsManager.reportListingViewOwnerMsg(
          listing.getPermanentLink(), listing.getTitle());
    }

  }

  /**
   * Rebuilds the neighbours tab from the listing's reviews and puts the review count on its
   * indicator; loadReviews calls this with false, so refreshed reviews don't start another task.
   */
  private void loadNeighbors(boolean reload) {
    tabLoaded.put(TAB_NEIGHBORS, true);
    neighborsView.removeAllViews();
    List<Review> reviews = listing.getReviewList();
    String neighborTabText = getString(R.string.neighbor_says);
    if (reviews.size() > 0) {
      // Example: 4 reviews give the label followed by " (4)"; with none the plain label is kept.
      neighborTabText = neighborTabText + " (" + reviews.size() + ")";
    }

    ((TextView) getTabWidget().getChildAt(TAB_NEIGHBORS_ID))
        .setText(neighborTabText);
    if (reviews.size() > 0) {
      for (Review review : reviews) {
        // Reviews whose text is the literal string "null" get no row, though they still count in
        // the tab label.
        if (review.getText().compareTo("null") != 0) {
          View reviewView = inflater.inflate(R.layout.review, null);

          ((TextView) reviewView.findViewById(R.id.reviewText))
              .setText(review.getText());
          ((RatingBar) reviewView.findViewById(R.id.reviewRatingBar))
              .setRating(review.getRatingValue());
          ((TextView) reviewView.findViewById(R.id.reviewUserName))
              .setText(review.getUserName());
          neighborsView.addView(reviewView);
        }
      }
      // The tab is enabled explicitly whenever there are reviews to show.
      getTabWidget().getChildTabViewAt(TAB_NEIGHBORS_ID).setEnabled(true);
    } else {
      // With no reviews the tab holds the single empty-state view.
      TextView reviewView =
          (TextView) inflater.inflate(R.layout.review_empty, null);
      neighborsView.addView(reviewView);
    }

    if (reload) {
      // The task receives this activity, the application and the current listing.
      UpdateReviewsTask task =
          new UpdateReviewsTask(this, application, listing);
      task.execute();
    }
  }

  /**
   * Takes a View so it can serve as a layout click handler; example with 5 items: selection 2
   * moves to 3, while selection 4 stays and nothing is reported.
   */
  public void galleryShowNext(View view){
    int position = gallery.getSelectedItemPosition() + 1;
    if (position < gallery.getCount()) {
      gallery.setSelection(position,true);
      analyticsManager.reportPlaceThumbsArrows();
    }
  }

  /**
   * Example: selection 0 gives -1, so nothing moves and nothing is reported.
   */
  public void galleryShowPrev(View view){
    int position = gallery.getSelectedItemPosition() - 1;
    if (position >= 0) {
      gallery.setSelection(position,true);
      analyticsManager.reportPlaceThumbsArrows();
    }
  }

  /**
   * Click handler for the prompt to be first to rate; same path as the rating bar.
   */
  public void firstToRateClick(View view) {
    doEnterRating();
  }

  /**
   * Click handler for the prompt to be first to add photos.
   */
  public void firstToPhotoClick(View view) {
    doAddPhotos();
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.directory_view_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu reads listing directly, so it shows only once the listing has been loaded.
    if (listing == null)
      return false;
    // The website item is enabled only when the listing has a web address.
    menu.findItem(R.id.menu_website).setEnabled(listing.getUrl() != null);

    // Favourite add / remove menu setup.
    menu.findItem(R.id.favourite_add).setVisible(!listing.isFavourite());
    // Exactly one of the two favourite items is visible, depending on the current flag.
    menu.findItem(R.id.favourite_remove).setVisible(listing.isFavourite());

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue = false;

    // Every handled item returns true; unknown items go to the superclass.
    switch (item.getItemId()) {
      case R.id.menu_rate:
        doEnterRating();
        retValue = true;
        break;
      case R.id.menu_review:
        doEnterReview();
        retValue = true;
        break;
      case R.id.menu_add_photos:
        doAddPhotos();
        retValue = true;
        break;
      // Same action as tapping the address field: report the visit, then open the address in a
      // browser.
      case R.id.menu_website: {
        analyticsManager.reportListingWebVisit(listing.getPermanentLink(),
            listing.getTitle());
        String url = listing.getUrl();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        retValue = true;
        break;
      }
      case R.id.favourite_add:
        // setFavourite persists the flag and caches or deletes images before the change is
        // reported.
        setFavourite(true);
        analyticsManager.reportListingFavoriteAdd(
            listing.getPermanentLink(), listing.getTitle());
        retValue = true;
        break;
      case R.id.favourite_remove:
        setFavourite(false);
        analyticsManager.reportListingFavoriteRemove(
            listing.getPermanentLink(), listing.getTitle());
        retValue = true;
        break;
      case R.id.sharing:
        showSharingDialog();
        retValue = true;
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
    }

    return retValue;

  }

  private void showSharingDialog() {
    SharingDialog sharingDialog = new SharingDialog(this, listing);

    sharingDialog.show();
  }

  /**
   * Without a session a login dialog is shown; otherwise the listing's details travel as extras to
   * RateReviewAddPhotosActivity with REQUEST_PHOTOS, started once the tab host has slid out.
   */
  private void doAddPhotos() {
    if (!SessionManager.isLoggedIn()) {
      LoginLogoutDialog loginLogoutDialog = new LoginLogoutDialog(this);
      loginLogoutDialog.show();
    } else {
      Intent i = new Intent(this, RateReviewAddPhotosActivity.class)
              .putExtra("request", RateReviewAddPhotosActivity.REQUEST_PHOTOS)
              .putExtra("class", listing.getClass().getName())
              .putExtra("external_id", listing.getExternalId())
              .putExtra("title", listing.getTitle())
              .putExtra("categories", listing.getCategories().toUpperCase())
              .putExtra("address", listing.getAddress1())
              .putExtra("phone", listing.getPhone())
              .putExtra("url", listing.getUrl());
      doHideTabHost(i);
    }
  }

  /**
   * Slides the tab host out of view, then starts the given intent and
   * hides the tab host.
   * 
   * @param i the intent to start once the animation ends
   */
  private void doHideTabHost(final Intent i) {
    // Moves the tab host from its place (0.0) down by one of its own heights (RELATIVE_TO_SELF
    // 1.0) over 350 ms; onStart makes it visible and slides it back when the user returns.
    TranslateAnimation ta =
        new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
            0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF,
            1.0f);
    ta.setDuration(350);
    ta.setAnimationListener(new AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        PatchLogger.i(LOG_TAG, "starting animation");

      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        PatchLogger.i(LOG_TAG, "repeat animation");

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The next screen starts only after the slide ends, and the tab host is then hidden so it
        // doesn't spring back into place.
        startActivity(i);
        PatchLogger.i(LOG_TAG, "finish animation");
        // Shut down the tab host.
        tabHost.setVisibility(View.INVISIBLE);
      }
    });
    // An AnticipateInterpolator with tension 0.5 moves the host slightly back before it slides
    // out.
    ta.setInterpolator(new AnticipateInterpolator((float) 0.5));
    // The slide begins 300 ms after the current animation time.
    ta.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 300);
    tabHost.startAnimation(ta);

  }

  /**
   * Same flow as doAddPhotos, except that the request extra is REQUEST_RATE.
   */
  private void doEnterRating() {
    if (!SessionManager.isLoggedIn()) {
      LoginLogoutDialog loginLogoutDialog = new LoginLogoutDialog(this);
      loginLogoutDialog.show();
    } else {
      Intent i = new Intent(this, RateReviewAddPhotosActivity.class)
                .putExtra("request", RateReviewAddPhotosActivity.REQUEST_RATE)
                .putExtra("external_id", listing.getExternalId())
                .putExtra("class", listing.getClass().getName())
                .putExtra("categories", listing.getCategories().toUpperCase())
                .putExtra("title", listing.getTitle())
                .putExtra("address", listing.getAddress1())
                .putExtra("phone", listing.getPhone())
                .putExtra("url", listing.getUrl());
      doHideTabHost(i);
    }
  }

  /**
   * Same flow as doAddPhotos, except that the request extra is REQUEST_REVIEW.
   */
  private void doEnterReview() {
    if (!SessionManager.isLoggedIn()) {
      LoginLogoutDialog loginLogoutDialog = new LoginLogoutDialog(this);
      loginLogoutDialog.show();
    } else {
      Intent i = new Intent(this, RateReviewAddPhotosActivity.class)
              .putExtra("request", RateReviewAddPhotosActivity.REQUEST_REVIEW)
              .putExtra("external_id", listing.getExternalId())
              .putExtra("class", listing.getClass().getName())
              .putExtra("title", listing.getTitle())
              .putExtra("categories", listing.getCategories().toUpperCase())
              .putExtra("address", listing.getAddress1())
              .putExtra("phone", listing.getPhone())
              .putExtra("url", listing.getUrl());
      doHideTabHost(i);
    }
  }

  /**
   * Backs the gallery with an array of media items and builds one loading thumbnail view per
   * position; setMediaItems replaces the array and the caller then calls notifyDataSetChanged.
   */
  private class GalleryImageAdapter extends BaseAdapter {
    private Context mContext;
    private LoadingImageDownloader loadingImageDownloader;
    private MediaItem[] mediaItems;

    public void setMediaItems(MediaItem[] mediaItems) {
      this.mediaItems = mediaItems;
    }
    
    public GalleryImageAdapter(Context c,  MediaItem[] mediaItems) {
      mContext = c;
      // Thumbnails fall back to the icon_nophoto bitmap and are fetched according to the LTE state
      // at creation time.
      loadingImageDownloader =
          new LoadingImageDownloader(((BitmapDrawable) c.getResources()
              .getDrawable(R.drawable.icon_nophoto)).getBitmap(),
              ConnectivityHelper.isLTENetworkActive(c));
      TypedArray a =
          obtainStyledAttributes(R.styleable.galleryStyleable);
      a.getResourceId(0,
          0);
      a.recycle();
      this.mediaItems = mediaItems;
    }

    /**
     * The array starts empty, so the gallery shows nothing until loadMedia supplies items.
     */
    public int getCount() {
      return mediaItems.length;
    }

    public Object getItem(int position) {
      return mediaItems[position];
    }

    /**
     * Positions serve as item ids.
     */
    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // A new PatchImageView wrapped in a LoadingImageView is built on every call; convertView is
      // not used.
      PatchImageView i = new PatchImageView(mContext);
      i.setScaleType(ImageView.ScaleType.CENTER);
      LoadingImageView loadingImageView = new LoadingImageView(mContext, i);
      loadingImageView.setLayoutParams(new Gallery.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

      // For videos a listener post-processes the downloaded thumbnail: a missing bitmap raises
      // BITMAP_DOWNLOAD_FAILED, otherwise the play icon is overlaid.
      if (this.mediaItems[position].isVideo()) {
        loadingImageView.setListener(new LoadingImageViewListener() {
          public Bitmap onBitmapReady(Bitmap bitmap) {
            Bitmap newValue;
            if (bitmap == null) {
              showDialog(BITMAP_DOWNLOAD_FAILED);
              newValue = null;
            } else {
              Bitmap tempBmp =
                  bitmap.copy(Bitmap.Config.ARGB_8888, true);
              Bitmap video_play =
                  BitmapFactory.decodeResource(mContext.getResources(),
                      R.drawable.video_play);
              newValue = ImageHelper.overlay(tempBmp, video_play, 50);
            }
            return newValue;
          }
        });
      }

      // The thumbnail URL uses THUMB_SIZE with ResizeMode.NONE, the same arguments getMediaUrls
      // uses.
      String mediaUrl =
          this.mediaItems[position].getMediaUrl(0, THUMB_SIZE,
              MediaItem.ResizeMode.NONE, true);
      this.loadingImageDownloader.download(mediaUrl, loadingImageView,
          false);
      return loadingImageView;
    }

    public void clearImageCache() {
      this.loadingImageDownloader.clearCache();
    }

  }

  /**
   * Handles links in the listing content before loadData replaces it: tel: opens the dialer, geo:
   * opens the map screen, and http or https load in the same view; it always returns true, so
   * other schemes are dropped.
   */
  private class DirectoryWebViewClient extends WebViewClient {
    public DirectoryWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.startsWith("tel:")) {
        Intent intent =
            new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        startActivity(intent);
      } else if (url.startsWith("geo:")) {
        launchMap();
      } else if (url.startsWith("http:") || url.startsWith("https:")) {
        view.loadUrl(url);
      }
      return true;
    }
  }

  /**
   * Opens the MapQuest or the Google map screen, chosen by the same resource as the map image, and
   * passes the listing's external id as "id".
   */
  private void launchMap() {
    Intent myIntent = null;
    if (getResources().getBoolean(R.bool.use_mapquest)) {
      myIntent = new Intent(this, DirectoryMapQuestActivity.class);
    } else {
      myIntent = new Intent(this, DirectoryMapActivity.class);
    }
    Bundle bundle = new Bundle();
    bundle.putInt("id", listing.getExternalId());
    myIntent.putExtras(bundle);
    startActivity(myIntent);
  }

  /**
   * The "http" prefix also matches https, so both open in an external browser; other URLs get
   * WebViewClient's default handling.
   */
  private class BrowserOpenWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean handledClick;
      if (url.startsWith("http")) {
        Intent browserIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        handledClick = true;
      } else {
        handledClick = super.shouldOverrideUrlLoading(view, url);
      }
      return handledClick;
    }
  }

  /**
   * Layout click handler that flips the favourite flag through setFavourite.
   */
  public void toggleFavorite(View view) {
    setFavourite(!listing.isFavourite());
  }

  private void handleFavoriteButton() {
    // The icon shows the action a tap would perform: remove when already a favourite, add
    // otherwise.
    favoriteButton
        .setImageResource(listing.isFavourite() ? R.drawable.icon_removefave
            : R.drawable.icon_addfave);
  }

  /**
   * Sets the flag on the listing, persists it, refreshes the button, then caches the listing's
   * images or deletes them; any exception along the way is logged and the remaining steps are
   * skipped.
   */
  public void setFavourite(boolean isFavourite) {
    try {
      Dao<Listing, Integer> listingDao = getHelper().getListingDao();
      listing.setFavourite(isFavourite);
      listingDao.update(listing);
      handleFavoriteButton();

      if (isFavourite) {
        // Adding also starts caching of the listing's images in the background.
        Toast.makeText(this, "Added to Favorites", Toast.LENGTH_SHORT)
            .show();
        createFavouriteImages();
      } else {
        Toast.makeText(this, "Removed from Favorites",
            Toast.LENGTH_SHORT).show();
        // Removing deletes the cached files for the same URLs that adding caches.
        removeFavouriteImages();
      }
    } catch (SQLException e) {
      PatchLogger.e(LOG_TAG, "Database exception", e);
    } catch (Exception e) {
      PatchLogger.e(LOG_TAG, "Other exception", e);
    }
  }

  private void createFavouriteImages() {
    // Runs the image downloads off the UI thread; each downloaded bitmap is recycled straight
    // away, since only the cached file is kept.
    AsyncTask<Void, Void, Void> task =
        new AsyncTask<Void, Void, Void>() {

          @Override
          protected Void doInBackground(Void... params) {
            // Looper.prepare throws if the thread already has a looper, so it runs only when this
            // worker thread has none.
            if (Looper.myLooper() == null){
              Looper.prepare();
            }
            LoadingImageDownloader imageDownloader =
                  new LoadingImageDownloader(null,
                      ConnectivityHelper.isLTENetworkActive(DirectoryViewActivity.this));
            for (String url : getMediaUrls()) {
              LoadingImageView iv =
                  new LoadingImageView(DirectoryViewActivity.this, 0);
              iv.setListener(new LoadingImageViewListener() {
                @Override
                public Bitmap onBitmapReady(Bitmap bitmap) {
                  if (bitmap != null) {
                    // release the Bitmap
                    bitmap.recycle();
                  }
                  // ask for the GC (not necessary, just optional)
                  System.gc();
                  return null;
                }

              });
              // Each URL is passed through LoadingImageDownloader.setSDCache before it is
              // downloaded.
              imageDownloader.download(
                  LoadingImageDownloader.setSDCache(url), iv);
            }
            return null;
          }

        };
    task.execute((Void[]) null);
  }

  /**
   * Looks up the SD file for each media URL and deletes it; the result of delete is ignored.
   */
  private void removeFavouriteImages() {
    for (String url : getMediaUrls()) {
      File file = LoadingImageDownloader.getSDFileFromUrl(url);
      file.delete();
    }
  }

  /**
   * Builds five entries per non-YouTube media item (the THUMB_SIZE URL twice, a 70 size, the
   * application's big size with ResizeMode.SMALLER, and the listing thumbnail), so 3 items give 15
   * entries.
   */
  private List<String> getMediaUrls() {
    List<String> urls = new ArrayList<String>();
    for (MediaItem mediaItem : listing.getMediaList()) {
      if (!mediaItem.getType().equals("YoutubeVideo")) {
        urls.add(mediaItem.getMediaUrl(0, THUMB_SIZE,
            MediaItem.ResizeMode.NONE, true));
        urls.add(mediaItem.getMediaUrl(0, THUMB_SIZE,
            MediaItem.ResizeMode.NONE, true));
        urls.add(mediaItem.getMediaUrl(0, 70,
            MediaItem.ResizeMode.NONE, true));
        urls.add(mediaItem.getMediaUrl(0,
            ((PatchApplication)getApplication()).getBigSize(),
            MediaItem.ResizeMode.SMALLER, true));
        urls.add(listing.getThumbnail_file_url());
      }
    }
    return urls;
  }

  /**
   * Shows the media list of the current listing field.
   */
  private void loadMedia() {
    loadMedia(listing.getMediaList());

  }

  /**
   * Replaces the adapter's items, selects the middle one and refreshes the gallery; example: 5
   * items select position 2, and 0 items select 0 and show the be-first view.
   */
  @Override
  public void loadMedia(List<MediaItem> media) {
    PatchLogger.d(LOG_TAG, "loadMedia: " + media.size() + " items found");
    ((GalleryImageAdapter) gallery.getAdapter()).setMediaItems(media.toArray(new MediaItem[0]));
    int position = ((GalleryImageAdapter) gallery.getAdapter()).getCount() / 2;
    gallery.setSelection(position);
    ((GalleryImageAdapter) gallery.getAdapter()).notifyDataSetChanged();
    // The switcher shows the gallery when there are items and the prompt to add the first photo
    // otherwise.
    if (media != null && media.size() != 0) {
      gallerySwitcher.showView(R.id.directoryGalleryContent);
    } else {
      gallerySwitcher.showView(R.id.directoryGalleryBeFirst);
    }
  }

  /**
   * Rereads the listing so its review list is current, then rebuilds the neighbours tab without
   * starting another refresh.
   */
  public void loadReviews(List<Review> reviewList) {
    try {
      listing =
          getHelper().getListingDao().queryForId(listing.getExternalId());
      loadNeighbors(false);

    } catch (SQLException e) {
      PatchLogger.e(LOG_TAG, "Failed to get Listing DAO", e);
    }
  }

  /**
   * Both dialogs cannot be cancelled, so only their OK button dismisses them.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(this);
    switch (id) {
      case BITMAP_DOWNLOAD_FAILED:
        builder.setMessage(getString(R.string.bitmap_download_failed))
            .setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // removeDialog discards the cached dialog, so the next showDialog builds a new
                    // one.
                    removeDialog(BITMAP_DOWNLOAD_FAILED);
                  }
                });
        dialog = builder.create();
        break;
      case LISTING_DOWNLOAD_FAILED:
        builder.setMessage(getString(R.string.listing_download_failed))
            .setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    removeDialog(LISTING_DOWNLOAD_FAILED);
                    // A listing that can't be read leaves nothing to show, so OK also closes the
                    // activity.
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
   * Opens the directory search screen instead of the system search UI and returns false, since no
   * search dialog was launched.
   */
  public boolean onSearchRequested() {

    Intent directorySearchIntent =
        new Intent(this, DirectorySearchActivity.class);
    startActivity(directorySearchIntent);

    return false;
  }

  /**
   * Reports each fling on the gallery to analytics and keeps the default result.
   */
  class AnalyticsGestureDetector extends SimpleOnGestureListener{

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
        float velocityX, float velocityY) {
      analyticsManager.reportPlaceThumbsSwipe();
      return super.onFling(e1, e2, velocityX, velocityY);
    }
    
  }
}
