/*
 * Checks the favourites grid. store fetches a listing's JSON from the test server, builds a
 * Listing with the given favourite flag for maplefalls and saves it through the DAO; open selects
 * that town and starts FavouritesGridActivity. Tests read cells by asking the adapter for fresh
 * views, click the rows of the quick-action popup that a cell click opens, and feed thumbnail
 * downloads and failure broadcasts back into the grid. After each step that posts work, the main
 * looper is flushed with ShadowLooper.idleMainLooper so the grid reflects the result before the
 * assertions.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolio.patchapp.activity.DirectoryViewActivity;
import com.alvolio.patchapp.activity.FavouritesGridActivity;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.services.ListingThumbnailDownloadService;
import com.alvolio.patchapp.view.LoadingImageView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class FavouritesTest extends AppFixture {

    private void store(int id, boolean favourite) throws Exception {
        // The row is built from the server's copy of /listings/{id}, so the stored data matches
        // what the detail screen loads; favourite decides whether the grid should include it.
        Listing listing = Listing.fromJSON(new JSONObject(get("/listings/" + id)), favourite, "maplefalls");
        helper().getListingDao().create(listing);
    }

    private FavouritesGridActivity open() throws Exception {
        chooseTown("maplefalls");
        return Robolectric.buildActivity(FavouritesGridActivity.class).setup().get();
    }

    private String title(GridView grid, int position) {
        // A new view is inflated for the position rather than reading an on-screen child, so this
        // works even before the grid has laid out.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.grid_item_text)).getText().toString();
    }

    private int thumbnailWidth(GridView grid) {
        LoadingImageView image = (LoadingImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_item_image);
        // The width of the bitmap on the first cell's image tells a downloaded thumbnail apart
        // from the broken-thumbnail placeholder.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** Clicks the row of the latest quick-action popup whose label is the given text. */
    private void quickAction(String label) {
        // Each child of the popup's content view is taken as one row whose second child is the
        // label TextView. Every row with a matching label is clicked, and the looper is then idled
        // so the click takes effect.
        ViewGroup rows = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().equals(label)) {
                row.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGridHoldsTheFavouritePlaces() throws Exception {
        store(1, true);
        // Listing 2 is stored but is not a favourite, so only listings 1 and 3 appear, in that
        // order.
        store(2, false);
        store(3, true);
        GridView grid = (GridView) open().findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Alto Pizza", title(grid, 0));
        assertEquals("Chapter One Books", title(grid, 1));
    }

    @Test
    public void withoutFavouritesTheEmptyTextShows() throws Exception {
        // With only a non-favourite row stored, the empty-text view is visible and the grid is
        // gone.
        store(2, false);
        FavouritesGridActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_nofavorites).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gridview).getVisibility());
    }

    @Test
    public void removeClearsTheFavouriteAndItsCell() throws Exception {
        store(1, true);
        store(3, true);
        FavouritesGridActivity activity = open();
        // a grid opened later takes over the shared adapter field
        Robolectric.buildActivity(FavouritesGridActivity.class).setup();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Idling lets the grid lay out its children, so getChildAt(0) returns a cell that can be
        // clicked.
        ShadowLooper.idleMainLooper();
        grid.getChildAt(0).performClick();
        quickAction("Remove");
        // Removing the entry clears the flag in the database and drops the cell from the first
        // grid, even though a second grid was created after it.
        assertFalse(helper().getListingDao().queryForId(1).isFavourite());
        assertEquals(1, grid.getChildCount());
        assertEquals("Chapter One Books", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_item_text)).getText().toString());

        grid.getChildAt(0).performClick();
        // Removing the last favourite empties the adapter and brings back the empty text.
        quickAction("Remove");
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_nofavorites).getVisibility());
    }

    @Test
    public void aFavouriteRemovedOnItsDetailScreenIsGoneOnReturn() throws Exception {
        store(1, true);
        store(3, true);
        chooseTown("maplefalls");
        ActivityController<FavouritesGridActivity> grid = Robolectric.buildActivity(FavouritesGridActivity.class).setup();
        // The grid is paused and stopped, as when the detail screen covers it. It is restarted and
        // resumed only after the favourite has been toggled off on the detail screen, so its
        // reload happens on return.
        grid.pause().stop();
        final DirectoryViewActivity detail = Robolectric.buildActivity(DirectoryViewActivity.class,
                new Intent(app, DirectoryViewActivity.class).putExtra("id", 1)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) detail.findViewById(R.id.directoryTitle)).getText().length() > 0;
            }
        });
        detail.findViewById(R.id.directoryAddOrRemoteToFav).performClick();
        grid.restart().resume();
        ShadowLooper.idleMainLooper();
        GridView view = (GridView) grid.get().findViewById(R.id.gridview);
        assertEquals(1, view.getChildCount());
        assertEquals("Chapter One Books", ((TextView) view.getChildAt(0).findViewById(R.id.grid_item_text)).getText().toString());
    }

    @Test
    public void missingThumbnailsAreDownloadedOrMarkedBroken() throws Exception {
        store(1, true);
        GridView grid = (GridView) open().findViewById(R.id.gridview);
        // Building the first cell with no cached thumbnail starts ListingThumbnailDownloadService.
        // That intent is then run directly as an IntentService, after which the cell must show a
        // bitmap 150 pixels wide.
        grid.getAdapter().getView(0, null, grid);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(ListingThumbnailDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildIntentService(ListingThumbnailDownloadService.class, download).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(150, thumbnailWidth(grid));

        // A failure broadcast naming l1.png replaces the cell's image with the broken_thumbnail
        // drawable, compared here by bitmap width.
        app.sendBroadcast(new Intent(ListingThumbnailDownloadService.ACTION_LISTING_THUMB_DOWNLOAD_FAILED).putExtra("thumbnailid", "l1.png"));
        ShadowLooper.idleMainLooper();
        assertEquals(((BitmapDrawable) app.getResources().getDrawable(R.drawable.broken_thumbnail)).getBitmap().getWidth(), thumbnailWidth(grid));
    }
}
