package com.alvolio.patchapp.util;

import android.content.Context;

import com.alvolio.android.library.logging.PatchLogger;

import java.io.File;

/**
 * Helper for caching media files
 *
 */
public class MediaCacheManager {

    // CONSTANTS

    private static final String LOG_TAG = "MediaCacheManager";

    /** The context used to locate the cache directory */
    private Context ctx;

    // CONSTRUCTORS

    public MediaCacheManager(Context ctx) {
        this.ctx = ctx;
    }

    // PUBLIC METHODS

    /**
     * Get the specified media from the cache.
     *
     * Note that the returned file does not necessarily exist yet.
     *
     * @param mediaSrcId the name of the file within the media cache folder
     * @return a File object referring to the cached file; null if the cache folder could not be created
     */
    public File getMediaFromCache(String mediaSrcId) {
        File file = null;

        // ensure the cache location exists
        File fileDir = getMediaCacheFolder();
        // mkdir creates only the last level, "images"; getCacheDir() supplies the parent. When
        // both checks fail, callers get null.
        if (fileDir.exists() || fileDir.mkdir()) {
            // The folder is checked or created on every call, so the returned path sits in an
            // existing folder even when the file itself is absent.
            file = new File(fileDir, mediaSrcId);
        } else {
            PatchLogger.e(LOG_TAG, "could not create image cache directory");
        }

        return file;
    }

    /**
     * Clear the media cache
     *
     * @return the number of items found in the cache
     */
    public int clearMediaCache() {
        File mediaCacheFolder = getMediaCacheFolder();
        File[] files = mediaCacheFolder.listFiles();
        // The count includes entries that failed to delete; those failures are logged only at
        // debug level. A folder that was never made holds no items.
        int numFiles = files == null ? 0 : files.length;
        for (int i = 0; i <= numFiles - 1; i++) {
            if (!files[i].delete()) PatchLogger.d(LOG_TAG, "could not delete media file '" + files[i].getAbsolutePath() + "'");
        }
        return numFiles;
    }

    /** @return the file object for the media cache folder */
    private File getMediaCacheFolder() {
        return new File(ctx.getCacheDir(), "images");
    }

}
