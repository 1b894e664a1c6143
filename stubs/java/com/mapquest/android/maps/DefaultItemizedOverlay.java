/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): an overlay
 * holding the markers added to it.
 */
package com.mapquest.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DefaultItemizedOverlay extends Overlay {

    private final Drawable marker;
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public DefaultItemizedOverlay(Drawable marker) {
        this.marker = marker;
    }

    public void addItem(OverlayItem item) {
        items.add(item);
    }

    public OverlayItem getItem(int position) {
        return items.get(position);
    }

    public int size() {
        return items.size();
    }
}
