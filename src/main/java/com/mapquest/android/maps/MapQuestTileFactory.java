/*
 * Builds MapQuest tile URLs on top of OSMTileFactory and keeps a tile cache version string that a
 * background thread can refresh. getTileURL appends zoom, x and y to the base from getURL, which
 * joins the server root, the fixed version segment and the tile type value. The version is read
 * from a JSON file in the app cache directory, and the field tileCacheVersion holds it once known.
 * TileVersionUpdater posts to the version service, rewrites that file and rereads it; on a changed
 * version it empties the in-memory tiles and DB cache and sends an event.
 */
package com.mapquest.android.maps;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class MapQuestTileFactory extends OSMTileFactory {

    private static final String LOG_TAG = "mq.android.maps";

    private static final String URL = "http://vtiles01.mqcdn.com/tiles/1.0.0/";
    private static final String DEFAULT_TILE_CACHE_VERSION = "vx";

    private static final boolean USE_TILE_CACHE_SERVER = false;
    private static final String TILE_VERSION_SERVICE_URL = "http://tileversion.example:16001/mapconfig";
    /**
     * Shared by the reader and the updater, so both resolve the same file under the app cache
     * directory.
     */
    private static final String TILE_VERSION_FILENAME = "mqTileVersion.json";

    /**
     * Null means unknown and forces a disk read; the updater sets it after each refresh.
     */
    private String tileCacheVersion;

    public MapQuestTileFactory(MapView view) {
        super(view);
    }

    @Override
    protected String getTileURL(Tile tile) {
        // For zoom 3, x 4 and y 2 the result is the type's base URL followed by 3/4/2.jpg.
        return getURL(tile.getTileType()) + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + ".jpg";
    }

    @Override
    protected String getURL(TileType type) {
        StringBuilder url = new StringBuilder(URL);
        // The segment is always the fixed default, so a type value of v yields URL + "vx/" + v +
        // "/".
        url.append(DEFAULT_TILE_CACHE_VERSION).append("/").append(type.value()).append("/");
        return url.toString();
    }

    @Override
    protected String getProvider() {
        return "mq";
    }

    @Override
    public MapProvider getMapProvider() {
        return MapProvider.MAPQUEST;
    }

    @Override
    public boolean isSupportedTileType(final TileType type) {
        // Any type outside these four returns false.
        return (type == TileType.MAP || type == TileType.HYB || type == TileType.SAT || type == TileType.TRAFFIC);
    }

    // Returns the in-memory version if known, otherwise reads "mapconfig.cachev" from the cached version file.
    private String getTileCacheVersionFromDisk() {
        // The cached value short-circuits the file read, which is why the updater sets the field
        // to null before rereading.
        if (tileCacheVersion != null) {
            return tileCacheVersion;
        }

        InputStream is = null;
        File f = new File(mapView.getContext().getCacheDir() + File.separator + TILE_VERSION_FILENAME);
        // When the file is missing or cannot be opened, is stays null when handed to the
        // converter.
        if (f.exists()) {
            try {
                is = new FileInputStream(f);
            } catch (Exception ex) {
                Log.w(LOG_TAG, "unable to load tile verion from local cache:" + f.getAbsolutePath(), ex);
            }
        }

        String mapConfig = null;
        try {
            mapConfig = Util.convertStreamToString(is);
        } catch (Exception ex2) {
            Log.e(LOG_TAG, "unable to convert mapConfig to string");
            return null;
        }

        // Empty text returns null, and a JSON error is logged and also returns null; the result is
        // not stored in the field here.
        if (mapConfig != null && mapConfig.length() > 0) {
            try {
                JSONObject json = new JSONObject(mapConfig);
                json = json.getJSONObject("mapconfig");
                String cachev = json.getString("cachev");
                return cachev;
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Error executing tile version request: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs updateFile on its own thread; run catches and logs anything thrown, so the thread
     * simply ends.
     */
    private class TileVersionUpdater extends Thread {

        private static final String LOG_TAG = "mq.android.maps.tileversionupdater";

        public void run() {
            try {
                updateFile();
            } catch (Exception ex) {
                Log.w(LOG_TAG, "unable to update tile version info", ex);
            }
        }

        private void updateFile() {
            // Read before the file is opened for writing, because opening the output stream
            // truncates it.
            String oldTileCacheVer = getTileCacheVersionFromDisk();
            File f = new File(mapView.getContext().getCacheDir().getAbsoluteFile() + File.separator + TILE_VERSION_FILENAME);

            InputStream is = null;
            FileOutputStream fos = null;
            boolean newTileCacheVersionHasBeenDownloaded = false;
            try {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The Referer carries the app's package name.
                headers.put("Referer", "android://" + mapView.getContext().getPackageName());
                fos = new FileOutputStream(f);
                byte[] buf = new byte[1024];
                int bytesRead = -1;
                is = HttpUtil.executePostAsStream(TILE_VERSION_SERVICE_URL, headers);
                // Copies the response in 1024-byte chunks until read returns 0 or -1.
                while ((bytesRead = is.read(buf)) > 0) {
                    fos.write(buf, 0, bytesRead);
                }
                // Set only after the whole copy succeeds; any exception leaves it false.
                newTileCacheVersionHasBeenDownloaded = true;
            } catch (Exception ex) {
                Log.w(LOG_TAG, "unable to update tile version info", ex);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        // nothing we can do about this one.
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        // nothing we can do about this one.
                    }
                }
            }

            if (newTileCacheVersionHasBeenDownloaded) {
                // The version held in memory is dropped, so the new file is read.
                tileCacheVersion = null;
                String newTileCacheVer = getTileCacheVersionFromDisk();
                // A changed version drops tiles from memory and the DB cache, then posts event 23.
                if (!newTileCacheVer.equals(oldTileCacheVer)) {
                    Log.d(LOG_TAG, "new tile cache verison detected. switching tile cache version to \"" + newTileCacheVer + "\"");
                    mapView.clearTilesInMemory();
                    mapView.getTileCacher().getCache(TileCacher.CacheType.DB).clear();
                    EventDispatcher.sendEmptyMessage(23);
                }
                tileCacheVersion = newTileCacheVer;
            } else {
                // After a failed download the version read before the request is kept in memory.
                tileCacheVersion = oldTileCacheVer;
            }
        }
    }
}
