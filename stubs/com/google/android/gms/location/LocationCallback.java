// Stand-in for Play Services' LocationCallback.
package com.google.android.gms.location;

public class LocationCallback {
    /** Receives new fixes; subclasses override it. */
    public void onLocationResult(LocationResult result) {
    }
}
