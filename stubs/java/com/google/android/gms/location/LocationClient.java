package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services' location client, which these machines lack: connect calls
 * back onConnected at once, and the last location is the newest fix that the device's
 * LocationManager knows, or null.
 */
public class LocationClient {

  private final Context mContext;

  private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;

  private boolean mConnected;

  public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
      GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
    mContext = context;
    mCallbacks = callbacks;
  }

  public void connect() {
    mConnected = true;
    // Called synchronously inside connect(), while the real client calls back later.
    mCallbacks.onConnected(null);
  }

  public void disconnect() {
    mConnected = false;
  }

  public boolean isConnected() {
    return mConnected;
  }

  public boolean isConnecting() {
    return false;
  }

  public Location getLastLocation() {
    LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    Location last = null;
    for (String provider : manager.getProviders(true)) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (last == null || location.getTime() > last.getTime())) {
        last = location;
      }
    }
    return last;
  }
}
