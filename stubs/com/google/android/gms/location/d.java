// Stand-in for Play Services' LocationCallback (shrunk name d).
package com.google.android.gms.location;

public class d {
    /** Receives new fixes; subclasses override it. */
    public void a(LocationResult result) {
    }
}
