/*
 * Shows one listing from the local database with a Google Maps marker at its location. onCreate
 * reads the integer "id" extra and loads that row through the application's shared helper. It then
 * either fills the title, category, address, phone and url views and centres the map on a marker,
 * or shows the header error when no row is found. loadListing runs only for a non-null listing,
 * since every step it takes reads from it. Tapping the phone opens the dialer and tapping the url
 * opens it with ACTION_VIEW.
 */
package com.alvolio.patchapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.j256.ormlite.dao.Dao;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.directory.ListingItemizedOverlay;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.view.HeaderLayout;

import java.sql.SQLException;
import java.util.List;

/**
 * Displays a map and details of the location of a the selected listing.
 */
public class DirectoryMapActivity extends MapActivity
{

  /**
   * Zoom level handed to the map controller once the marker is placed.
   */
  private static final int ZOOM_LEVEL = 16;

  //widgets
  private HeaderLayout headerLayout;
  private TextView contactSeparator;
  private TextView title;
  private TextView categories;
  private TextView address;
  private TextView phone;
  private TextView url;
  private MapView mapView;

  //other vars
  private Listing listing;
  private PatchApplication<DatabaseHelper> application;

  @Override
  public boolean isRouteDisplayed()
  {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.directory_map);

    // Cast assumes the application object is a PatchApplication using DatabaseHelper.
    application = (PatchApplication<DatabaseHelper>) getApplication();

    //init widgets
    headerLayout = (HeaderLayout) findViewById(R.id.header);
    title = (TextView) findViewById(R.id.directoryTitle);
    categories = (TextView) findViewById(R.id.directoryCategories);
    address = (TextView) findViewById(R.id.directoryAddress);
    phone = (TextView) findViewById(R.id.directoryPhone);
    contactSeparator = (TextView) findViewById(R.id.directoryContactSeparator);
    url = (TextView) findViewById(R.id.directoryUrl);

    phone.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // ACTION_DIAL only fills in the dialer, so the user still confirms the call.
        Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + listing.getPhone()));
        startActivity(intent);
      }
    });

    url.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(listing.getUrl()));
        startActivity(intent);
      }
    });

    mapView = (MapView) findViewById(R.id.mapview);
    mapView.setBuiltInZoomControls(true);

    // getInt returns 0 when the "id" extra is absent, and 0 is then looked up like any other id.
    Integer id = this.getIntent().getExtras().getInt("id");
    listing = getListing(id.intValue());
    if (listing != null)
    {
      loadListing();
    }
    else
    {
      headerLayout.showError();
    }

  }

  /**
   * The phone button is added only for a non-empty number; the map-icon button always finishes
   * this activity, returning to the previous screen.
   */
  private void addHeaderButtons()
  {
    if (!TextUtils.isEmpty(listing.getPhone()))
    {
      headerLayout.addPhoneCallButton(listing.getPhone());
    }
    
    //Dummy button to go back
    headerLayout.addButton(R.drawable.actionbar_button_map, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        DirectoryMapActivity.this.finish();
      }});
  }
  
  /**
   * Populate all ui components with data from selected listing.
   */
  private void loadListing()
  {
    addHeaderButtons();
    title.setText(listing.getTitle());
    categories.setText(listing.getCategories().toUpperCase());
    address.setText(listing.getAddress());
    phone.setText(listing.getPhone());
    url.setText(listing.getUrl());

    // The separator between phone and url is hidden when either is null; an empty string still
    // leaves it visible.
    if ((listing.getPhone() == null) || (listing.getUrl() == null))
    {
      contactSeparator.setVisibility(View.GONE);
    }
    
    putBreadcrumbs();
    loadGoogleMap();

  }

  private void putBreadcrumbs()
  {
    // Breadcrumb is the title followed by a bold " · Map" in HTML markup, e.g. "Cafe<b> ·
    // Map</b>".
    headerLayout.setBreadcrumb(String.format("%s<b> \u00b7 Map</b>", listing.getTitle()));
  }

  /**
   * Show selected listing on google map.
   */
  private void loadGoogleMap()
  {
    List<Overlay> mapOverlays = mapView.getOverlays();
    Drawable drawable = this.getResources().getDrawable(R.drawable.map_icon);

    ListingItemizedOverlay itemizedoverlay = new ListingItemizedOverlay(drawable, this);

    // GeoPoint takes integer microdegrees, e.g. latitude 40.7128 becomes 40712800; the cast
    // truncates toward zero.
    GeoPoint point = new GeoPoint((int) (listing.getLatitude() * 1E6), (int) (listing.getLongitude() * 1E6));
    OverlayItem overlayitem = new OverlayItem(point, listing.getTitle(), listing.getAddress());

    itemizedoverlay.addOverlay(overlayitem);

    mapOverlays.add(itemizedoverlay);

    // Centre and zoom are applied after the overlay is in place.
    mapView.getController().setCenter(point);

    mapView.getController().setZoom(ZOOM_LEVEL);
  }

  /**
   * Get listing from database.
   * @param id int
   */
  private Listing getListing(long id)
  {
    Listing listing = null;

    try
    {
      // Passing "DirectoryMap" to getHelper increments the application's shared helper count.
      Dao<Listing, Integer> listingDao = application.getHelper("DirectoryMap").getListingDao();
      // An SQLException is logged and returns null, the same as a missing row.
      listing = listingDao.queryForId((int) id);
    }
    catch (SQLException e)
    {
      PatchLogger.e("PatchApp-DirectoryMap", "Database exception", e);
    }

    return listing;
  }
}
