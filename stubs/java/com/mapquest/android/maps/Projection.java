/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): the pixel
 * projection that a tile factory names.
 */
package com.mapquest.android.maps;

public interface Projection {
}
