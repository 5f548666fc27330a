package pl.renrarex.procesy5;

import android.location.Location;

import com.google.android.gms.c.b;
import com.google.android.gms.c.f;

final class LastLocationListener implements b<Location> {

    final LocationTracker tracker;

    LastLocationListener(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void a(final f<Location> task) {
        if (task.a() && task.b() != null) {
            LocationTracker.lastLocation = task.b();
        }

        tracker.notifyListeners();
    }
}
