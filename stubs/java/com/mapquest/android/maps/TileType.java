/*
 * Stand-in for the MapQuest Android map SDK (a map renderer, not rebuilt here): the kinds of
 * map tiles, each with the path value that tile URLs use.
 */
package com.mapquest.android.maps;

public enum TileType {
    MAP("map"), HYB("hyb"), SAT("sat"), TRAFFIC("traffic");

    private final String value;

    TileType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
