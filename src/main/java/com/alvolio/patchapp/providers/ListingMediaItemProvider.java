/*
 * Serves cached listing media files as read-only file descriptors through a content URI and
 * rejects every row operation. openFile takes the URI's last path segment as the cache file name
 * and its encoded path as the asset path, then asks MediaCacheManager for the matching cache file.
 * An existing file is opened directly. A missing one starts MediaItemDownloadService only when the
 * trydownload query value is "yes", and the call fails either way. onLowMemory clears the same
 * cache.
 */
package com.alvolio.patchapp.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.services.MediaItemDownloadService;
import com.alvolio.patchapp.util.MediaCacheManager;

import java.io.File;
import java.io.FileNotFoundException;

public class ListingMediaItemProvider extends ContentProvider {
    private static final String LOG_TAG = "PatchMediaItemProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://com.alvolio.listing.mediaitemprovider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only file access is offered; query, insert, delete and update all fail with an unchecked
        // exception instead of returning null or zero.
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public String getType(Uri uri) {
        PatchLogger.d(LOG_TAG, "getType:" + uri.toString());
        return "vnd.patch.cursor.item/listings.mediaitem";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        PatchLogger.d(LOG_TAG, "openFile:" + uri.toString() + " cacheDir:" + getContext().getCacheDir().getAbsolutePath());

        MediaCacheManager mcm = new MediaCacheManager(getContext());
        String baseFileName = getBaseFileNameFromUri(uri);
        String assetPath = getPatchAssetPathFromUri(uri);
        // A missing mediatype or trydownload parameter becomes an empty string, so the
        // equalsIgnoreCase calls never see null; an absent trydownload counts as "no".
        String mediaType = emptyStringIfNull(uri.getQueryParameter("mediatype"));
        boolean tryDownload = emptyStringIfNull(uri.getQueryParameter("trydownload")).equalsIgnoreCase("yes");

        File f = mcm.getMediaFromCache(baseFileName);

        // A null here means the cache manager could not provide a cache location at all, which is
        // a different case from a file that simply is not there yet.
        if (f == null) {
            throw new FileNotFoundException("ERROR: unable to access cache");
        } else if (f.exists()) {
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            if (tryDownload) {
                // The download runs separately and this call still throws, so the first request
                // for a missing item fails; the caller must ask again once the service has written
                // the file at f's path.
                MediaItemDownloadService.startMe(getContext(), assetPath, f.getAbsolutePath(), baseFileName, typeCodeFromTypeString(mediaType));
                throw new FileNotFoundException("Image not found; initiating download");
            } else {
                throw new FileNotFoundException("ERROR: unable to download");
            }
        }
    }

    @Override
    public void onLowMemory() {
        PatchLogger.d(LOG_TAG, "asking the media cache manager to clear the cache because of an os request to free up internal memory");
        MediaCacheManager mcm = new MediaCacheManager(getContext());
        mcm.clearMediaCache();
    }

    private String emptyStringIfNull(String stringToCheck) {
        return stringToCheck == null ? "" : stringToCheck;
    }

    // Maps the "mediatype" query value to the download service's media type code
    private int typeCodeFromTypeString(String typeString) {
        // Matching ignores case, so "Thumb" gives 1; any other value, including the empty string
        // from a missing parameter, gives -1.
        return typeString.equalsIgnoreCase("large") ? 0 :
                typeString.equalsIgnoreCase("thumb") ? 1 :
                        typeString.equalsIgnoreCase("pdf") ? 2 :
                                -1;
    }

    private String getBaseFileNameFromUri(Uri uri) {
        String uriPath = uri.getPath();
        // lastIndexOf returns -1 when there is no slash, so the +1 starts the substring at 0 and
        // the whole path is kept; "/a/b/c.jpg" gives "c.jpg".
        return uriPath.substring(uriPath.lastIndexOf("/") + 1);
    }

    private String getPatchAssetPathFromUri(Uri uri) {
        String assetPath = uri.getEncodedPath();
        // The encoded path keeps percent escapes, unlike the decoded file name; "/a/b/c.jpg"
        // becomes "a/b/c.jpg".
        return assetPath.substring(0, 1).equals("/") ?
                assetPath.substring(1) : assetPath;   // remove leading "/" if it exists
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }
}
