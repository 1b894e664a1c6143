package com.alvolio.patchapp.location;

import android.location.Location;

/**
 * Listener for location. gets called back once with location, or error, or timeout.
 */
public interface SimpleLocationListener {
  
  /**
   * May arrive synchronously from findLocation when a fresh cached fix exists.
   */
  public void onLocation(Location location);
  public void onError();
  public void onTimeout();

}
