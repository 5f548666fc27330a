/*
 * Gets a single high-accuracy location fix from the fused location provider and hands it to the
 * waiting listeners. startLocationUpdates registers locationCallback. The first result unregisters
 * it, stores the newest location in the static lastLocation and notifies listeners. An empty
 * result or a 10-second timeout falls back to reading the last known location through
 * LastLocationListener. notifyListeners gives lastLocation to each listener once and then empties
 * the list, so a listener must be added again for each new fix.
 */
package pl.renrarex.procesy5;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey;
import com.google.android.gms.common.api.internal.ToVoidContinuation;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GetLastLocationCall;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.RegisterLocationUpdatesMethod;
import com.google.android.gms.location.UnregisterLocationUpdatesMethod;
import com.google.android.gms.location.internal.LocationRequestInternal;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;

import pl.renrarex.procesy5.view.Dialogs;

public final class LocationTracker {

    /**
     * Shared by all instances and written by both the callback and LastLocationListener. It keeps
     * its previous value when a last-location read fails or returns null.
     */
    public static Location lastLocation;

    private final Context context;
    /**
     * Listeners waiting for the next fix. Code outside this class adds them, and the list is
     * cleared after each notification.
     */
    ArrayList<LocationListener> listeners;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Built once in the constructor with zero intervals and high-accuracy priority, then wrapped
     * again for each registration in startLocationUpdates.
     */
    LocationRequest locationRequest;

    /**
     * Fix time in milliseconds, as returned by Location.getTime. It is set only when the callback
     * receives a location.
     */
    long lastLocationTime;
    /**
     * True from a successful registration until the first result or the timeout. The delayed
     * runnable reads it to decide whether to unregister.
     */
    boolean locationUpdatesActive = false;

    LocationTracker(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>(4);

        this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);

        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Cleared first so the pending 10-second runnable sees updates as stopped and does
                // not unregister or read a second time.
                LocationTracker.this.locationUpdatesActive = false;

                // stop location updates
                final GoogleApi client = LocationTracker.this.locationClient;
                final LocationCallback callback = LocationTracker.this.locationCallback;
                final String simpleName = LocationCallback.class.getSimpleName();

                Preconditions.checkNotNull(callback, "Listener must not be null");
                Preconditions.checkNotNull(simpleName, "Listener type must not be null");
                Preconditions.checkNotEmpty(simpleName, "Listener type must not be empty");
                // Unregisters with the same callback and listener type name used at registration,
                // so each startLocationUpdates call takes only one result.
                client.doUnregisterEventListener(new ListenerKey(callback, simpleName)).continueWith(new ToVoidContinuation());

                // The newest fix is the last element. For example, with 3 locations, index 2 is
                // taken. An empty list gives null.
                final int size = locationResult.locations.size();
                LocationTracker.lastLocation = size == 0 ? null : locationResult.locations.get(size - 1);
                if (LocationTracker.lastLocation != null) {
                    LocationTracker.this.lastLocationTime = LocationTracker.lastLocation.getTime();
                    LocationTracker.this.notifyListeners();

                } else {
                    // The result held no fix, so the provider's cached location is read instead.
                    // LastLocationListener notifies listeners when that read finishes.
                    LocationTracker.this.locationClient.doRead(new GetLastLocationCall())
                            .addOnCompleteListener(new LastLocationListener(LocationTracker.this));
                }
            }
        };

        this.locationRequest = new LocationRequest();

        // update interval
        LocationRequest.checkInterval();
        // A zero interval asks for updates as fast as they arrive. explicitFastestInterval is
        // still false at this point, so fastestInterval is derived as 0 / 6.0 = 0.
        locationRequest.interval = 0L;
        if (!locationRequest.explicitFastestInterval) {
            locationRequest.fastestInterval = (long) (locationRequest.interval / 6.0);
        }

        // fastest update interval
        LocationRequest.checkInterval();
        // Marking the fastest interval as explicit stops it from being derived again from interval
        // / 6.
        locationRequest.explicitFastestInterval = true;
        locationRequest.fastestInterval = 0L;

        // high accuracy priority
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
    }

    /**
     * Each listener gets the same shared lastLocation, which is null if no fix was ever obtained.
     * Clearing the list afterwards makes every registration one-shot.
     */
    final void notifyListeners() {
        if (listeners.size() > 0) {
            for (final LocationListener listener : listeners) {
                listener.onLocationFound(LocationTracker.lastLocation);
            }
            listeners.clear();
        }
    }

    /**
     * Starts one round of updates when fine or coarse location permission is granted. When neither
     * is granted, it only shows a toast and no listener is notified. When updates are already
     * active, the call does nothing.
     */
    final void startLocationUpdates() {
        // check permissions
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Dialogs.showToast(App.instance, "GPSRequest  startLocationUpdates NO PERM");

        } else {
            if (!locationUpdatesActive) {
                // The request is wrapped anew on each call. The callback and its type name stay
                // the same, which is what lets later unregistering match it.
                final LocationRequestInternal factory = LocationRequestInternal.create(locationRequest);
                final FusedLocationProviderClient client = locationClient;
                final LocationCallback callback = locationCallback;
                final String simpleName = LocationCallback.class.getSimpleName();

                Looper myLooper;
                // Callbacks are delivered on the calling thread's looper. On a thread without one,
                // checkState throws instead of continuing.
                if ((myLooper = Looper.myLooper()) == null) {
                    Preconditions.checkState(Looper.myLooper() != null, "Can't create handler inside thread that has not called Looper.prepare()");
                    myLooper = Looper.myLooper();
                }

                Preconditions.checkNotNull(callback, "Listener must not be null");
                Preconditions.checkNotNull(myLooper, "Looper must not be null");
                Preconditions.checkNotNull(simpleName, "Listener type must not be null");
                final ListenerHolder holder = new ListenerHolder(myLooper, callback, simpleName);
                client.doRegisterEventListener(
                        new RegisterLocationUpdatesMethod(holder, factory, holder),
                        new UnregisterLocationUpdatesMethod(client, holder.listenerKey))

                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess() {
                                // Set only after registration succeeds. A failed registration
                                // leaves the flag false, so the timeout does nothing.
                                LocationTracker.this.locationUpdatesActive = true;
                            }
                        });

                // give up waiting for updates after 10 s and fall back to the last known location
                final Handler handler1 = new Handler();
                // The Handler is bound to the calling thread's looper, so the timeout runs on the
                // same thread that receives the location callback.
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If a result already arrived, the flag is false and the runnable returns
                        // without touching the provider.
                        if (LocationTracker.this.locationUpdatesActive) {
                            LocationTracker.this.locationUpdatesActive = false;

                            final GoogleApi client = LocationTracker.this.locationClient;
                            final LocationCallback callback = LocationTracker.this.locationCallback;
                            final String simpleName = LocationCallback.class.getSimpleName();

                            Preconditions.checkNotNull(callback, "Listener must not be null");
                            Preconditions.checkNotNull(simpleName, "Listener type must not be null");
                            Preconditions.checkNotEmpty(simpleName, "Listener type must not be empty");
                            client.doUnregisterEventListener(new ListenerKey(callback, simpleName)).continueWith(new ToVoidContinuation());

                            LocationTracker.this.locationClient.doRead(new GetLastLocationCall())
                                    .addOnCompleteListener(new LastLocationListener(LocationTracker.this));
                        }
                    }
                }, 10000);
            }
        }
    }

    /**
     * Implemented by code waiting for a fix. onLocationFound receives the shared lastLocation,
     * which may be null.
     */
    public interface LocationListener {
        public void onLocationFound(Location location);

        public void onLocationResolved();
    }
}
