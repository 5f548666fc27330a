/*
 * Handles the completion of a last-known-location read. A successful, non-null result replaces the
 * shared LocationTracker.lastLocation. The tracker's waiting listeners are notified in every case,
 * so they may get an older or null location.
 */
package pl.renrarex.procesy5;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class LastLocationListener implements OnCompleteListener<Location> {

    final LocationTracker tracker;

    LastLocationListener(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onComplete(final Task<Location> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            LocationTracker.lastLocation = task.getResult();
        }

        tracker.notifyListeners();
    }
}
