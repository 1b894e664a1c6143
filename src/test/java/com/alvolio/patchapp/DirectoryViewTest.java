/*
 * Exercises the listing detail screen under Robolectric against the fixture's test server. Each
 * test picks a town with chooseTown and opens DirectoryViewActivity with an "id" extra through
 * open or openLoaded. It then checks views, tabs, started intents or stored favourites. openLoaded
 * treats a non-empty title as the sign that the listing has been applied, and data that arrives
 * later (the review count in the tab label, the gallery items) is waited on separately. Some tests
 * change the server's data or stop the server before opening the screen, to drive the offline and
 * error paths.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.TextView;

import com.alvolio.patchapp.activity.DirectoryViewActivity;
import com.alvolio.patchapp.activity.LoginLogoutDialog;
import com.alvolio.patchapp.activity.RateReviewAddPhotosActivity;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.session.SessionManager;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class DirectoryViewTest extends AppFixture {

    /**
     * Puts the listing id in the "id" extra and runs setup, which takes the activity through
     * create, start and resume. Nothing here waits for the listing to load, so callers that read
     * loaded content use openLoaded instead.
     */
    private ActivityController<DirectoryViewActivity> open(int id) {
        return Robolectric.buildActivity(DirectoryViewActivity.class, new Intent(app, DirectoryViewActivity.class).putExtra("id", id)).setup();
    }

    private DirectoryViewActivity openLoaded(int id) throws Exception {
        final DirectoryViewActivity activity = open(id).get();
        // Waits until the title view has text; fields read before this could still be blank
        // because the listing has not been applied yet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.directoryTitle)).getText().length() > 0;
            }
        });
        return activity;
    }

    private String text(DirectoryViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheListingItsTabsReviewsAndMedia() throws Exception {
        chooseTown("maplefalls");
        final DirectoryViewActivity activity = openLoaded(1);
        assertEquals("Alto Pizza", text(activity, R.id.directoryTitle));
        assertEquals("PIZZA", text(activity, R.id.directoryCategories));
        assertEquals("12 Main St Maple Falls, NJ 07001", text(activity, R.id.directoryAddress));
        assertEquals("(3)", text(activity, R.id.directoryRatingNumber));
        // The description is checked through the last HTML passed to the WebView with
        // loadDataWithBaseURL, confirming that the menu address is rendered as a link.
        String html = shadowOf((WebView) activity.findViewById(R.id.directoryWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<a href=\"http://altopizza.example/menu\">"));

        // Reviews and media arrive after the title, so this waits for the second tab's label to
        // end with the review count (2) and for the gallery adapter to hold four items before
        // counting neighbours and reading the review text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView label = (TextView) activity.getTabWidget().getChildAt(1);
                return label.getText().toString().endsWith("(2)")
                        && ((Gallery) activity.findViewById(R.id.directoryGallery)).getAdapter().getCount() == 4;
            }
        });
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.directoryNeighbors)).getChildCount());
        assertEquals("Best crust in town.", text(activity, R.id.reviewText));
    }

    @Test
    public void aReviewWithoutItsWritersNameLeavesTheOthersShown() throws Exception {
        chooseTown("maplefalls");
        server.users.add(new JSONObject().put("id", 2).put("email", "bo@example.com").put("password", "secret2"));
        // The review added at index 0 names its writer only by the email of the newly added user.
        // The tab still ending with (2) shows that the other reviews are still listed and the
        // added one is left out, rather than the load failing.
        server.reviews.add(0, new JSONObject().put("id", 500).put("listing", 1).put("review", "No name.").put("rating", 3)
                .put("user", "bo@example.com"));
        final DirectoryViewActivity activity = openLoaded(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.getTabWidget().getChildAt(1)).getText().toString().endsWith("(2)");
            }
        });
    }

    @Test
    public void missingDataOpensNothing() throws Exception {
        chooseTown("maplefalls");
        // no web address: a tap on the empty field starts no viewer
        DirectoryViewActivity activity = openLoaded(2);
        // Listing 2 has no web address; getNextStartedActivity returning null confirms the click
        // launched nothing.
        activity.findViewById(R.id.directoryUrl).performClick();
        assertNull(((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity());

        // the menu waits for the listing
        DirectoryViewActivity loading = open(999).get();
        // Listing 999 is opened without waiting, so onPrepareOptionsMenu runs before any listing
        // is present and must return false, keeping the menu hidden.
        RoboMenu menu = new RoboMenu(loading);
        loading.getMenuInflater().inflate(R.menu.directory_view_menu, menu);
        assertFalse(loading.onPrepareOptionsMenu(menu));
    }

    @Test
    public void favouritesAreStored() throws Exception {
        chooseTown("maplefalls");
        DirectoryViewActivity activity = openLoaded(1);
        // The same button toggles the flag: the first click marks listing 1 favourite and the
        // second clears it, each time checked by reloading the row through the DAO.
        activity.findViewById(R.id.directoryAddOrRemoteToFav).performClick();
        assertTrue(helper().getListingDao().queryForId(1).isFavourite());
        activity.findViewById(R.id.directoryAddOrRemoteToFav).performClick();
        assertFalse(helper().getListingDao().queryForId(1).isFavourite());
    }

    @Test
    public void offlineAStoredListingShowsAndAnUnstoredOneCloses() throws Exception {
        chooseTown("maplefalls");
        // Listing 3 is written to the local database with a current lastUpdated before the server
        // stops, so the screen can still show it. Listing 4 has no stored row, so with no server
        // the activity is already finishing right after setup.
        Listing stored = new Listing(3);
        stored.setTitle("Chapter One Books");
        stored.setCategories("Books");
        stored.setLastUpdated(new Date());
        helper().getListingDao().create(stored);
        server.stop();
        assertEquals("Chapter One Books", text(openLoaded(3), R.id.directoryTitle));
        assertTrue(open(4).get().isFinishing());
    }

    @Test
    public void anUnknownListingClosesTheScreen() throws Exception {
        chooseTown("maplefalls");
        // Id 999 is unknown to the server, and the screen finishes itself once the lookup fails.
        // That can happen after setup returns, hence the wait.
        final DirectoryViewActivity activity = open(999).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void withoutAnOwnerMessageTheOwnerTabIsDisabled() throws Exception {
        chooseTown("maplefalls");
        // The tab at index 2 is the owner tab; listing 1 keeps it enabled while listing 2 has it
        // disabled.
        assertTrue(openLoaded(1).getTabWidget().getChildTabViewAt(2).isEnabled());
        assertFalse(openLoaded(2).getTabWidget().getChildTabViewAt(2).isEnabled());
    }

    @Test
    public void ratingAsksForLoginThenOpensTheRatingScreen() throws Exception {
        chooseTown("maplefalls");
        DirectoryViewActivity activity = openLoaded(1);
        // While logged out, tapping the rating bar shows the login dialog instead of starting
        // another screen.
        activity.findViewById(R.id.directoryRatingBar).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginLogoutDialog);

        SessionManager.setLoggedIn(app, true);
        // Once the session is marked logged in, the same tap starts the rating screen. The main
        // looper is idled for two seconds of clock time so that a posted or delayed start has run
        // before the intent is read.
        activity.findViewById(R.id.directoryRatingBar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
        // The intent carries request code 1024, the listing id as external_id, the categories, and
        // only the street part of the address shown on the detail screen.
        assertEquals(RateReviewAddPhotosActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1024, next.getIntExtra("request", 0));
        assertEquals(1, next.getIntExtra("external_id", 0));
        assertEquals("PIZZA", next.getStringExtra("categories"));
        assertEquals("12 Main St", next.getStringExtra("address"));
    }
}
