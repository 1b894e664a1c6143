/*
 * Shows one listing from the local database on a MapQuest map. onCreate reads the integer "id"
 * extra, fetches the row through the application's shared helper, and then either fills the detail
 * views and places a marker or shows the header error when no row is found. Every step in
 * loadListing reads the listing, so it runs only when one was found. Tapping the phone opens the
 * dialer, and tapping the url opens it with ACTION_VIEW.
 */
package com.alvolio.patchapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapActivity;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.Overlay;
import com.mapquest.android.maps.OverlayItem;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.view.HeaderLayout;

import java.sql.SQLException;
import java.util.List;

/**
 * Displays a map and details of the location of a the selected listing using MapQuest map API.
 */
public class DirectoryMapQuestActivity extends MapActivity
{

  /**
   * Zoom level set on the controller before the map is centred.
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
    setContentView(R.layout.directory_map_mapquest);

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
        // ACTION_DIAL fills in the number without placing the call.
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

    // A missing "id" extra reads as 0 and is looked up like any other id.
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
   * The phone button appears only for a non-empty number; the map-icon button always finishes the
   * activity and returns to the previous screen.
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
        DirectoryMapQuestActivity.this.finish();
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

    // The separator is hidden if either phone or url is null, but not when one is an empty string.
    if ((listing.getPhone() == null) || (listing.getUrl() == null))
    {
      contactSeparator.setVisibility(View.GONE);
    }
    
    putBreadcrumbs();
    loadMapquestMap();

  }

  private void putBreadcrumbs()
  {
    // Sets the breadcrumb to the title plus a bold " · Map" in HTML markup, e.g. "Cafe<b> ·
    // Map</b>".
    headerLayout.setBreadcrumb(String.format("%s<b> \u00b7 Map</b>", listing.getTitle()));
  }

  /**
   * Show selected listing on MapQuest map.
   */
  private void loadMapquestMap()
  {
    // Zoom, centre and zoom controls are set before the overlay is added, the reverse of the
    // Google Maps screen.
    mapView.getController().setZoom(ZOOM_LEVEL);
    // Latitude and longitude are unboxed and scaled to integer microdegrees, e.g. -73.9857 becomes
    // -73985700; the cast truncates toward zero.
    GeoPoint point = new GeoPoint((int) (listing.getLatitude().doubleValue() * 1E6), (int) (listing.getLongitude().doubleValue() * 1E6));
    mapView.getController().setCenter(point);   
    mapView.setBuiltInZoomControls(true);  
    
    List<Overlay> mapOverlays = mapView.getOverlays();
    Drawable drawable = this.getResources().getDrawable(R.drawable.map_icon);

    // The DefaultItemizedOverlay draws the map_icon drawable for its single item.
    DefaultItemizedOverlay overlay = new DefaultItemizedOverlay(drawable);
    
    OverlayItem overlayitem = new OverlayItem(point, listing.getTitle(), listing.getAddress());
    overlay.addItem(overlayitem);
    mapOverlays.add(overlay);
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
