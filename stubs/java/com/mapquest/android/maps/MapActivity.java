/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): an Activity
 * whose subclasses say whether a route is shown.
 */
package com.mapquest.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    public abstract boolean isRouteDisplayed();
}
