/*
 * Tests the media browser screens for listing 1, stored with a given number of media items.
 * MediaBrowserIndexActivity shows two galleries over the same items, a thumbnail strip and a large
 * view, together with previous and next buttons and a caption. Images missing from the cache are
 * requested through ListingMediaItemProvider, which starts MediaItemDownloadService, and the
 * service's completion and failure broadcasts update the views. runDownloads runs the queued
 * service intents in place and then idles the main looper so those broadcasts are handled. Other
 * tests cover playing a video, opening a PDF, the simpler MediaBrowserActivity, and
 * GetMediaItemsTask publishing stored items one at a time.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.alvolio.patchapp.activity.MediaBrowserActivity;
import com.alvolio.patchapp.activity.MediaBrowserIndexActivity;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.media.GetMediaItemsTask;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.providers.ListingMediaItemProvider;
import com.alvolio.patchapp.services.MediaItemDownloadService;
import com.alvolio.patchapp.view.LoadingImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class MediaBrowserTest extends AppFixture {

    /**
     * Selects the town, stores listing 1 with mediaCount items and opens the index at the given
     * start position.
     */
    private MediaBrowserIndexActivity open(int mediaCount, int position) throws Exception {
        chooseTown("maplefalls");
        storeListingWithMedia(1, mediaCount);
        Intent intent = new Intent(app, MediaBrowserIndexActivity.class).putExtra("id", 1).putExtra("position", position);
        return Robolectric.buildActivity(MediaBrowserIndexActivity.class, intent).setup().get();
    }

    /** Runs the downloads that the media provider asked for; each ends with its broadcast. */
    private int runDownloads() {
        int count = 0;
        // The loop runs at most twenty intents, so downloads that keep queuing further downloads
        // still end; the count of intents run is returned.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null && count < 20; intent = shadowOf(app).getNextStartedService()) {
            Robolectric.buildIntentService(MediaItemDownloadService.class, intent).create().handleIntent().destroy();
            count++;
        }
        ShadowLooper.idleMainLooper();
        return count;
    }

    private Adapter thumbnails(MediaBrowserIndexActivity activity) {
        return ((Gallery) activity.findViewById(R.id.mediaBrowserIndexGallery)).getAdapter();
    }

    private Drawable thumbnail(MediaBrowserIndexActivity activity, int position) {
        // Builds a fresh view with no parent and returns its drawable, which stays null until the
        // image has loaded.
        return ((LoadingImageView) thumbnails(activity).getView(position, null, null)).getDrawable();
    }

    private void broadcast(String action, String mediaSrcId, int mediaType) {
        // Sends a download broadcast with the file name and media type extras, then idles the
        // looper so receivers run before the caller checks the views.
        app.sendBroadcast(new Intent(action).putExtra("mediasrcid", mediaSrcId).putExtra("mediatype", mediaType));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void indexShowsTheMediaAndDownloadsWhatIsNotCached() throws Exception {
        // Opened at position 1 of 3, both buttons are visible and the caption starts invisible.
        // One showNext reaches the last item, which shows its caption and hides the next button.
        MediaBrowserIndexActivity activity = open(3, 1);
        assertEquals(3, thumbnails(activity).getCount());
        assertEquals(3, ((Gallery) activity.findViewById(R.id.mediaBrowserGallery)).getAdapter().getCount());
        TextView caption = (TextView) activity.findViewById(R.id.mediaBrowserCaption);
        assertEquals(View.INVISIBLE, caption.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaBrowserPrev).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaBrowserNext).getVisibility());

        activity.showNext(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Making dough", caption.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mediaBrowserNext).getVisibility());

        // The first thumbnail has no drawable until its download runs. Afterwards t901.png exists
        // in the cache's images directory and the thumbnail has a drawable.
        assertNull(thumbnail(activity, 0));
        assertTrue(runDownloads() > 0);
        assertTrue(new File(app.getCacheDir(), "images/t901.png").exists());
        assertNotNull(thumbnail(activity, 0));
    }

    @Test
    public void theProviderServesACachedFile() throws Exception {
        // A file already in the cache's images directory is served by the provider even though the
        // URI asks it to try a download. The first byte read is the 'c' that was written, and no
        // download service is started.
        File cached = new File(app.getCacheDir(), "images/t42.png");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        out.write("cached".getBytes());
        out.close();
        InputStream in = app.getContentResolver().openInputStream(
                Uri.parse(ListingMediaItemProvider.CONTENT_URI + "/http://127.0.0.1:1/media/t42.png?mediatype=thumb&trydownload=yes"));
        assertEquals('c', in.read());
        in.close();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadBroadcastsMarkFailuresAndIgnoreUnknownTypes() throws Exception {
        MediaBrowserIndexActivity activity = open(3, 0);
        // A completion broadcast with media type 7 leaves the thumbnail empty, so an unknown type
        // is ignored. A failure broadcast with type 1 sets broken_thumbnail on the first
        // thumbnail.
        broadcast(MediaItemDownloadService.ACTION_MEDIAITEM_DOWNLOAD_COMPLETE, "t901.png", 7);
        assertNull(thumbnail(activity, 0));
        broadcast(MediaItemDownloadService.ACTION_MEDIAITEM_DOWNLOAD_FAILED, "t901.png", 1);
        assertEquals(R.drawable.broken_thumbnail, shadowOf(thumbnail(activity, 0)).getCreatedFromResId());
    }

    @Test
    public void tappingAVideoPlaysTheServersUrl() throws Exception {
        final MediaBrowserIndexActivity activity = open(3, 2);
        Gallery gallery = (Gallery) activity.findViewById(R.id.mediaBrowserGallery);
        gallery.performItemClick(null, 2, 903);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(app.getString(R.string.api_host) + "/media/v903.mp4", play.getData().toString());
    }

    @Test
    public void tappingAPdfOpensTheDownloadedFile() throws Exception {
        MediaBrowserIndexActivity activity = open(4, 3);
        // The thumbnail downloads run first. Tapping the PDF at position 3 queues its own
        // download, and the viewer starts only after that download has run; the file it opens must
        // be non-empty.
        runDownloads();
        ((Gallery) activity.findViewById(R.id.mediaBrowserGallery)).performItemClick(null, 3, 904);
        runDownloads();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertTrue(pdf.length() > 0);
    }

    @Test
    public void simpleBrowserStartsAtTheFirstItem() throws Exception {
        chooseTown("maplefalls");
        storeListingWithMedia(1, 3);
        Intent intent = new Intent(app, MediaBrowserActivity.class).putExtra("id", 1).putExtra("position", 0);
        // MediaBrowserActivity opened at position 0 hides the previous button and shows the first
        // item's caption.
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mediaBrowserPrev).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaBrowserNext).getVisibility());
        assertEquals("The oven", ((TextView) activity.findViewById(R.id.mediaBrowserCaption)).getText().toString());
    }

    @Test
    public void storedMediaItemsOfAListingArePublished() throws Exception {
        final Listing listing = storeListingWithMedia(1, 3);
        final List<Integer> published = new ArrayList<Integer>();
        // The anonymous subclass records the external id of each item published. Three stored
        // items should give three onProgressUpdate calls, each carrying its item in the first
        // slot.
        new GetMediaItemsTask(app, app, listing) {
            @Override
            protected void onProgressUpdate(MediaItem... items) {
                published.add(items[0].getExternalId());
            }
        }.execute();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return published.size() == 3;
            }
        });
    }
}
