// Stand-in for Play Services' FusedLocationProviderClient, over the platform LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;

public class FusedLocationProviderClient extends GoogleApi {
    private final Context context;
    private final LocationManager manager;
    private final HashMap<ListenerKey, Updates> registered = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests updates from the network provider, and with high accuracy and fine permission also GPS, on the holder's Looper. */
    public Task<Void> doRegisterEventListener(RegisterLocationUpdatesMethod register, UnregisterLocationUpdatesMethod unregister) {
        final LocationRequest request = register.request.request;
        // Only the network provider and, for high accuracy with fine permission, GPS are used,
        // unlike the fused provider, which picks and merges its sources itself.
        final boolean gps = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && context.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final Updates updates = new Updates((LocationCallback) register.holder.listener);
        for (final String provider : manager.getAllProviders()) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider) || gps && LocationManager.GPS_PROVIDER.equals(provider)) {
                // The request's fastest interval is ignored here, while the fused provider caps
                // delivery at it; a minimum distance of zero leaves the interval as the only
                // limit.
                manager.requestLocationUpdates(provider, request.interval, 0f, updates, register.holder.looper);
            }
        }
        registered.put(unregister.key, updates);
        return new Task<>(true, null);
    }

    @Override
    public Task<Boolean> doUnregisterEventListener(ListenerKey key) {
        final Updates updates = registered.remove(key);
        if (updates != null) {
            updates.active = false;
            manager.removeUpdates(updates);
        }
        return new Task<>(true, updates != null);
    }

    /** Reads the last known location. */
    public Task<Location> doRead(GetLastLocationCall read) {
        try {
            return new Task<>(true, read.newestLastKnownLocation(manager));
        } catch (SecurityException ex) {
            return new Task<>(false, null);
        }
    }

    // Hands each fix to the callback until unregistered (fixes already queued are dropped then).
    private static final class Updates implements LocationListener {
        private final LocationCallback callback;
        boolean active = true;

        Updates(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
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
