/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): the tile
 * providers.
 */
package com.mapquest.android.maps;

public enum MapProvider {
    MAPQUEST
}
