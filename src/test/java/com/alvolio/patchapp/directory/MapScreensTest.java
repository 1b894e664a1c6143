/*
 * Checks the two map screens and the marker overlay for a listing stored straight into the local
 * database. The open helper saves listing 1 with a title, address, phone and coordinates, then
 * launches the requested screen with an id extra. The tests read the detail texts, the map's
 * center, zoom and overlays, and the dialog that a tapped marker opens.
 */
package com.alvolio.patchapp.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvolio.patchapp.AppFixture;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.activity.DirectoryMapActivity;
import com.alvolio.patchapp.activity.DirectoryMapQuestActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapScreensTest extends AppFixture {

    /**
     * Only listing 1 is stored, so any other id exercises the not-found path.
     */
    private <T extends Activity> T open(Class<T> screen, int id) throws Exception {
        chooseTown("maplefalls");
        Listing listing = new Listing(1);
        listing.setTitle("Alto Pizza");
        listing.setCategories("Pizza");
        listing.setAddress1("12 Main St");
        listing.setAddress2("Maple Falls, NJ 07001");
        listing.setPhone("973-555-0101");
        listing.setLatitude(40.8012);
        listing.setLongitude(-74.2011);
        listing.setCreationTimestamp(System.currentTimeMillis());
        helper().getListingDao().create(listing);
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("id", id)).setup().get();
    }

    /**
     * Reads a TextView's text as a plain String for comparison.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mapQuestScreenShowsTheListingOnTheMap() throws Exception {
        DirectoryMapQuestActivity activity = open(DirectoryMapQuestActivity.class, 1);
        assertEquals("Alto Pizza", text(activity, R.id.directoryTitle));
        // Categories stored as "Pizza" are shown upper-cased.
        assertEquals("PIZZA", text(activity, R.id.directoryCategories));
        assertEquals(View.GONE, activity.findViewById(R.id.directoryContactSeparator).getVisibility());
        MapView map = (MapView) activity.findViewById(R.id.mapview);
        // Map coordinates are in microdegrees: 40.8012 × 1,000,000 = 40801200 and -74.2011 ×
        // 1,000,000 = -74201100.
        assertEquals(40801200, map.getMapCenter().getLatitudeE6());
        assertEquals(-74201100, map.getMapCenter().getLongitudeE6());
        assertEquals(16, map.getZoomLevel());
        assertEquals(1, map.getOverlays().size());
        assertEquals("Alto Pizza", ((DefaultItemizedOverlay) map.getOverlays().get(0)).getItem(0).getTitle());
    }

    @Test
    public void googleScreenShowsTheListingOnTheMap() throws Exception {
        DirectoryMapActivity activity = open(DirectoryMapActivity.class, 1);
        // The address line joins address1 and address2 with one space.
        assertEquals("12 Main St Maple Falls, NJ 07001", text(activity, R.id.directoryAddress));
        com.google.android.maps.MapView map = (com.google.android.maps.MapView) activity.findViewById(R.id.mapview);
        assertEquals(40801200, map.getMapCenter().getLatitudeE6());
        assertEquals(16, map.getZoomLevel());
        // The Google screen's first overlay is a ListingItemizedOverlay holding one marker for the
        // listing.
        ListingItemizedOverlay overlay = (ListingItemizedOverlay) map.getOverlays().get(0);
        assertEquals(1, overlay.size());
        assertEquals("Alto Pizza", overlay.getItem(0).getTitle());
    }

    @Test
    public void anUnknownListingShowsTheErrorView() throws Exception {
        // Id 42 was never stored, so the screen shows its error view.
        DirectoryMapQuestActivity activity = open(DirectoryMapQuestActivity.class, 42);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void tappingAMarkerShowsItsTitleAndSnippet() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first argument is passed as null; the test only checks the dialog the tap raises.
        ListingItemizedOverlay overlay = new ListingItemizedOverlay(null, activity);
        overlay.addOverlay(new OverlayItem(new GeoPoint(1, 2), "Alto Pizza", "12 Main St"));
        // Tapping index 0 shows an alert with the item's title as its title and its snippet as its
        // message.
        overlay.onTap(0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Alto Pizza", dialog.getTitle().toString());
        assertEquals("12 Main St", dialog.getMessage().toString());
    }
}
