/*
 * Serves cached listing thumbnails as read-only file descriptors through a content URI and rejects
 * every row operation. openFile takes the URI's last path segment as a cache file name and its
 * encoded path as an asset path, then looks the name up through MediaCacheManager. Unlike the
 * media item provider, a missing file always starts ListingThumbnailDownloadService without
 * needing a query flag. The open still fails until a later request finds the downloaded file.
 */
package com.alvolio.patchapp.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.alvolio.patchapp.services.ListingThumbnailDownloadService;
import com.alvolio.patchapp.util.MediaCacheManager;

import java.io.File;
import java.io.FileNotFoundException;

public class ListingThumbnailProvider extends ContentProvider {
    private static final String LOG_TAG = "PatchListingThumbProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://com.alvolio.listing.thumbnailprovider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.patch.cursor.item/listings.thunbnail";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * Clears the shared media cache when the system reports low memory; later openFile calls then
     * find no files and start downloads again.
     */
    @Override
    public void onLowMemory() {
        MediaCacheManager mcm = new MediaCacheManager(getContext());
        mcm.clearMediaCache();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        MediaCacheManager mcm = new MediaCacheManager(getContext());
        String baseFileName = getBaseFileNameFromUri(uri);
        String assetPath = getPatchAssetPathFromUri(uri);

        File f = mcm.getMediaFromCache(baseFileName);

        // A null file means the cache manager could not provide a cache location, so no download
        // is attempted.
        if (f == null) {
            throw new FileNotFoundException("ERROR: unable to access cache");
        } else if (!f.exists()) {
            // The download is started and the open still fails, so callers must retry; each
            // repeated request for a still-missing name starts the service again.
            ListingThumbnailDownloadService.startMe(getContext(), assetPath, f.getAbsolutePath(), baseFileName);
            throw new FileNotFoundException("Image not found; initiating download");
        } else {
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private String getBaseFileNameFromUri(Uri uri) {
        String uriPath = uri.getPath();
        // Keeps only the text after the final slash; with no slash, lastIndexOf gives -1 and the
        // whole path is used.
        return uriPath.substring(uriPath.lastIndexOf("/") + 1);
    }

    private String getPatchAssetPathFromUri(Uri uri) {
        String assetPath = uri.getEncodedPath();
        return assetPath.substring(0, 1).equals("/") ?
                assetPath.substring(1) : assetPath;   // remove leading "/" if it exists
    }
}
