/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): a marker with a
 * title and a snippet.
 */
package com.mapquest.android.maps;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }
}
