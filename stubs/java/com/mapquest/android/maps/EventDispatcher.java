/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): the map's event
 * bus, which has no listeners here.
 */
package com.mapquest.android.maps;

class EventDispatcher {

    static void sendEmptyMessage(int what) {
    }
}
