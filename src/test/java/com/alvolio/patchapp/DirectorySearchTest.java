/*
 * Drives the directory search screen against the stub server. It covers name matches and their
 * storage, keeping the favourite flag and town when places are stored again, the minimum term
 * length and the no-results toast. It also checks that a failed request does not block the next
 * search, and that a dialog appears when no town is chosen.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.alvolio.patchapp.activity.DirectoryActivity;
import com.alvolio.patchapp.activity.DirectorySearchActivity;
import com.alvolio.patchapp.activity.FindPatchActivity;
import com.alvolio.patchapp.apistub.ApiServer;
import com.alvolio.patchapp.directory.Listing;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DirectorySearchTest extends AppFixture {

    private DirectorySearchActivity activity;

    private ListAdapter search(String term, final int count) throws Exception {
        ((EditText) activity.findViewById(R.id.terms)).setText(term);
        // Moves the main looper's clock on by one second, so work posted with a delay after the
        // text changes gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListAdapter adapter = activity.getListAdapter();
        // Waits until the adapter holds exactly count rows; a count the search never reaches fails
        // after 10 seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == count;
            }
        });
        return adapter;
    }

    @Test
    public void typedTermFindsTheTownsPlacesByNameAndStoresThem() throws Exception {
        chooseTown("maplefalls");
        activity = Robolectric.buildActivity(DirectorySearchActivity.class).setup().get();
        ListAdapter found = search("al", 2);
        assertEquals("Alpine Bakery", ((Listing) found.getItem(0)).getTitle());
        assertEquals("Alto Pizza", ((Listing) found.getItem(1)).getTitle());
        // Id 14 must now be stored, which shows that search results are written to the database.
        assertNotNull(helper().getListingDao().queryForId(14));

        // a term the app encodes itself comes through whole
        assertEquals("Alto Pizza", ((Listing) search("alto p", 1).getItem(0)).getTitle());
    }

    @Test
    public void storingPlacesAgainKeepsTheirFavouriteFlagAndTown() throws Exception {
        chooseTown("maplefalls");
        // Listing 1 is stored as a favourite of maplefalls before the directory and the search
        // load it from the server again.
        helper().getListingDao().create(Listing.fromJSON(new JSONObject(get("/listings/1")), true, "maplefalls"));
        waitForCount(Robolectric.buildActivity(DirectoryActivity.class).setup().get().getListAdapter(), 12);
        assertTrue(helper().getListingDao().queryForId(1).isFavourite());

        activity = Robolectric.buildActivity(DirectorySearchActivity.class).setup().get();
        search("al", 2);
        assertTrue(helper().getListingDao().queryForId(1).isFavourite());

        // offline, the town's A to Z list still holds the places that the search stored again
        server.stop();
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(12, directory.getListAdapter().getCount());
    }

    @Test
    public void shortTermsAskNothingAndZeroResultsSaySo() throws Exception {
        chooseTown("maplefalls");
        activity = Robolectric.buildActivity(DirectorySearchActivity.class).setup().get();
        search("al", 2);
        // Clears the log so that only requests caused by the one-letter term are checked.
        server.requests.clear();
        search("a", 0);
        // A one-letter term must not reach the server's name-ordered listing query.
        assertFalse(server.requests.toString().contains("listings:ordered_by_name"));

        // "zz" matches nothing; the screen reports this with the no_search_results toast.
        search("zz", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.no_search_results), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchThatCannotReachTheServerEndsAndTheNextOneRuns() throws Exception {
        chooseTown("maplefalls");
        activity = Robolectric.buildActivity(DirectorySearchActivity.class).setup().get();
        server.stop();
        // With the server down the adapter stays empty; the wait below uses the hidden progress
        // layout as the sign that the search has finished.
        search("al", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.progress_layout).getVisibility() == View.INVISIBLE;
            }
        });
        // A new server on the same port; assigning it to the field lets stopApp stop this one.
        server = new ApiServer(new File("stubs/api-server/data.json"), URI.create(app.getString(R.string.api_host)).getPort());
        server.start();
        // The next search must still run and find exactly one match.
        search("alto", 1);
    }

    @Test
    public void withoutATownTheDialogOpensTheTownChooser() throws Exception {
        activity = Robolectric.buildActivity(DirectorySearchActivity.class).setup().get();
        // No town is chosen, so the screen shows its dialog as soon as it is set up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_publication_search), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FindPatchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
