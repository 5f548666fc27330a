// Stand-in for Play Services' FusedLocationProviderClient (shrunk name b), over the platform LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.c.f;
import com.google.android.gms.common.api.internal.aa;

import java.util.Collections;
import java.util.HashMap;

public class b extends com.google.android.gms.common.api.d {
    private final Context context;
    private final LocationManager manager;
    private final HashMap<aa, Updates> registered = new HashMap<>();

    b(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests updates from the network provider, and with high accuracy and fine permission also GPS, on the holder's Looper. */
    public f<Void> a(u register, v unregister) {
        final LocationRequest request = register.request.request;
        final boolean gps = request.a == LocationRequest.PRIORITY_HIGH_ACCURACY && context.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final Updates updates = new Updates((d) register.holder.listener);
        for (final String provider : manager.getAllProviders()) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider) || gps && LocationManager.GPS_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.b, 0f, updates, register.holder.looper);
            }
        }
        registered.put(unregister.key, updates);
        return new f<>(true, null);
    }

    @Override
    public f<Boolean> a(aa key) {
        final Updates updates = registered.remove(key);
        if (updates != null) {
            updates.active = false;
            manager.removeUpdates(updates);
        }
        return new f<>(true, updates != null);
    }

    /** Reads the last known location. */
    public f<Location> a(t read) {
        try {
            return new f<>(true, read.a(manager));
        } catch (SecurityException ex) {
            return new f<>(false, null);
        }
    }

    // Hands each fix to the callback until unregistered (fixes already queued are dropped then).
    private static final class Updates implements LocationListener {
        private final d callback;
        boolean active = true;

        Updates(d callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active) {
                callback.a(new LocationResult(Collections.singletonList(location)));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
