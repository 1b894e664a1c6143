package com.alvolio.patchapp.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.TextUtils;

import com.alvolio.android.library.logging.PatchLogger;

/**
 * Wraps LocationManager. Cached readings at most one hour old are accepted, and live requests
 * prefer the coarse provider over the fine one.
 */
public class Geolocation {

  public static final String ACTION_SEARCH_BY_COORDINATES = "ACTION_SEARCH_BY_COORDINATES";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String LOG_TAG = "-Location";

  // how old can location be before we need to supply a new one
  public static final int STALE_LOCATION_THRESHHOLD = 60 * 60 * 1000; // one hour

  private LocationManager locationManager;
  private String coarseProvider;
  private String fineProvider;

  private LocationListener internalLocationListener;
  private LocationListener externalListener;

  /**
   * Written by startGeolocation and the internal listener. findLocation and getCurrentLocation use
   * a local of the same name and leave this field untouched.
   */
  private Location foundLocation;

  private AcquireLocationCountdownTimer acquireLocationCountdownTimer;

  /**
   * Constructor. just gets the location manager service and providers, if available.
   */
  public Geolocation(Context context) {
    // Providers are chosen once, here. A provider enabled later is not seen by this instance.
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // With enabledOnly set to true, getBestProvider returns null when no enabled provider matches.
    // The TextUtils.isEmpty checks below cover that null.
    coarseProvider = locationManager.getBestProvider( createCoarseLocationCriteria(), true);
    fineProvider = locationManager.getBestProvider( createFineLocationCriteria(), true);
  }

  /**
   * Finds the current location, either a cached location (not older than STALE_LOCATION_THRESHHOLD) or by reaching
   * out to the platform for a new location.
   * 
   * @param forceLookup
   *          if true, force a new location reading using the current location providers.
   * @param listener
   *          receives the location, an error or a timeout
   */
  public void findLocation(boolean forceLookup, SimpleLocationListener listener) {

    long time = System.currentTimeMillis();
    Location foundLocation = null;

    if (!forceLookup) {
      // try grabbing a cached value first
      if (!TextUtils.isEmpty(coarseProvider)) {
        foundLocation = locationManager.getLastKnownLocation(coarseProvider);
      }

      // The fine provider is asked only when the coarse reading is missing or older than an hour.
      // Its result replaces the coarse one even if it is null.
      if ((foundLocation == null || (time - foundLocation.getTime()) > STALE_LOCATION_THRESHHOLD)
          && !TextUtils.isEmpty(fineProvider)) {
        foundLocation = locationManager.getLastKnownLocation(fineProvider);
      }

      // cached location is fresh enough; use it
      if (foundLocation != null && (time - foundLocation.getTime()) <= STALE_LOCATION_THRESHHOLD) {
        PatchLogger.d(LOG_TAG, "using cached location from provider " + foundLocation.getProvider());
        // A fresh cached hit is delivered synchronously, before the null check below, so this path
        // needs a non-null listener.
        listener.onLocation(foundLocation);
        return;
      }
    }

    if (listener != null) {
      PatchLogger.d(LOG_TAG, "location is stale; asking platform for new location");

      new SimplifyLocationListener(listener);

      // CountDownTimer and requestLocationUpdates without an explicit Looper both need one on the
      // calling thread. This lets findLocation run on a background thread.
      if (Looper.myLooper() == null) {
        Looper.prepare();
      }

      if (!TextUtils.isEmpty(coarseProvider)) {
        PatchLogger.d(LOG_TAG, "using coarseProvider:" + coarseProvider);
        // 60 s total with a tick every 5 s, so about 12 "acquiring" log lines before a timeout.
        acquireLocationCountdownTimer = new AcquireLocationCountdownTimer(60 * 1000, 5 * 1000,
            locationManager.getProvider(coarseProvider), listener);
        // acquire() enters Looper.loop(), so this call blocks the thread while the loop runs.
        acquireLocationCountdownTimer.acquire();
      } else {
        if (!TextUtils.isEmpty(fineProvider)) {
          PatchLogger.d(LOG_TAG, "using fineProvider:" + fineProvider);
          acquireLocationCountdownTimer = new AcquireLocationCountdownTimer(60 * 1000, 5 * 1000,
              locationManager.getProvider(fineProvider), listener);
          acquireLocationCountdownTimer.acquire();
        } else {
          PatchLogger.d(LOG_TAG, "ruh roh! no providers found!");
          // With no provider at all, the error is reported at once and no timer is started.
          listener.onError();
        }
      }
    }
  }

  /**
   * Detect a current location without noisy feedback to the user. Uses cached location that is not older than
   * STALE_LOCATION_THRESHHOLD.
   * 
   * @return the current location, null if not found.
   */
  public Location getCurrentLocation() {

    // Never requests updates; it only reads the providers' cached readings.
    long time = System.currentTimeMillis();
    Location foundLocation = null;

    if (!TextUtils.isEmpty(coarseProvider)) {
      foundLocation = locationManager.getLastKnownLocation(coarseProvider);
    }

    if ((foundLocation == null || (time - foundLocation.getTime()) > STALE_LOCATION_THRESHHOLD)
        && !TextUtils.isEmpty(fineProvider)) {
      foundLocation = locationManager.getLastKnownLocation(fineProvider);
    }

    // Rejects the result when even the fine reading is missing or older than an hour.
    if (foundLocation == null || (time - foundLocation.getTime()) > STALE_LOCATION_THRESHHOLD) {
      foundLocation = null;
    }

    return foundLocation;
  }

  /**
   * Start listening for a new location.
   * 
   * NOTE: Remember to {@link Geolocation#endGeolocation()} when you don't care about location any more, else you burn
   * the user's battery by constantly listening for new locations.
   * 
   * @param locationListener
   *          receive callbacks for a location
   * @return found location if there is one within the cached staleness
   */
  public Location startGeolocation(boolean forceLookup, LocationListener locationListener) {
    // Kept for createLocationTimer, whose onFinish reports to this listener.
    this.externalListener = locationListener;

    long time = System.currentTimeMillis();

    // The cached lookup writes the field foundLocation, so a stale reading can stay there after
    // this returns null.
    if (!forceLookup) {
      // try grabbing a cached value first
      if (!TextUtils.isEmpty(coarseProvider)) {
        foundLocation = locationManager.getLastKnownLocation(coarseProvider);
      }

      if ((foundLocation == null || (time - foundLocation.getTime()) > STALE_LOCATION_THRESHHOLD)
          && !TextUtils.isEmpty(fineProvider)) {
        foundLocation = locationManager.getLastKnownLocation(fineProvider);
      }
      // use the cached location if it is fresh enough
      if (foundLocation != null && (time - foundLocation.getTime()) <= STALE_LOCATION_THRESHHOLD) {
        // A fresh cached reading returns without registering any listener.
        return foundLocation;
      }
    }

    if (locationListener != null) {
      // A listener left from an earlier call is removed first, so endGeolocation can stop this one.
      tearDownLocation();
      internalLocationListener = createInternalLocationListener(locationListener);

      if (!TextUtils.isEmpty(coarseProvider)) {
        LocationProvider lowProvider = locationManager.getProvider(coarseProvider);
        // minTime 0 and minDistance 0 ask for every update. The internal listener removes itself
        // on the first fix.
        locationManager.requestLocationUpdates(lowProvider.getName(), 0, 0, internalLocationListener);
      } else {
        if (!TextUtils.isEmpty(fineProvider)) {
          LocationProvider highProvider = locationManager.getProvider(fineProvider);
          locationManager.requestLocationUpdates(highProvider.getName(), 0, 0, internalLocationListener);
        }
      }
    }

    // Null means either updates were requested, or there was no listener or no provider and
    // nothing was started.
    return null;
  }

  private CountDownTimer createLocationTimer(long duration, long delay) {
    return new CountDownTimer(duration, delay) {

      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        // teardown location updates and dispatch what we have!
        tearDownLocation();
        externalListener.onLocationChanged(foundLocation);
      }
    };
  }

  /**
   * @return true if either coarse or fine providers are available.
   */
  public boolean areGeoServicesAvailable() {
    return (!TextUtils.isEmpty(coarseProvider) || !TextUtils.isEmpty(fineProvider));
  }

  /**
   * Teardown any registered internal location listener.
   */
  private void tearDownLocation() {
    // Null until startGeolocation registers a listener, so endGeolocation may be called before any
    // request.
    if (internalLocationListener != null) {
      locationManager.removeUpdates(internalLocationListener);
    }
  }

  /**
   * Create an internal listener that will forward the return of a non-null location back to the external listener.
   */
  private LocationListener createInternalLocationListener(final LocationListener externalListener) {

    return new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // Unregistering before forwarding means the external listener sees only the first fix.
        tearDownLocation();
        foundLocation = location;
        externalListener.onLocationChanged(location);
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
        externalListener.onStatusChanged(provider, status, extras);
      }

      @Override
      public void onProviderEnabled(String provider) {
        externalListener.onProviderEnabled(provider);
      }

      @Override
      public void onProviderDisabled(String provider) {
        externalListener.onProviderDisabled(provider);
      }
    };
  }

  private Criteria createCoarseLocationCriteria() {
    Criteria crit = new Criteria();
    crit.setAccuracy(Criteria.ACCURACY_COARSE);
    crit.setAltitudeRequired(false);
    crit.setBearingRequired(false);
    crit.setSpeedRequired(false);
    // Cost is allowed so that providers which may incur charges can still be chosen.
    crit.setCostAllowed(true);
    // The coarse criteria ask for low power and the fine criteria for high power, so the two
    // usually select different providers.
    crit.setPowerRequirement(Criteria.POWER_LOW);
    return crit;
  }

  private Criteria createFineLocationCriteria() {
    Criteria crit = new Criteria();
    crit.setAccuracy(Criteria.ACCURACY_FINE);
    crit.setAltitudeRequired(false);
    crit.setBearingRequired(false);
    crit.setSpeedRequired(false);
    crit.setCostAllowed(true);
    crit.setPowerRequirement(Criteria.POWER_HIGH);
    return crit;
  }

  /**
   * end all location updates in process
   */
  public void endGeolocation() {
    tearDownLocation();
  }

  /**
   * Convenience timer that times out after a period of time to find a location. On timeout it reports the provider's
   * last known location, or a timeout if there is none.
   */
  private class AcquireLocationCountdownTimer extends CountDownTimer {
    private LocationProvider provider;
    private SimpleLocationListener listener;
    private SimplifyLocationListener localListener;
    private Looper looper;

    /**
     * m is the total timeout and delay the tick interval, both in milliseconds.
     */
    public AcquireLocationCountdownTimer(long m, long delay, LocationProvider provider, SimpleLocationListener listener) {
      super(m, delay);
      this.provider = provider;
      this.listener = listener;
    }

    public void acquire() {
      localListener = new SimplifyLocationListener(listener);

      locationManager.requestLocationUpdates(provider.getName(), 0, 0, localListener);
      PatchLogger.d(LOG_TAG, "starting timed location acquire");

      start();
      // Blocks the calling thread to dispatch the location callbacks and timer ticks that both
      // post to this Looper, until quit ends the loop.
      looper = Looper.myLooper();
      Looper.loop();
    }

    /**
     * Ends the loop of acquire once the caller has its answer. The main thread's Looper can't be
     * quit, so a lookup started there keeps it running.
     */
    public void quit() {
      if (looper != Looper.getMainLooper()) {
        looper.quit();
      }
    }

    @Override
    public void onTick(long millisUntilFinished) {
      PatchLogger.d(LOG_TAG, "acquiring...");
    }

    @Override
    public void onFinish() {
      PatchLogger.d(LOG_TAG, "AcquireLocationCountdownTimer finished");
      // kill the requestLocationUpdates
      locationManager.removeUpdates(localListener);

      /*
       * Notify a timeout only if no location is known at all; otherwise report the last known location.
       */
      Location lastKnown = locationManager.getLastKnownLocation(provider.getName());
      // No staleness check here, so a last known reading of any age is reported as a location.
      if (lastKnown == null) {
        listener.onTimeout();
      } else {
        listener.onLocation(lastKnown);
      }
      quit();
    }
  }

  private class SimplifyLocationListener implements LocationListener {
    private SimpleLocationListener mListener;

    public SimplifyLocationListener(SimpleLocationListener listener) {
      this.mListener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
      PatchLogger.d(LOG_TAG, "SimplifyLocationListener.onLocationChanged");
      // Unregistering and cancelling the timer means the caller gets exactly one of location,
      // error or timeout.
      locationManager.removeUpdates(this);
      // This uses the outer field, so it cancels whichever timer was created last.
      acquireLocationCountdownTimer.cancel();
      mListener.onLocation(location);
      acquireLocationCountdownTimer.quit();
    }

    @Override
    public void onProviderDisabled(String provider) {
      PatchLogger.d(LOG_TAG, "SimplifyLocationListener.onProviderDisabled");
      locationManager.removeUpdates(this);
      acquireLocationCountdownTimer.cancel();
      mListener.onError();
      acquireLocationCountdownTimer.quit();
    }

    @Override
    public void onProviderEnabled(String provider) {
      // Enabling a provider only logs; acquisition continues with the provider chosen at start.
      PatchLogger.d(LOG_TAG, "SimplifyLocationListener.onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      PatchLogger.d(LOG_TAG, "SimplifyLocationListener.onStatusChanged");
    }
  }

}
