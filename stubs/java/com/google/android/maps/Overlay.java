/*
 * Stand-in for the Google Maps add-on library (a map renderer, not rebuilt here): something drawn
 * over the map.
 */
package com.google.android.maps;

public abstract class Overlay {
}
