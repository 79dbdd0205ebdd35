package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-location's FusedLocationProviderClient: Google Play services is not
 * on this device, so the last location is Android's own LocationManager's last known one, from
 * GPS, then network, then the passive provider.
 */
public class FusedLocationProviderClient {

  private static final String[] PROVIDERS = {
      LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context;
  }

  /** A finished task: the first known location, null when there is none, or the failure. */
  public Task<Location> getLastLocation() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    try {
      for (String provider : PROVIDERS) {
        Location location = manager.getLastKnownLocation(provider);
        if (location != null) {
          return Tasks.forResult(location);
        }
      }
      return Tasks.forResult(null);
    } catch (SecurityException e) {
      return Tasks.forException(e);
    }
  }
}
