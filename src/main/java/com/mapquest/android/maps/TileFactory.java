package com.mapquest.android.maps;

import android.graphics.Rect;

/**
 * Implementations turn tile coordinates or a GeoPoint at a zoom level into Tile objects, using the
 * projection and tile size they expose. The buildTile and type-setting methods take a TileType,
 * and isSupportedTileType reports which ones the factory supports. getTileScreenRegion maps a tile
 * to its screen rectangle. Zoom levels are meant to fall between getMinZoomLevel and
 * getMaxZoomLevel.
 */
interface TileFactory {

    /**
     * Creates Tile objects to be used by tile loader.
     *
     * @param tileX    tile column
     * @param tileY    tile row
     * @param zoom     map zoom level
     * @param tileType type of the tile
     * @return the built tile
     */
    Tile buildTile(int tileX, int tileY, int zoom, TileType tileType);

    /**
     * Builds tiles to request from the GeoPoint.
     *
     * @param geoPoint point covered by the tile
     * @param zoom     map zoom level
     * @param tileType type of the tile
     * @return the built tile
     */
    Tile buildTile(GeoPoint geoPoint, int zoom, TileType tileType);

    /**
     * Builds tile from existing tile.
     *
     * @param tile     to clone.
     * @param zoom     map zoom level
     * @param tileType type of the tile
     * @return the built tile
     */
    Tile buildTile(Tile tile, int zoom, TileType tileType);

    /**
     * gets a Rect representing the screen areas covered by a tile.
     *
     * @param tile the tile
     * @return the screen region of the tile
     */
    Rect getTileScreenRegion(final Tile tile);

    /**
     * Sets the tile type.
     *
     * @param mapType the tile type to use
     */
    void setType(final TileType mapType);

    /**
     * @return the currently selected TileType
     */
    TileType getTileType();

    /*
     * @return the projection to use for the pixel system.
     */
    Projection getProjection();

    /**
     * @return the pixel size of the tiles.
     */
    int getTileSize();

    /**
     * @param type to check if supported
     * @return true if type is supported by this TileFactory, false otherwise.
     */
    boolean isSupportedTileType(final TileType type);

    /**
     * @return the {@link MapProvider} used.
     */
    MapProvider getMapProvider();

    /**
     * @return lowest supported {@link MapView} zoom level
     */
    int getMinZoomLevel();

    /**
     * @return highest supported {@link MapView} zoom level
     */
    int getMaxZoomLevel();

}
