/*
 * Short-lived activity that sends one "LOGOUT_FINISHED" log entry to every server listed in its
 * launch Intent and then closes. onCreate takes the Intent, starts a 20-second timeout, shows the
 * progress content and asks LocationTracker for a position. The listener's callbacks rebuild four
 * Columns from the CN/CCR extras, format a position and call WorkerGpsLog.sendLogDirect once per
 * URL. finishedFlags tracks which sends are over, and finishActivity runs when all are, when none
 * started, on missing input or on timeout.
 */
package pl.renrarex.procesy5;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.location.LocationFormatter;
import pl.renrarex.procesy5.net.HttpTask;
import pl.renrarex.procesy5.ui.DateTimes;
import pl.renrarex.procesy5.worker.WorkerGpsLog;

public final class LogActivity extends AppCompatActivity {
    /**
     * Static, so it lasts for the process. Once set, every later onCreate finishes at once without
     * sending.
     */
    public static boolean launched = false;
    /**
     * One flag per URL. A flag is set when that send did not start or when its listener reported
     * done, error or cancel.
     */
    boolean[] finishedFlags;
    /**
     * finishActivity sets this to null, which turns the pending timeout runnable into a no-op.
     */
    Handler timeoutHandler;
    private LocationTracker locationProvider;

    /**
     * Switches R.id.content between VISIBLE and GONE, without keeping it in layout space when
     * hidden.
     */
    private void setContentVisible(boolean visible) {
        findViewById(R.id.content).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (launched) {
            finish();
            return;
        }
        setContentView(R.layout.activity_log);
        locationProvider = new LocationTracker(getApplicationContext());
        // Pobierz dane z Intent, usuń aby ponownie nie wysyłać
        final Intent intent = getIntent();
        setIntent(null);
        // A missing Intent closes the activity and still marks it launched, so no later launch in
        // this process will send.
        if (intent == null) {
            finishActivity();
            launched = true;
            return;
        }

        // Uruchom timer - zakończ aktywność w przypadku przekroczenia limitu czasu
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After finishActivity has run, timeoutHandler is null and this 20000 ms timeout
                // does nothing.
                if (timeoutHandler != null) {
                    finishActivity();
                }
            }
        }, 20000);

        // Wyświetl okno postępu
        setContentVisible(true);

        // Zainicjuj odczyt pozycji
        LocationTracker.LocationListener listener;
        // Both callbacks do the same work. onLocationResolved formats the static
        // LocationTracker.lastLocation, and onLocationFound formats the Location it is given.
        listener = new LocationTracker.LocationListener() {
            @Override
            public void onLocationResolved() {
                Bundle data = intent.getExtras();
                if (data == null) {
                    finishActivity();
                    return;
                }
                String[] cn = intent.getStringArrayExtra("CN");
                boolean[] ccr = intent.getBooleanArrayExtra("CCR");
                // Exactly four labels are expected, one for each fixed type below; any other count
                // closes the activity without sending.
                if (cn.length != 4) {
                    finishActivity();
                    return;
                }
                String[] urls = intent.getStringArrayExtra("URL");
                String[] httpHeaders = intent.getStringArrayExtra("HTTP");
                int[] sslModes = intent.getIntArrayExtra("SSL");
                String db = intent.getStringExtra("DB");
                String cdb = intent.getStringExtra("CDB");
                String gpspos = LocationFormatter.format(LocationTracker.lastLocation);
                final Column[] columns = new Column[cn.length];
                for (int i = 0; i < cn.length; i++) {
                    DataType.Tagged tag;
                    // The index fixes the type: 0 real, 1 multi, 2 blob, 3 any. With the length
                    // check above, the default branch is never reached, but it would also give
                    // any.
                    switch (i) {
                        case 0:
                            tag = DataType.constantFor(DataType.KIND_REAL);
                            break;
                        case 1:
                            tag = DataType.constantFor(DataType.KIND_MULTI);
                            break;
                        case 2:
                            tag = DataType.constantFor(DataType.KIND_BLOB);
                            break;
                        case 3:
                            tag = DataType.constantFor(DataType.KIND_ANY);
                            break;
                        default:
                            tag = DataType.constantFor(DataType.KIND_ANY);
                            break;
                    }
                    // Every column gets cdb as its first argument, its label from CN and its
                    // visibility from CCR at the same index; the remaining arguments are always
                    // null, 0 or false.
                    columns[i] = new Column(cdb, cn[i], null, null, tag, 0, false, false, ccr[i], false);
                }
                // Becomes true once at least one send has started, since only then will a listener
                // later report back.
                boolean remaining = false;
                if (urls != null && urls.length > 0) {
                    // Sized by the URL count. The HTTP and SSL arrays are read at the same index,
                    // so they must be at least as long.
                    finishedFlags = new boolean[urls.length];
                    for (int i = 0; i < urls.length; i++) {
                        final int id = i;
                        // A true result is counted as a started request whose listener reports
                        // later. A false result marks that slot finished at once.
                        boolean start = WorkerGpsLog.sendLogDirect(urls[i], httpHeaders[i], sslModes[i], db, columns,
                                gpspos, DateTimes.now(), "LOGOUT_FINISHED",
                                new HttpTask.TaskListener() {
                                    @Override
                                    public void onStart(HttpTask task) {
                                    }

                                    @Override
                                    public void onDone() {
                                        // Marks this send's slot and scans every flag from the
                                        // end, so only the last send to report closes the
                                        // activity. With two URLs, the first onDone leaves [true,
                                        // false] and returns at index 1; the second leaves [true,
                                        // true] and finishes.
                                        finishedFlags[id] = true;
                                        for (int i = finishedFlags.length - 1; i >= 0; i--) {
                                            if (!finishedFlags[i]) {
                                                return;
                                            }
                                        }
                                        finishActivity();
                                    }

                                    @Override
                                    public void onError(String message) {
                                        // An error counts as finished, so a failing server does
                                        // not keep the activity open until the timeout.
                                        finishedFlags[id] = true;
                                        for (int i = finishedFlags.length - 1; i >= 0; i--) {
                                            if (!finishedFlags[i]) {
                                                return;
                                            }
                                        }
                                        finishActivity();
                                    }

                                    @Override
                                    public void onCancelled(int reason) {
                                        // A cancelled send also counts as finished, whatever the
                                        // reason code.
                                        finishedFlags[id] = true;
                                        for (int i = finishedFlags.length - 1; i >= 0; i--) {
                                            if (!finishedFlags[i]) {
                                                return;
                                            }
                                        }
                                        finishActivity();
                                    }
                                });
                        if (start) {
                            remaining = true;
                        } else {
                            // Without this, the slot of a send that never started would stay false
                            // and only the timeout could close the activity.
                            finishedFlags[i] = true;
                        }
                    }
                    // No send started, so no listener will ever call back and the activity closes
                    // now.
                    if (!remaining) {
                        finishActivity();
                    }
                    return;
                }
                // No URLs in the Intent, so there is nothing to send.
                finishActivity();
            }

            @Override
            public void onLocationFound(final Location location) {
                Bundle data = intent.getExtras();
                if (data == null) {
                    finishActivity();
                    return;
                }
                String[] cn = intent.getStringArrayExtra("CN");
                boolean[] ccr = intent.getBooleanArrayExtra("CCR");
                if (cn.length != 4) {
                    finishActivity();
                    return;
                }

                String[] urls = intent.getStringArrayExtra("URL");
                String[] httpHeaders = intent.getStringArrayExtra("HTTP");
                int[] sslModes = intent.getIntArrayExtra("SSL");
                String db = intent.getStringExtra("DB");
                String cdb = intent.getStringExtra("CDB");
                // Same as the callback above, except that the position comes from the Location
                // passed in.
                String gpspos = LocationFormatter.format(location);
                final Column[] columns = new Column[cn.length];
                for ( int i = 0; i < cn.length; i++) {
                    DataType.Tagged tag;
                    switch (i) {
                        case 0:
                            tag = DataType.constantFor(DataType.KIND_REAL);
                            break;
                        case 1:
                            tag = DataType.constantFor(DataType.KIND_MULTI);
                            break;
                        case 2:
                            tag = DataType.constantFor(DataType.KIND_BLOB);
                            break;
                        case 3:
                            tag = DataType.constantFor(DataType.KIND_ANY);
                            break;
                        default:
                            tag = DataType.constantFor(DataType.KIND_ANY);
                            break;
                    }
                    columns[i] = new Column(cdb, cn[i], null, null, tag, 0, false, false, ccr[i], false);
                }
                boolean remaining = false;
                if (urls != null && urls.length > 0) {
                    // A fresh flag array replaces any array left by an earlier round.
                    finishedFlags = new boolean[urls.length];
                    for (int i = 0; i < urls.length; i++) {
                        final int id = i;
                        boolean start = WorkerGpsLog.sendLogDirect(urls[i], httpHeaders[i], sslModes[i], db, columns,
                                gpspos, DateTimes.now(), "LOGOUT_FINISHED",
                                new HttpTask.TaskListener() {
                                    @Override
                                    public void onStart(HttpTask task) {
                                    }

                                    @Override
                                    public void onDone() {
                                        // Same all-flags check as above: the call that finds every
                                        // slot set closes the activity.
                                        finishedFlags[id] = true;
                                        for (int i = finishedFlags.length - 1; i >= 0; i--) {
                                            if (!finishedFlags[i]) {
                                                return;
                                            }
                                        }
                                        finishActivity();
                                    }

                                    @Override
                                    public void onError(String message) {
                                        finishedFlags[id] = true;
                                        for (int i = finishedFlags.length - 1; i >= 0; i--) {
                                            if (!finishedFlags[i]) {
                                                return;
                                            }
                                        }
                                        finishActivity();
                                    }

                                    @Override
                                    public void onCancelled(int reason) {
                                        finishedFlags[id] = true;
                                        for (int i = finishedFlags.length - 1; i >= 0; i--) {
                                            if (!finishedFlags[i]) {
                                                return;
                                            }
                                        }
                                        finishActivity();
                                    }
                                });
                        if (start) {
                            remaining = true;
                        } else {
                            // A send that did not start is finished at once, so it cannot block
                            // the check in the listeners.
                            finishedFlags[i] = true;
                        }
                    }
                    // Only reached when no send started at all.
                    if (!remaining) {
                        finishActivity();
                    }
                    return;
                }
                finishActivity();
            }
        };
        locationProvider.listeners.add(listener);
        locationProvider.startLocationUpdates();
        // Set only after location updates are requested, so any later launch in this process stops
        // at the launched check.
        launched = true;
    }

    /**
     * Clears timeoutHandler so the pending timeout does nothing and hides the content. It then
     * posts finish() to a Handler on the calling thread's Looper, so finish runs after the current
     * callback returns instead of inside it.
     */
    final void finishActivity() {
        timeoutHandler = null;
        setContentVisible(false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
