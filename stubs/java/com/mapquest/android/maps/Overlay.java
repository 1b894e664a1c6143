/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): something drawn
 * over the map.
 */
package com.mapquest.android.maps;

public abstract class Overlay {
}
