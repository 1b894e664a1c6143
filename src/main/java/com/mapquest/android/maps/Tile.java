/*
 * Represents one map tile, identified by provider, tile type, zoom level, column and row. Those
 * five values make up the cache key string, and equals and hashCode both work from it, so two
 * tiles with the same key are equal even if their pixel origin, id, url or payload differ.
 * compareTo orders by priority instead, so it can return 0 for tiles that are not equal. The
 * payload is held as raw bytes, a decoded bitmap, or both.
 */
package com.mapquest.android.maps;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Date;

/**
 * This class represents a map tile and is used to uniquely identify said tile
 *
 */
class Tile implements Comparable<Tile> {
    private long id;
    private Date createdOn;
    private String url;
    private final int x;
    private final int y;
    private final int pixelX;
    private final int pixelY;
    private final int zoomLevel;
    private final String provider;
    private TileType tileType;
    private int priority;
    private byte[] bytes;
    private Rect rect;
    private Bitmap bitmap;

    public Tile(int x, int y, int pixelX, int pixelY, int zoomLevel, String provider, TileType tileType) {
        this.x = x;
        this.y = y;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.zoomLevel = zoomLevel;
        this.provider = provider;
        this.tileType = tileType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPixelX() {
        return pixelX;
    }

    public int getPixelY() {
        return pixelY;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public TileType getTileType() {
        return tileType;
    }

    /**
     * The type is part of buildCacheKey and hashCode, so set it before the tile is used as a key
     * in a hashed collection.
     */
    public void setTileType(TileType type) {
        this.tileType = type;
    }

    public int compareTo(Tile another) {
        // A lower priority sorts first.
        return priority - another.priority;
    }

    public String getProvider() {
        return provider;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public String buildCacheKey() {
        // Fields are joined by underscores in a fixed order, so zoom 3, column 5, row 2 gives a
        // key ending in "_3_5_2".
        return String.format("%s_%s_%s_%s_%s", getProvider(), getTileType(), getZoomLevel(), getX(), getY());
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public boolean isValid() {
        // A bitmap that has been recycled does not count, so the check falls through to the bytes.
        if (getBitmap() != null && !getBitmap().isRecycled()) {
            return true;
        }
        // A zero-length array counts the same as null.
        if (getBytes() != null && getBytes().length > 0) {
            return true;
        }
        return false;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitMap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * does not copy bytes or bitmap data.
     *
     * @return a copy of the tile
     */
    public Tile copy() {
        // id, url, createdOn, rect and priority are also left at their defaults in the copy.
        return new Tile(x, y, pixelX, pixelY, zoomLevel, provider, tileType);
    }

    public int hashCode() {
        return buildCacheKey().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            Tile other = (Tile) obj;
            // A subclass instance is never equal to a Tile, because the getClass check above
            // rejects it before the keys are compared.
            return buildCacheKey().equals(other.buildCacheKey());
        }
    }

    @Override
    public String toString() {
        return "Tile [id=" + id + ", pixelX=" + pixelX + ", pixelY=" + pixelY + ", url=" + url + ", x=" + x + ", y="
                + y + ", zoomLevel=" + zoomLevel + "]";
    }

}
