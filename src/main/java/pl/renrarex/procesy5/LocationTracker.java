package pl.renrarex.procesy5;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.internal.aa;
import com.google.android.gms.common.api.internal.ap;
import com.google.android.gms.common.api.internal.y;
import com.google.android.gms.common.internal.af;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.b;
import com.google.android.gms.location.d;
import com.google.android.gms.location.e;
import com.google.android.gms.location.t;
import com.google.android.gms.location.u;
import com.google.android.gms.location.v;

import java.util.ArrayList;

import pl.renrarex.procesy5.view.Dialogs;

public final class LocationTracker {

    public static Location lastLocation;

    private final Context context;
    ArrayList<LocationListener> listeners;

    private com.google.android.gms.location.b locationClient;
    private com.google.android.gms.location.d locationCallback;
    LocationRequest locationRequest;

    long lastLocationTime;
    boolean locationUpdatesActive = false;

    LocationTracker(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>(4);

        this.locationClient = e.a(this.context);

        this.locationCallback = new d() {
            @Override
            public void a(LocationResult locationResult) {
                super.a(locationResult);
                LocationTracker.this.locationUpdatesActive = false;

                // stop location updates
                final com.google.android.gms.common.api.d client = LocationTracker.this.locationClient;
                final d callback = LocationTracker.this.locationCallback;
                final String simpleName = d.class.getSimpleName();

                af.a(callback, "Listener must not be null");
                af.a((Object) simpleName, "Listener type must not be null");
                af.a(simpleName, "Listener type must not be empty");
                client.a(new aa(callback, simpleName)).a(new ap());

                final int size = locationResult.b.size();
                LocationTracker.lastLocation = size == 0 ? null : (Location) locationResult.b.get(size - 1);
                if (LocationTracker.lastLocation != null) {
                    LocationTracker.this.lastLocationTime = LocationTracker.lastLocation.getTime();
                    LocationTracker.this.notifyListeners();

                } else {
                    LocationTracker.this.locationClient.a(new t())
                            .a(new LastLocationListener(LocationTracker.this));
                }
            }
        };

        this.locationRequest = new LocationRequest();

        // update interval
        LocationRequest.a();
        locationRequest.b = 0L;
        if (!locationRequest.d_3) {
            locationRequest.c = (long) (locationRequest.b / 6.0);
        }

        // fastest update interval
        LocationRequest.a();
        locationRequest.d_3 = true;
        locationRequest.c = 0L;

        // high accuracy priority
        locationRequest.a = 100;
    }

    final void notifyListeners() {
        if (listeners.size() > 0) {
            for (final LocationListener listener : listeners) {
                listener.onLocationFound(LocationTracker.lastLocation);
            }
            listeners.clear();
        }
    }

    final void startLocationUpdates() {
        // check permissions
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Dialogs.showToast(App.instance, "GPSRequest  startLocationUpdates NO PERM");

        } else {
            if (!locationUpdatesActive) {
                final com.google.android.gms.b.ap factory = com.google.android.gms.b.ap.a(locationRequest);
                final b client = locationClient;
                final d callback = locationCallback;
                final String simpleName = d.class.getSimpleName();

                Looper myLooper;
                if ((myLooper = Looper.myLooper()) == null) {
                    af.a(Looper.myLooper() != null, "Can't create handler inside thread that has not called Looper.prepare()");
                    myLooper = Looper.myLooper();
                }

                af.a(callback, "Listener must not be null");
                af.a(myLooper, "Looper must not be null");
                af.a((Object) simpleName, "Listener type must not be null");
                final y holder = new y(myLooper, callback, simpleName);
                client.a(
                        new u(holder, factory, holder),
                        new v(client, holder.b))

                        .a(new com.google.android.gms.c.d<Void>() {
                            @Override
                            public void a() {
                                LocationTracker.this.locationUpdatesActive = true;
                            }
                        });

                // give up waiting for updates after 10 s and fall back to the last known location
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (LocationTracker.this.locationUpdatesActive) {
                            LocationTracker.this.locationUpdatesActive = false;

                            final com.google.android.gms.common.api.d client = LocationTracker.this.locationClient;
                            final d callback = LocationTracker.this.locationCallback;
                            final String simpleName = d.class.getSimpleName();

                            af.a(callback, "Listener must not be null");
                            af.a((Object) simpleName, "Listener type must not be null");
                            af.a(simpleName, "Listener type must not be empty");
                            client.a(new aa(callback, simpleName)).a(new ap());

                            LocationTracker.this.locationClient.a(new t())
                                    .a(new LastLocationListener(LocationTracker.this));
                        }
                    }
                }, 10000);
            }
        }
    }

    public interface LocationListener {
        public void onLocationFound(Location location);

        public void onLocationResolved();
    }
}
