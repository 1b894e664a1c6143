/*
 * Exercises the directory screen against the stub server and the stored database. It covers the A
 * to Z first page, category filtering and sync, a town change, device-following mode, paging, a
 * server failure and the limit on stored places. Requests are checked against the stub's request
 * log through asked, which only looks at GET requests to /listings/around. The helpers click the
 * screen's own load-more and follow-mode views, so the app's listeners do the work, and waitFor
 * polls until the asynchronous answers arrive.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.alvolio.patchapp.activity.DirectoryActivity;
import com.alvolio.patchapp.directory.CategoryListener;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.services.CategorySyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DirectoryTest extends AppFixture {

    /**
     * Collects titles in adapter order, so whole lists can be compared as strings.
     */
    private List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Listing) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Returns true when some logged request has every param as a whole query item. Each param is a
     * regex, so "offset=0" matches "...?lat=41.3&offset=0" but not "...&offset=100", because the
     * item must start after ? or & and end before & or the end of the line.
     */
    private boolean asked(String... params) {
        // Iterates over a copy, since the server may log new requests while the loop runs.
        for (String request : new ArrayList<String>(server.requests)) {
            boolean all = request.startsWith("GET /listings/around?");
            for (String param : params) {
                all &= request.matches(".*[?&]" + param + "(&.*)?");
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private void loadMore(DirectoryActivity activity, final String... params) throws Exception {
        // Clicks the text inside the A to Z load-more footer, then waits until a request with all
        // of params is logged.
        activity.findViewById(R.id.alphaLoadMore).findViewById(R.id.loaderText).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return asked(params);
            }
        });
    }

    private void clickFollowMode(DirectoryActivity activity) {
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.topbarButtons);
        // The top bar's last child is the follow-mode button.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
    }

    private void syncCategories(boolean fromAlarm) {
        // Background data is switched on before the sync service runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        Intent intent = new Intent(app, CategorySyncService.class).putExtra(CategorySyncService.SYNC_PENDINGINTENT, fromAlarm);
        // handleIntent runs the service's work on the test thread, so the sync has finished when
        // this returns.
        Robolectric.buildIntentService(CategorySyncService.class, intent).create().handleIntent().destroy();
    }

    /**
     * Returns null when no scheduled alarm targets CategorySyncService.
     */
    private ShadowAlarmManager.ScheduledAlarm categorySyncAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(CategorySyncService.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void theTownsPlacesShowAToZFromTheServersFirstPage() throws Exception {
        chooseTown("maplefalls");
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        // The first page yields twelve rows; Willow Bagels belongs to willowbend, so it must be
        // absent.
        waitForCount(activity.getListAdapter(), 12);
        List<String> titles = titles(activity.getListAdapter());
        assertEquals("Alpine Bakery", titles.get(0));
        assertEquals("Ridge Trattoria", titles.get(11));
        assertFalse(titles.contains("Willow Bagels"));
        assertTrue(asked("offset=0"));
    }

    @Test
    public void syncedCategoriesFilterTheListDescendantsIncluded() throws Exception {
        chooseTown("maplefalls");
        syncCategories(false);
        // a stored place of the town's, far outside the 25 miles around it
        Listing far = new Listing(3000);
        far.setTitle("Faraway Mall");
        far.setCategories("Shopping");
        far.setLatitude(42.5);
        far.setLongitude(-72.0);
        far.setOrigin("maplefalls");
        helper().getListingDao().create(far);
        ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class).setup();
        DirectoryActivity activity = controller.get();
        waitForCount(activity.getListAdapter(), 12);
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // After the sync the spinner offers three categories, with Food & Drink first and Shopping
        // last.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Food & Drink", spinner.getAdapter().getItem(0));
        assertEquals("Shopping", spinner.getAdapter().getItem(2));

        // showing the category tab loads its shown category twice, from the tab listener and from
        // the spinner's first selection; as a user would, the pick waits until both have asked the
        // server and the loader is hidden again
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        server.requests.clear();
        tabs.setCurrentTab(1);
        // The spinner's selected item id is sent as the category_id parameter.
        final String shownCategory = "category_id=" + spinner.getSelectedItemId();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both loads have asked once both an offset=0 request and an offset=100 request
                // for the shown category are logged.
                return asked(shownCategory, "offset=0") && asked(shownCategory, "offset=100");
            }
        });
        final View categoryLoaderText = activity.findViewById(R.id.categoryLoadMore).findViewById(R.id.loaderText);
        // Despite its name, this condition holds when the load-more text is visible; the failure
        // test below shows the text visible while the loader is gone.
        Callable<Boolean> categoryLoaderHidden = new Callable<Boolean>() {
            public Boolean call() {
                return categoryLoaderText.getVisibility() == View.VISIBLE;
            }
        };
        waitFor(categoryLoaderHidden);
        spinner.setSelection(2);
        ListView categoryList = (ListView) activity.findViewById(R.id.directoryCategoryList);
        // The three places do not include Faraway Mall, so a stored place far from the town stays
        // out of the category list.
        waitForCount(categoryList.getAdapter(), 3);
        assertEquals("[Chapter One Books, Grove Grocer, Page Turners]", titles(categoryList.getAdapter()).toString());

        // stopped and started again on the A to Z tab, the category tab fills again when opened
        tabs.setCurrentTab(0);
        waitFor(categoryLoaderHidden);
        // A full pause, stop, restart and resume cycle while the A to Z tab is showing.
        controller.pause().stop().restart().resume();
        waitForCount(activity.getListAdapter(), 12);
        assertEquals(0, categoryList.getAdapter().getCount());
        tabs.setCurrentTab(1);
        waitForCount(categoryList.getAdapter(), 3);
    }

    @Test
    public void aNewTownIsListedAroundItAfterTheChange() throws Exception {
        chooseTown("maplefalls");
        ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class).setup();
        waitForCount(controller.get().getListAdapter(), 12);
        controller.pause().stop();
        chooseTown("willowbend");
        // Runs main-thread work posted by the town change before the screen restarts.
        ShadowLooper.idleMainLooper();
        controller.restart().resume();
        // Only willowbend's two places are listed after the restart.
        waitForCount(controller.get().getListAdapter(), 2);
        assertEquals("[Bend Bookshop, Willow Bagels]", titles(controller.get().getListAdapter()).toString());
    }

    @Test
    public void followingWithoutAStoredFixWaitsForTheDeviceAndFreesItsThread() throws Exception {
        chooseTown("maplefalls");
        // Follow mode is switched on in preferences before the screen starts, and no last-known
        // fix is set.
        app.getSharedPreferences("PatchPreferences", 0).edit().putBoolean("followGeo", true).commit();
        final DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Pushes a fresh fix on every poll, so one arrives whenever the screen starts
                // listening.
                for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                    Location location = new Location(provider);
                    location.setLatitude(41.3);
                    location.setLongitude(-73.75);
                    location.setTime(System.currentTimeMillis());
                    shadowOf(locations).simulateLocation(location);
                }
                return activity.getListAdapter().getCount() == 2;
            }
        });
        // The task that waited for a fix must end, leaving no AsyncTask thread busy.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        });
    }

    @Test
    public void loadMoreAsksTheNextPage() throws Exception {
        chooseTown("maplefalls");
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        waitForCount(activity.getListAdapter(), 12);
        // The next page is asked at offset 100, one page on from offset 0.
        loadMore(activity, "offset=100");
    }

    @Test
    public void followingTheDeviceAsksItsFirstPageAfterTheTownsPages() throws Exception {
        chooseTown("maplefalls");
        // The same coordinates that the follow-mode requests are checked against through lat=41.3.
        fixLocation(41.3, -73.75);
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        waitForCount(activity.getListAdapter(), 12);
        // The town's second page is loaded first, so switching to follow mode must start again at
        // offset 0.
        loadMore(activity, "offset=100");
        server.requests.clear();
        clickFollowMode(activity);
        waitForCount(activity.getListAdapter(), 2);
        // If no request at the device's latitude with offset 0 was made, the assertion message
        // shows the whole log.
        assertTrue(server.requests.toString(), asked("offset=0", "lat=41.3"));
    }

    @Test
    public void loadMoreWhileFollowingKeepsThePlacesAndAsksAtTheDevice() throws Exception {
        chooseTown("maplefalls");
        fixLocation(41.3, -73.75);
        // Listings 12 and 13 are stored without media before the screen opens in follow mode.
        storeListingWithMedia(12, 0);
        storeListingWithMedia(13, 0);
        app.getSharedPreferences("PatchPreferences", 0).edit().putBoolean("followGeo", true).commit();
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return asked("offset=0", "lat=41.3");
            }
        });
        final View loaderText = activity.findViewById(R.id.alphaLoadMore).findViewById(R.id.loaderText);
        // Holds once the load-more text is visible again, which the test takes as the request
        // having ended.
        Callable<Boolean> answered = new Callable<Boolean>() {
            public Boolean call() {
                return loaderText.getVisibility() == View.VISIBLE;
            }
        };
        waitFor(answered);
        loadMore(activity, "offset=100", "lat=41.3");
        waitFor(answered);
        // Loading more while following must add no rows and keep the two places near the device.
        assertEquals("[Bend Bookshop, Willow Bagels]", titles(activity.getListAdapter()).toString());
    }

    @Test
    public void aServerFailureHidesTheLoaderAndSaysSo() throws Exception {
        chooseTown("maplefalls");
        // The server is down before the screen starts, so its first page request fails.
        server.stop();
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.no_route_to_server), ShadowToast.getTextOfLatestToast());
        View loadMore = activity.findViewById(R.id.alphaLoadMore);
        // After the failure the loader is gone and the load-more text is visible again.
        assertEquals(View.GONE, loadMore.findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, loadMore.findViewById(R.id.loaderText).getVisibility());
    }

    @Test
    public void moreThanFiftyStoredPlacesMakeNoRequest() throws Exception {
        chooseTown("maplefalls");
        // Stores 51 places of the town, one more than fifty, all dated now and at the same spot.
        for (int i = 0; i < 51; i++) {
            Listing listing = new Listing(2000 + i);
            listing.setTitle("Stored " + i);
            listing.setLatitude(40.80);
            listing.setLongitude(-74.20);
            listing.setOrigin("maplefalls");
            listing.setCreationTimestamp(System.currentTimeMillis());
            helper().getListingDao().create(listing);
        }
        server.requests.clear();
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        waitForCount(activity.getListAdapter(), 51);
        // Gives any late request time to reach the log before checking that none was sent.
        Thread.sleep(300);
        // The regex offset=\d+ matches a request for any page.
        assertFalse(server.requests.toString(), asked("offset=\\d+"));
    }

    @Test
    public void theCategoryTreeIsCachedWithItsAccents() throws Exception {
        // Gives the second child of the stub tree's first root an accented name.
        server.categories.getJSONObject(0).getJSONArray("children").getJSONObject(1).put("name", "Caf\u00e9s");
        final List<JSONArray> trees = new ArrayList<JSONArray>();
        CategoryListener listener = new CategoryListener() {
            public void onComplete(JSONArray json) {
                trees.add(json);
            }

            public void onError() {
            }
        };
        // The first load has to go to the server, so the test waits for its answer.
        app.loadCategoryTree(listener);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return trees.size() == 1;
            }
        });
        server.stop();
        // The second load runs with the server down and has already answered when the size is
        // checked just after it; its tree still holds the accent, so the cached text keeps
        // non-ASCII characters.
        app.loadCategoryTree(listener);
        assertEquals(2, trees.size());
        assertTrue(trees.get(1).toString(), trees.get(1).toString().contains("Caf\u00e9s"));
    }

    @Test
    public void categorySyncStoresTheTreeAndSchedulesTheNextSync() throws Exception {
        syncCategories(true);
        // Roots are stored with parent id -1; 11 is a child of 1, and 111 a child of 11.
        assertEquals(-1, helper().getCategoryDao().queryForId(1L).getParent_id());
        assertEquals(1, helper().getCategoryDao().queryForId(11L).getParent_id());
        assertEquals(11, helper().getCategoryDao().queryForId(111L).getParent_id());
        // A successful sync started by the alarm schedules the next one a day later.
        assertEquals(AlarmManager.INTERVAL_DAY, categorySyncAlarm().interval);

        // an empty answer keeps the table
        while (server.categories.length() > 0) {
            server.categories.remove(0);
        }
        syncCategories(false);
        // The empty answer leaves the 7 rows from the first sync in place.
        assertEquals(7, helper().getCategoryDao().countOf());

        server.stop();
        syncCategories(true);
        // A failed sync started by the alarm schedules the next attempt an hour later.
        assertEquals(AlarmManager.INTERVAL_HOUR, categorySyncAlarm().interval);
    }
}
