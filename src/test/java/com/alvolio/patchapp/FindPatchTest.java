/*
 * Tests choosing a town. FindPatchActivity lists publications near a location fixed with
 * fixLocation, nearest first, and lists results for text typed into the search field, both fetched
 * from the test server; the server's recorded request paths show which query was sent. Picking a
 * town makes it the current publication in SettingsManager, in shared preferences and in the
 * publication DAO, and starts PlacesMainActivity. Other tests call PublicationWithLocation.sort
 * directly, or run with the server stopped or with every location provider disabled, each of which
 * shows its own alert dialog.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.alvolio.patchapp.activity.FindPatchActivity;
import com.alvolio.patchapp.activity.PlacesMainActivity;
import com.alvolio.patchapp.publication.PublicationWithLocation;
import com.alvolio.patchapp.util.SettingsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class FindPatchTest extends AppFixture {

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Waits until the list adapter holds exactly count towns; a count of 0 waits for the list to
     * be emptied.
     */
    private ListView waitForTowns(FindPatchActivity activity, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.foundPatchList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    private String town(ListView list, int position) {
        return ((PublicationWithLocation) list.getAdapter().getItem(position)).getTownName();
    }

    private void type(FindPatchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.fap_searchentry)).setText(text);
        // Idles the main looper for two seconds of clock time so that a search posted with a delay
        // after the text change has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void nearbyTownsAreListedNearestFirstAndPickingOneMakesItCurrent() throws Exception {
        fixLocation(40.77, -74.29);
        FindPatchActivity activity = Robolectric.buildActivity(FindPatchActivity.class).setup().get();
        // From a point near 40.77, -74.29, four towns are listed, with Oak Ridge first and Willow
        // Bend last.
        ListView list = waitForTowns(activity, 4);
        assertEquals("Oak Ridge", town(list, 0));
        assertEquals("Maple Falls", town(list, 1));
        assertEquals("Willow Bend", town(list, 3));

        // Clicking the first row is applied asynchronously, so the test waits for a current
        // publication before checking id 103 in preferences and in the DAO.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SettingsManager.getCurrentPublication() != null;
            }
        });
        assertEquals("oakridge", SettingsManager.getCurrentPublication().getSubdomain());
        assertEquals(103, app.getSharedPreferences("PatchPreferences", 0).getInt("currentPublicationId", 0));
        assertEquals("Oak Ridge", helper().getPublicationDao().queryForId(103).getTownName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlacesMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aTownWithoutCoordinatesSortsAfterTheNearbyOnes() throws Exception {
        ArrayList<PublicationWithLocation> towns = new ArrayList<PublicationWithLocation>();
        // A copy of the first publication is renamed Nowhere, stripped of lat and lng, and put at
        // the front; after sorting it comes last, behind every town that has coordinates.
        JSONObject nowhere = new JSONObject(server.publications.get(0).toString()).put("town_name", "Nowhere");
        nowhere.remove("lat");
        nowhere.remove("lng");
        towns.add(new PublicationWithLocation(nowhere));
        for (JSONObject pub : server.publications) {
            towns.add(new PublicationWithLocation(pub));
        }
        Location origin = new Location("test");
        origin.setLatitude(40.77);
        origin.setLongitude(-74.29);
        PublicationWithLocation.sort(towns, origin);
        List<String> names = new ArrayList<String>();
        for (PublicationWithLocation town : towns) {
            names.add(town.getTownName());
        }
        assertEquals("[Oak Ridge, Maple Falls, Cedar Grove, Willow Bend, Nowhere]", names.toString());
    }

    @Test
    public void typedSearchesGoByZipOrByNameFromThreeCharacters() throws Exception {
        fixLocation(41.3, -73.75);
        FindPatchActivity activity = Robolectric.buildActivity(FindPatchActivity.class).setup().get();
        waitForTowns(activity, 4);

        // The request log is cleared so that the indexes used below count only searches made from
        // here on.
        server.requests.clear();
        // Two letters are too short for a name search, so no request is sent; the short sleep
        // gives any background request time to be recorded.
        type(activity, "Oa");
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());

        // Five digits are searched as a zip code, with the parentheses URL-encoded as %28 and %29
        // in the request.
        type(activity, "07009");
        ListView list = waitForTowns(activity, 1);
        assertEquals("Cedar Grove", town(list, 0));
        assertTrue(server.requests.get(0).contains("in_zip_code%2807009%29"));

        // 1000a is not all digits, so it is searched by name, and the list empties because no town
        // matches.
        type(activity, "1000a");
        waitForTowns(activity, 0);
        assertTrue(server.requests.get(1).contains("by_name%281000a%29"));
    }

    @Test
    public void noRouteToTheServerShowsItsDialog() throws Exception {
        // With the server stopped, setup alone is enough for the activity to show the
        // no_route_to_server message.
        server.stop();
        Robolectric.buildActivity(FindPatchActivity.class).setup();
        assertEquals(app.getString(R.string.no_route_to_server),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutLocationProvidersTheDialogShowsAndTypedSearchStillWorks() throws Exception {
        // With every location provider turned off, the no_current_publication dialog shows, yet
        // typing a name still finds Maple Falls.
        for (String provider : ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getAllProviders()) {
            locations().setProviderEnabled(provider, false);
        }
        FindPatchActivity activity = Robolectric.buildActivity(FindPatchActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_current_publication),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(activity, "maple");
        assertEquals("Maple Falls", town(waitForTowns(activity, 1), 0));
    }
}
