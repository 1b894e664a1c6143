/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): the tile
 * providers.
 */
package com.solviren.android.maps;

public enum MapProvider {
    MAPQUEST
}
