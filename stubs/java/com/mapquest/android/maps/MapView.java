/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): a view that keeps
 * its centre, zoom and overlays and draws no tiles.
 */
package com.mapquest.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    GeoPoint center;
    int zoomLevel = 1;
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final TileCacher tileCacher = new TileCacher();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** No tiles are kept in memory, so there is nothing to drop. */
    public void clearTilesInMemory() {
    }

    public TileCacher getTileCacher() {
        return tileCacher;
    }
}
