/*
 * Holds the app's runtime settings in static fields and persists the current publication ID and
 * the user's cookie and name in the "PatchPreferences" shared preferences. restoreSettings is
 * meant to run first. It loads the server and media URLs from resources, picks the current
 * publication from the stored ID or the database, and restores a logged-in session through
 * SessionManager when the stored cookie has not expired. Until it runs, getPatchAPIServer,
 * getMediaURLBase and getMediaURLQABase return null. setCurrentPublication writes the ID back and
 * broadcasts PUBLICATION_CHANGED.
 */
package com.alvolio.patchapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.j256.ormlite.dao.Dao;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.publication.Publication;
import com.alvolio.patchapp.session.SessionManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsManager {

    // CONSTANTS

    public static final String TAG = "PatchApp";
    private static final String LOG_TAG = "PatchApp-SettingsManager";

    /**
     * Action string of the broadcast that every call to setCurrentPublication sends.
     */
    public static final String PUBLICATION_CHANGED = "PATCHAPP_PUBLICATION_CHANGED";

    /**
     * Parsed by SimpleDateFormat in English, as cookies give it, with the hour of a 24-hour day.
     */
    private static final String COOKIE_DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss z";

    /** size to use for the LTE HTTP buffer */
    private static final int LTE_HTTP_BUFFER_SIZE = 110208;

    public final static String CurrentPatch = "foresthills";
    /**
     * Filled by restoreSettings from a string resource and null before that, as are the two media
     * URL fields below.
     */
    private static String PatchAPIServer = null;
    public final static String MapQuestAPIKey = "YOUR_MAPQUEST_API_KEY";
    private static String MediaURLBase = null;
    private static String MediaURLQABase = null;

    public static final String LATITUDE = "latitude";
    private static final String USER_COOKIE = "user_cookie";
    private static final String USER_NAME = "user_name";

    /** How often analytics data should be dispatched */
    public static final int ANALYTICS_DISPATCH_TIME = 30;

    /**
     * Set by restoreSettings from the application's resources; null until then.
     */
    public static DisplayMetrics DisplayMetrics;

    /**
     * Shared by setCurrentPublication, reloadCurrentPublication and getCurrentPublication; stays
     * null if no publication has been set.
     */
    private static Publication CurrentPublication = null;

    // PUBLIC METHODS

    /**
     * Do a first-time (for runtime) initialization of settings, if necessary
     * @param application - The application to be used for initialization
     */
    public static void restoreSettings(PatchApplication<DatabaseHelper> application) {
        PatchLogger.d(LOG_TAG, "restoreSettings in");

        // load constants set in resource files
        PatchAPIServer = application.getString(R.string.api_host);
        MediaURLBase = application.getString(R.string.media_base_url);
        MediaURLQABase = application.getString(R.string.media_base_url_qa);

        try {
            DisplayMetrics = application.getResources().getDisplayMetrics();

            Dao<Publication, Integer> publicationDao = application.getHelper(SettingsManager.class.getName()).getPublicationDao();

            // restore the current publication from preferences, if possible
            // else fall back to the publications in the database
            SharedPreferences settings = application.getSharedPreferences("PatchPreferences", 0);
            // Mode 0 keeps the preferences private to the app; when no ID was ever stored, ID 0 is
            // looked up.
            int currentPublicationId = settings.getInt("currentPublicationId", 0);
            Publication publication = publicationDao.queryForId(currentPublicationId);
            if (publication != null) {
                setCurrentPublication(application, publication);
            } else {
                // publication was not found!
                PatchLogger.e(LOG_TAG, String.format("Current publication with ID %d was not found in the database.", currentPublicationId));
                // Each row is made current in turn, storing its ID and broadcasting each time, so
                // the last row iterated ends up current; an empty table leaves the current
                // publication as it was.
                for (Publication pub : publicationDao) {
                    setCurrentPublication(application, pub);
                }
            }

            // grab the cookie if it's there, checking to see if it hasn't expired yet.
            // if it has, nuke it! Also nuke the user name
            String cookie = getUserCookie(application, "");
            if (!TextUtils.isEmpty(cookie)) {
                // Group 1 is greedy and takes everything after expires= to the end of the cookie
                // text, but SimpleDateFormat.parse reads from the start of that text, so
                // attributes after the date do not stop the parse.
                Pattern pattern = Pattern.compile("expires=(.*)($|;)");
                Matcher matcher = pattern.matcher(cookie);

                // A cookie without expires= stays stored, but no session is restored from it.
                if (matcher.find()) {
                    String expiration = matcher.group(1);
                    Date now = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.US);

                    // Credentials are cleared only when now is strictly after the expiry; an
                    // unparsable date throws, is caught below and logged, leaving the cookie
                    // stored and the session not restored.
                    if (now.compareTo(sdf.parse(expiration)) > 0) {
                        forgetUserCredentials(application);
                    } else {
                        // The session gets the cookie, the stored user name (empty if none was
                        // saved) and the logged-in flag.
                        SessionManager.setCookie(cookie);
                        String username = getUserName(application, "");
                        SessionManager.setUserName(username);
                        SessionManager.setLoggedIn(application, true);
                    }
                }
            }
        } catch (Exception x) {
            // Any failure in the try, whether from the database or a date parse, ends the restore
            // here without rethrowing, so the later steps are skipped.
            PatchLogger.e(LOG_TAG, "Exception " + x.getMessage());
        }
        // Runs whatever happened in the try, releasing the helper taken under the same key.
        application.releaseHelper(SettingsManager.class.getName());

        PatchLogger.d(LOG_TAG, "restoreSettings out");
    }

    public static String getMediaURLBase() {
        return MediaURLBase;
    }

    public static String getMediaURLQABase() {
        return MediaURLQABase;
    }

    public static void setCurrentPublication(Context context, Publication publication) {
        CurrentPublication = publication;

        // persist the current publication ID
        SharedPreferences settings = context.getSharedPreferences("PatchPreferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        // The external ID is the value that restoreSettings and reloadCurrentPublication later
        // pass to queryForId.
        editor.putInt("currentPublicationId", publication.getExternalId());
        // commit writes synchronously, so the ID is stored before the broadcast goes out.
        editor.commit();

        // broadcast that the publication has changed
        context.sendBroadcast(new Intent(SettingsManager.PUBLICATION_CHANGED));
    }

    /**
     * Repeats the publication part of restoreSettings without touching the cookie, and returns the
     * static field, which keeps its old value if the lookup fails.
     */
    public static Publication reloadCurrentPublication(PatchApplication<DatabaseHelper> application) {
        try {
            Dao<Publication, Integer> publicationDao = application.getHelper(SettingsManager.class.getName()).getPublicationDao();

            // restore the current publication from preferences, if possible
            // else fall back to the publications in the database
            SharedPreferences settings = application.getSharedPreferences("PatchPreferences", 0);
            int currentPublicationId = settings.getInt("currentPublicationId", 0);
            Publication publication = publicationDao.queryForId(currentPublicationId);
            if (publication != null) {
                setCurrentPublication(application, publication);
            } else {
                // publication was not found!
                PatchLogger.e(LOG_TAG, String.format("Current publication with ID %d was not found in the database.", currentPublicationId));
                for (Publication pub : publicationDao) {
                    setCurrentPublication(application, pub);
                }
            }
        } catch (SQLException e) {
            PatchLogger.e(LOG_TAG, "Database exception", e);
        } catch (Exception e) {
            PatchLogger.e(LOG_TAG, "Other exception", e);
        }
        application.releaseHelper(SettingsManager.class.getName());

        return CurrentPublication;
    }

    public static Publication getCurrentPublication() {
        return CurrentPublication;
    }

    public static boolean saveUserCredentials(Context ctx, String cookie, String username) {
        SharedPreferences settings = ctx.getSharedPreferences("PatchPreferences", 0);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        // The cookie and the name use two separate edits and commits; if the cookie commit fails,
        // && skips the second put entirely, so the name is not written and false is returned.
        boolean committed = editor.putString(USER_COOKIE, cookie).commit();
        editor = settings.edit();
        committed = committed && editor.putString(USER_NAME, username).commit();
        return committed;
    }

    public static String getUserCookie(Context ctx, String defaultCookie) {
        SharedPreferences settings = ctx.getSharedPreferences("PatchPreferences", 0);
        return settings.getString(USER_COOKIE, defaultCookie);
    }

    public static String getUserName(Context ctx, String defaultName) {
        SharedPreferences settings = ctx.getSharedPreferences("PatchPreferences", 0);
        return settings.getString(USER_NAME, defaultName);
    }

    public static void forgetUserCredentials(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences("PatchPreferences", 0);
        // Each key is removed in its own commit, and both commit results are ignored.
        settings.edit().remove(USER_COOKIE).commit();
        settings.edit().remove(USER_NAME).commit();
    }

    public static String getPatchAPIServer() {
        return PatchAPIServer;
    }

    public static int getLTEHttpBufferSize() {
        return LTE_HTTP_BUFFER_SIZE;
    }
}
