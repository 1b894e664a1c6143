/*
 * Covers the rate, review and add-photo screen and the media list sync service it triggers. Tests
 * log in through SessionManager and open the screen with an intent whose "request" extra picks the
 * part shown. They then fill its widgets, press post, and either read the fake server back or wait
 * for the result toast. Photos go through a simulated content picker. Sync tests inspect the
 * PendingIntents scheduled with AlarmManager, or run the IntentService directly and check the
 * database, broadcasts and an open detail gallery.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RatingBar;

import com.alvolio.patchapp.activity.DirectoryViewActivity;
import com.alvolio.patchapp.activity.RateReviewAddPhotosActivity;
import com.alvolio.patchapp.services.MediaListSyncService;
import com.alvolio.patchapp.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class RateReviewAddPhotosTest extends AppFixture {

    /**
     * Logs in with a throwaway activity as context and waits until SessionManager reports a
     * session, since the login result arrives after the call returns.
     */
    private void logIn() throws Exception {
        SessionManager.login(Robolectric.buildActivity(Activity.class).setup().get(), "ann@example.com", "secret1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SessionManager.isLoggedIn();
            }
        });
    }

    /**
     * Builds the screen for listing 1 with its title, categories and address as extras; request
     * chooses rate, review or photos.
     */
    private ActivityController<RateReviewAddPhotosActivity> open(int request) {
        Intent intent = new Intent(app, RateReviewAddPhotosActivity.class).putExtra("request", request)
                .putExtra("external_id", 1).putExtra("title", "Alto Pizza").putExtra("categories", "PIZZA")
                .putExtra("address", "12 Main St");
        return Robolectric.buildActivity(RateReviewAddPhotosActivity.class, intent).setup();
    }

    private JSONObject alto() throws Exception {
        return server.listings.get(0);
    }

    /**
     * Writes a 40x30 PNG into the cache dir, presses upload and checks a GET_CONTENT picker was
     * requested. It then answers that request with RESULT_OK and the file's URI, as a gallery
     * picker would.
     */
    private void pickPhoto(RateReviewAddPhotosActivity activity) throws Exception {
        File photo = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        activity.findViewById(R.id.photo_upload).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void eachPartPostsToTheServer() throws Exception {
        logIn();
        RateReviewAddPhotosActivity rate = open(RateReviewAddPhotosActivity.REQUEST_RATE).get();
        ((RatingBar) rate.findViewById(R.id.rrp_rateit_ratingbar)).setRating(3);
        rate.findViewById(R.id.rrp_rateit_post).performClick();
        waitForToast(app.getString(R.string.upload_completed));
        // alto() reads the fake server's first listing, whose ratings array must now hold 4
        // entries after the post.
        assertEquals(4, alto().getJSONArray("ratings").length());
        // A successful post closes the screen.
        assertTrue(rate.isFinishing());

        final RateReviewAddPhotosActivity review = open(RateReviewAddPhotosActivity.REQUEST_REVIEW).get();
        ((EditText) review.findViewById(R.id.rrp_review_text)).setText("Great & cheap");
        ((RatingBar) review.findViewById(R.id.rrp_review_ratingbar)).setRating(5);
        review.findViewById(R.id.rrp_review_post).performClick();
        // The review step is awaited by the screen finishing, not by a toast.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return review.isFinishing();
            }
        });
        // The ampersand must arrive intact, so the text is checked as the server returns it.
        assertTrue(get("/listings/1/reviews").contains("Great & cheap"));

        // The rate step already raised the same upload-completed toast; clearing the recorded
        // toasts keeps the wait below from matching that old one.
        ShadowToast.reset();
        RateReviewAddPhotosActivity photos = open(RateReviewAddPhotosActivity.REQUEST_PHOTOS).get();
        pickPhoto(photos);
        ((EditText) photos.findViewById(R.id.rrp_addphotos_caption)).setText("Our table");
        photos.findViewById(R.id.rrp_addphotos_post).performClick();
        waitForToast(app.getString(R.string.upload_completed));
        assertTrue(get("/listings/1/all_assets").contains("\"caption\":\"Our table\""));
        // the upload schedules a media list sync of the listing
        boolean syncScheduled = false;
        // Scans every scheduled alarm; getIntExtra falls back to 0, so only an alarm carrying
        // listing id 1 sets the flag, and |= keeps it set once found.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            syncScheduled |= shadowOf(alarm.operation).getSavedIntent().getIntExtra(MediaListSyncService.EXTRA_SINGLELISTING_ID, 0) == 1;
        }
        assertTrue(syncScheduled);
    }

    @Test
    public void withoutASessionCookieNothingIsUploaded() throws Exception {
        // No logIn call here, so no session cookie exists for this upload.
        RateReviewAddPhotosActivity photos = open(RateReviewAddPhotosActivity.REQUEST_PHOTOS).get();
        pickPhoto(photos);
        photos.findViewById(R.id.rrp_addphotos_post).performClick();
        waitForToast(app.getString(R.string.user_not_logged));
        // The server's media list must still hold 6 items, so the refused post added nothing.
        assertEquals(6, server.media.size());
    }

    @Test
    public void aServerFailureSaysSo() throws Exception {
        logIn();
        // Logged in first, so the failure comes from the stopped server rather than from a missing
        // session.
        server.stop();
        RateReviewAddPhotosActivity rate = open(RateReviewAddPhotosActivity.REQUEST_RATE).get();
        rate.findViewById(R.id.rrp_rateit_post).performClick();
        waitForToast(app.getString(R.string.no_route_to_server));
    }

    @Test
    public void starsTextAndCaptionSurviveRecreation() throws Exception {
        ActivityController<RateReviewAddPhotosActivity> controller = open(RateReviewAddPhotosActivity.REQUEST_REVIEW);
        RateReviewAddPhotosActivity activity = controller.get();
        ((RatingBar) activity.findViewById(R.id.rrp_rateit_ratingbar)).setRating(2);
        ((RatingBar) activity.findViewById(R.id.rrp_review_ratingbar)).setRating(4);
        ((EditText) activity.findViewById(R.id.rrp_review_text)).setText("Nice");
        ((EditText) activity.findViewById(R.id.rrp_addphotos_caption)).setText("Front door");
        // recreate tears the activity down and builds a new one from saved instance state; the
        // fresh instance is what must show the values.
        activity = controller.recreate().get();
        assertEquals(2f, ((RatingBar) activity.findViewById(R.id.rrp_rateit_ratingbar)).getRating(), 0);
        assertEquals(4f, ((RatingBar) activity.findViewById(R.id.rrp_review_ratingbar)).getRating(), 0);
        assertEquals("Nice", ((EditText) activity.findViewById(R.id.rrp_review_text)).getText().toString());
        assertEquals("Front door", ((EditText) activity.findViewById(R.id.rrp_addphotos_caption)).getText().toString());
    }

    @Test
    public void syncsOfTwoListingsAreScheduledApartAndAFailedOneIsBroadcast() throws Exception {
        for (int id : new int[] { 1, 3 }) {
            Bundle params = new Bundle();
            params.putInt(MediaListSyncService.EXTRA_SINGLELISTING_ID, id);
            // Each call schedules a sync for one listing with the same action; if the two
            // PendingIntents matched, AlarmManager would keep only one, so both ids must be found
            // below.
            MediaListSyncService.scheduleMe(app, MediaListSyncService.ACTION_MEDIALIST_SYNC_SINGLELISTING, params, 60000);
        }
        List<Integer> scheduled = new ArrayList<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            scheduled.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra(MediaListSyncService.EXTRA_SINGLELISTING_ID, 0));
        }
        // The list of found ids is the failure message, showing which one went missing.
        assertTrue(scheduled.toString(), scheduled.contains(1) && scheduled.contains(3));

        server.stop();
        Intent sync = new Intent(app, MediaListSyncService.class).setAction(MediaListSyncService.ACTION_MEDIALIST_SYNC_SINGLELISTING)
                .putExtra(MediaListSyncService.EXTRA_SINGLELISTING_ID, 3);
        // Runs the service's handler synchronously for listing 3 while the server is down.
        Robolectric.buildIntentService(MediaListSyncService.class, sync).create().handleIntent().destroy();
        // The last broadcast sent through the app must be the failure notice naming listing 3.
        Intent failed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(MediaListSyncService.ACTION_MEDIALIST_SYNC_FAILED, failed.getAction());
        assertEquals(3, failed.getIntExtra(MediaListSyncService.EXTRA_SINGLELISTING_ID, 0));
    }

    @Test
    public void mediaListSyncStoresTheItemsAndAnOpenDetailReloadsItsGallery() throws Exception {
        chooseTown("maplefalls");
        final DirectoryViewActivity detail = Robolectric.buildActivity(DirectoryViewActivity.class,
                new Intent(app, DirectoryViewActivity.class).putExtra("id", 1)).setup().get();
        final Gallery gallery = (Gallery) detail.findViewById(R.id.directoryGallery);
        // The open detail screen first shows 4 media items for listing 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gallery.getAdapter().getCount() == 4;
            }
        });
        // One more media item for listing 1 appears on the server after the gallery has loaded.
        server.media.add(new JSONObject().put("external_id", 950).put("listing", 1).put("caption", "New").put("type", "Image").put("is_featured", false));

        Intent sync = new Intent(app, MediaListSyncService.class).setAction(MediaListSyncService.ACTION_MEDIALIST_SYNC_SINGLELISTING)
                .putExtra(MediaListSyncService.EXTRA_SINGLELISTING_ID, 1);
        Robolectric.buildIntentService(MediaListSyncService.class, sync).create().handleIntent().destroy();
        // The sync must store the new item in the local database under its id, 950.
        assertNotNull(helper().getMediaItemDao().queryForId(950));
        // The still-open gallery must grow to 5 without being restarted, so the detail screen
        // reacts to the finished sync.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gallery.getAdapter().getCount() == 5;
            }
        });
    }
}
