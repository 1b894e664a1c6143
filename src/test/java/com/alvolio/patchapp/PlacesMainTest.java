/*
 * Drives the main places screen and the settings restore logic against the fixture's fake server
 * and shared preferences. The list tests start PlacesMainActivity and wait until the featured list
 * reaches an expected row count. That data comes from the server or, when the server is stopped,
 * from a cache file written beforehand. The browse test covers the no-town path through a prompt
 * dialog. The settings tests store towns and session cookies, call restoreSettings, and check
 * which town and session survive.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alvolio.patchapp.activity.DirectorySearchActivity;
import com.alvolio.patchapp.activity.PlacesMainActivity;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PlacesMainTest extends AppFixture {

    /**
     * Starts the main screen and blocks until the featured list holds exactly count rows, header
     * included, so callers can read items at fixed positions.
     */
    private ListView startAndWaitForList(final int count) throws Exception {
        PlacesMainActivity activity = Robolectric.buildActivity(PlacesMainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listFeatured);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    @Test
    public void mainScreenListsTheTownsHighlyRatedPlaces() throws Exception {
        chooseTown("maplefalls");
        // header row, then the town's five rated places, best first
        ListView list = startAndWaitForList(6);
        assertEquals("Alto Pizza", ((Listing) list.getAdapter().getItem(1)).getTitle());
        assertEquals("Chapter One Books", ((Listing) list.getAdapter().getItem(4)).getTitle());
        TextView town = (TextView) list.getRootView().findViewById(R.id.townname_text);
        assertEquals("Maple Falls", town.getText().toString());
    }

    @Test
    public void cachedPlacesShowWhenTheServerCannotBeReached() throws Exception {
        chooseTown("cedargrove");
        // With the server stopped, the only source for the list is the cache file written next,
        // which must exist before the activity starts.
        server.stop();
        FileWriter cache = new FileWriter(new File(app.getCacheDir(), "cedargrove_featured_listings.json"));
        cache.write("[{\"external_id\": 7, \"name\": \"Cached Grocer\", \"categories\": [{\"name\": \"Shopping\"}]}]\n");
        cache.close();
        // Two rows: the header plus the single cached listing.
        ListView list = startAndWaitForList(2);
        assertEquals("Cached Grocer", ((Listing) list.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void withoutATownBrowsePromptsAndOpensSearchOnceAndRefreshAsksNothing() throws Exception {
        PlacesMainActivity activity = Robolectric.buildActivity(PlacesMainActivity.class).setup().get();
        // No town has been chosen in this test, so browsing must ask first.
        activity.findViewById(R.id.btn_places_browse).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_current_publication), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the activity started from the dialog button is
        // recorded.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectorySearchActivity.class.getName(), next.getComponent().getClassName());
        // A second started activity would mean search opened twice.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Requests made during startup are discarded so the check below sees only what refresh
        // sends.
        server.requests.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void restoreSettingsPicksTheStoredTownAndAnUnexpiredSession() throws Exception {
        Publication maple = chooseTown("maplefalls");
        Publication oak = chooseTown("oakridge");
        // After two towns are chosen, the current one is set back to the first, so restore must
        // pick it rather than the last one chosen.
        SettingsManager.setCurrentPublication(app, maple);
        // The cookie's expires attribute lies far ahead, so restore should count the session as
        // live.
        SettingsManager.saveUserCredentials(app, "_patch_session=abc; path=/; expires=Fri, 01-Jan-2100 10:00:00 GMT", "Ann");
        SettingsManager.restoreSettings(app);
        assertEquals(maple.getExternalId(), SettingsManager.getCurrentPublication().getExternalId());
        assertTrue(SessionManager.isLoggedIn());
        assertEquals("Ann", SessionManager.getUserName());

        // an unknown id falls back to a stored town; an expired cookie is forgotten
        app.getSharedPreferences("PatchPreferences", 0).edit().putInt("currentPublicationId", 999).commit();
        // Clears the in-memory login so the second restore must decide from the stored, now
        // expired, cookie alone.
        SessionManager.setLoggedIn(app, false);
        SettingsManager.saveUserCredentials(app, "_patch_session=abc; path=/; expires=Thu, 01-Jan-2009 10:00:00 GMT", "Ann");
        SettingsManager.restoreSettings(app);
        assertEquals(oak.getExternalId(), SettingsManager.getCurrentPublication().getExternalId());
        assertFalse(SessionManager.isLoggedIn());
        // The stored cookie itself is emptied, not just the logged-in flag.
        assertEquals("", SettingsManager.getUserCookie(app, ""));
    }

    @Test
    public void aSessionIsRestoredWhateverTheDevicesLanguage() throws Exception {
        Locale before = Locale.getDefault();
        // The cookie's expiry is written with English day and month names; under a German default
        // locale the session must still be restored, so expiry parsing must not depend on the
        // default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            SettingsManager.saveUserCredentials(app, "_patch_session=abc; path=/; expires=Fri, 01-Jan-2100 10:00:00 GMT", "Ann");
            SettingsManager.restoreSettings(app);
            assertTrue(SessionManager.isLoggedIn());
        } finally {
            Locale.setDefault(before);
        }
    }
}
