/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): the base of
 * tile factories that build tile URLs for a map view.
 */
package com.mapquest.android.maps;

abstract class OSMTileFactory {

    protected final MapView mapView;

    OSMTileFactory(MapView mapView) {
        this.mapView = mapView;
    }

    protected abstract String getTileURL(Tile tile);

    protected abstract String getURL(TileType type);

    protected abstract String getProvider();

    public abstract MapProvider getMapProvider();

    public abstract boolean isSupportedTileType(TileType type);
}
