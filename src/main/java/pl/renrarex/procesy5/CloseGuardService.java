/*
 * Started service that does nothing until the app's task is removed. Then, if MainActivity has
 * servers, it saves MainActivity's state. If WorkerGpsLog also has a worker id and at least one
 * column, it packs each server's host, auth header and SSL mode, plus the column labels and
 * visibility, into an Intent for LogActivity, which reads them back under the same extra keys.
 * That Intent is scheduled through AlarmManager to fire at once, and the service then stops
 * itself.
 */
package pl.renrarex.procesy5;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.worker.WorkerGpsLog;

public final class CloseGuardService extends Service {
    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, so it is still
        // running when the task is removed.
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is only ever started.
        return null;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        ServerSettings[] settingsList = MainActivity.getServers();
        if (settingsList.length > 0) {
            MainActivity.saveState();
            String db = WorkerGpsLog.workerId, cdb;
            Column[] columns = WorkerGpsLog.columns;
            if (!TextUtils.isEmpty(db) && columns != null && columns.length > 0) {
                String[] cn = new String[columns.length];
                boolean[] ccr = new boolean[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    Column column = columns[i];
                    cn[i] = column.label;
                    ccr[i] = column.visible;
                }
                // The first column's name goes out as CDB, and LogActivity uses it for every
                // Column it rebuilds.
                cdb = columns[0].name;
                int length = settingsList.length;
                // Parallel arrays with one slot per server, in the order of settingsList;
                // LogActivity reads slot i of each together.
                String[] urls = new String[length];
                String[] authHeaders = new String[length];
                int[] sslModes = new int[length];
                for (int i = 0; i < length; i++) {
                    ServerSettings settings = settingsList[i];
                    urls[i] = settings.host;
                    authHeaders[i] = settings.authHeader;
                    sslModes[i] = settings.sslMode;
                }
                Intent logIntent = new Intent(getApplicationContext(), LogActivity.class);
                logIntent.setPackage(getPackageName());
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK and
                // NO_HISTORY keep LogActivity alone in its task and out of the back stack.
                logIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                logIntent.putExtra("URL", urls);
                logIntent.putExtra("HTTP", authHeaders);
                logIntent.putExtra("SSL", sslModes);
                logIntent.putExtra("DB", db);
                logIntent.putExtra("CDB", cdb);
                logIntent.putExtra("CN", cn);
                logIntent.putExtra("CCR", ccr);
                PendingIntent pendingLogIntent = PendingIntent.getActivity(getBaseContext(), 0, logIntent, 0);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                if (alarmService != null) {
                    // An ELAPSED_REALTIME alarm set to the current elapsed time is already due, so
                    // LogActivity is launched right away.
                    alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), pendingLogIntent);
                }
            }
        }
        super.onTaskRemoved(rootIntent);
        // Stops after scheduling, or without scheduling when there were no servers, worker id or
        // columns.
        stopSelf();
    }
}
