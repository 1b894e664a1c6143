/*
 * Runs the real application under Robolectric against a local stub API server. Before each test it
 * starts the stub on the port that api_host names and waits for the app's start-up work. After
 * each test it drains the app's background executors and stops the server. It then resets the
 * static login, publication and ORMLite helper state through reflection, so the next test starts
 * fresh. Subclasses use the helpers to seed data the way the screens do and to poll conditions
 * while pumping the main looper.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.alvolio.patchapp.apistub.ApiServer;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.DatabaseHelper;
import com.alvolio.patchapp.util.LoadingImageDownloader;
import com.alvolio.patchapp.util.SettingsManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stub API server on the port of api_host, waits for PatchApplication's start-up
 * thread, and resets the app's process-wide state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    protected PatchApplication<DatabaseHelper> app;
    protected ApiServer server;

    @SuppressWarnings("unchecked")
    @Before
    public void startApp() throws Exception {
        // Disables JDK HTTP keep-alive, so no pooled connection outlives a stub server that is
        // stopped at the end of the test.
        System.setProperty("http.keepAlive", "false");
        app = (PatchApplication<DatabaseHelper>) RuntimeEnvironment.getApplication();
        // Only the port of api_host is used; the stub must listen on the port the app is
        // configured to call.
        int port = URI.create(app.getString(R.string.api_host)).getPort();
        server = new ApiServer(new File("stubs/api-server/data.json"), port);
        server.start();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the start-up thread ends by scheduling the database cleanup alarm
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(alarms).getScheduledAlarms().isEmpty();
            }
        });
    }

    @After
    public void stopApp() throws Exception {
        // let the app's background tasks and image downloads finish, and their answers run,
        // while its database and screens are still there
        final ThreadPoolExecutor images = (ThreadPoolExecutor) getStatic(LoadingImageDownloader.class, "executor");
        // Idle means no AsyncTask is running and no image download is running or queued; waitFor
        // fails the test if this is not reached within 10 seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                        && images.getActiveCount() == 0 && images.getQueue().isEmpty();
            }
        });
        server.stop();
        // These values live in static fields rather than in the Application, so each one is
        // cleared by hand.
        SessionManager.setCookie(null);
        SessionManager.setUserName(null);
        setStatic(SessionManager.class, "mIsLoggedIn", false);
        setStatic(SettingsManager.class, "CurrentPublication", null);
        // Closes the ORMLite helper, then clears its field and count, so the next getHelper call
        // opens a new helper for the next test's app.
        OrmLiteSqliteOpenHelper helper = (OrmLiteSqliteOpenHelper) getStatic(OpenHelperManager.class, "helper");
        if (helper != null) {
            helper.close();
        }
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
    }

    /** Stores a town from the data file and makes it current, as the town chooser does. */
    protected Publication chooseTown(String subdomain) throws Exception {
        // Throws IllegalArgumentException carrying the subdomain when no publication in the data
        // file matches.
        for (JSONObject pub : server.publications) {
            if (pub.getString("subdomain").equals(subdomain)) {
                Publication publication = Publication.fromJSON(pub);
                helper().getPublicationDao().create(publication);
                SettingsManager.setCurrentPublication(app, publication);
                return publication;
            }
        }
        throw new IllegalArgumentException(subdomain);
    }

    /** Reads a JSON answer of the stub server, as the app would. */
    protected String get(String path) throws Exception {
        // Passes an empty Bundle, so any query parameters must already be part of path.
        return com.alvolio.patchapp.api.Util.openUrl(app.getString(R.string.api_host) + path, "GET", new android.os.Bundle());
    }

    /** Stores a listing of the stub server with its media items, as the detail screen does. */
    protected Listing storeListingWithMedia(int id, int mediaCount) throws Exception {
        Listing listing = Listing.fromJSON(new JSONObject(get("/listings/" + id)));
        helper().getListingDao().create(listing);
        JSONArray assets = new JSONArray(get("/listings/" + id + "/all_assets"));
        // mediaCount must not exceed the number of assets the server returns, or getJSONObject
        // throws.
        for (int i = 0; i < mediaCount; i++) {
            helper().getMediaItemDao().create(MediaItem.fromJSON(assets.getJSONObject(i), listing));
        }
        // Reads the row back through the DAO, so the caller gets the stored listing rather than
        // the parsed object.
        return helper().getListingDao().queryForId(id);
    }

    /** Gives both location providers a fresh reading at the given place. */
    protected void fixLocation(double lat, double lng) {
        // Sets the same fix on both providers, stamped with the current time, so code that reads
        // either provider finds it.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
        }
    }

    protected static void waitForCount(final ListAdapter adapter, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == count;
            }
        });
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected DatabaseHelper helper() {
        return (DatabaseHelper) OpenHelperManager.getHelper(app);
    }

    /** Runs the main looper until the condition holds (the app's network work runs on threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10,000 ms. Once the deadline passes with the condition still
        // false, the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle runs any main-thread work posted during the last poll before the caller
        // continues.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads a static field reflectively, private ones included; the instance argument is null
     * because the field is static.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
