/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): moves the map's
 * centre and zoom.
 */
package com.mapquest.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
    }

    public void setZoom(int zoomLevel) {
        mapView.zoomLevel = zoomLevel;
    }
}
