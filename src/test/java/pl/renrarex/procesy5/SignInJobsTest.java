/*
 * Drives the sign-in flow against the in-process server that the StandIn rule starts before each
 * test and stops once requests settle. Tests start SignInActivity, fill and submit the form, then
 * wait for the WorkerDialog that offers statuses. A chosen status launches MainActivity, whose GPS
 * fixes the server logs as worker_gps_log features. The package-level helpers signedIn and
 * mainScreen let other tests reach the signed-in state the same way.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import pl.renrarex.procesy5.dialog.WorkerDialog;
import pl.renrarex.procesy5.net.RequestManager;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The sign-in button is disabled at first, and a click before it is enabled would do nothing,
     * so every test starts here.
     */
    private static SignInActivity start() {
        final SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Waits.until(() -> activity.findViewById(R.id.btn_sign_in).isEnabled());
        return activity;
    }

    /**
     * Only fills the form and clicks; callers wait for whatever result they expect.
     */
    private static void signIn(final SignInActivity activity, final String user, final String pass) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(pass);
        activity.findViewById(R.id.btn_sign_in).performClick();
    }

    /**
     * Returns the first WorkerDialog among the activity's fragments, or null while none is
     * attached.
     */
    private static WorkerDialog workerDialog(final SignInActivity activity) {
        for (final android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof WorkerDialog) {
                return (WorkerDialog) f;
            }
        }
        return null;
    }

    /** Signs in and waits for the worker dialog with the status list from the schema. */
    static WorkerDialog signedIn(final SignInActivity activity) {
        signIn(activity, "worker", "secret");
        // The dialog, its window and the status options arrive at different times. A count above 1
        // means the server's options have joined the placeholder entry.
        Waits.until(() -> {
            final WorkerDialog d = workerDialog(activity);
            return d != null && d.getDialog() != null && ((Spinner) d.getDialog().findViewById(R.id.spinner)).getCount() > 1;
        });
        return workerDialog(activity);
    }

    /** Signs in, picks the first working status and opens the main screen SignInActivity starts. */
    static MainActivity mainScreen() {
        final SignInActivity activity = start();
        final WorkerDialog dialog = signedIn(activity);
        ((Spinner) dialog.getDialog().findViewById(R.id.spinner)).setSelection(1);
        dialog.getDialog().findViewById(R.id.btn).performClick();
        Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signInChecksTheFormAndThePassword() {
        final SignInActivity activity = start();
        // The request count is recorded so the test can show that an empty username sends nothing.
        final int requests = RequestManager.getRequests().size();
        signIn(activity, "", "secret");
        assertNotNull(((EditText) activity.findViewById(R.id.username)).getError());
        assertEquals(requests, RequestManager.getRequests().size());
        // A value of -1 means no request is under way.
        assertEquals(-1, activity.activeRequestId);

        signIn(activity, "worker", "wrong");
        // A negative id means the rejected request has finished, so its toast and the restored
        // form can be checked.
        Waits.until(() -> activity.activeRequestId < 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(activity.getString(R.string.net_unauthorized_access), ShadowToast.getTextOfLatestToast());
        assertNull(workerDialog(activity));

        ((CheckBox) activity.findViewById(R.id.chk_save_pass)).setChecked(true);
        // Save-password is ticked before the successful sign-in so a fresh screen later offers the
        // stored username.
        final WorkerDialog dialog = signedIn(activity);
        final Spinner spinner = dialog.getDialog().findViewById(R.id.spinner);
        // placeholder plus the five states of the stand-in's WORK_DECLARE_TYPE options
        assertEquals(6, spinner.getCount());

        // A second SignInActivity is started. Its filter runs asynchronously, so the test waits
        // for exactly one suggestion to match "w".
        final AutoCompleteTextView next = start().findViewById(R.id.username);
        ((android.widget.ArrayAdapter<?>) next.getAdapter()).getFilter().filter("w");
        Waits.until(() -> next.getAdapter().getCount() == 1);
        assertEquals("worker", next.getAdapter().getItem(0));
    }

    @Test
    public void workerStatusOpensTheMainScreenWhichLogsIt() {
        final Application app = (Application) App.instance;
        // The location permission lets MainActivity receive the simulated fixes it logs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final SignInActivity activity = start();
        final WorkerDialog dialog = signedIn(activity);
        final View send = dialog.getDialog().findViewById(R.id.btn);
        // With the placeholder still selected, sending only shows a toast and starts nothing.
        send.performClick();
        assertEquals(activity.getString(R.string.message_sel_work_status), ShadowToast.getTextOfLatestToast());

        ((Spinner) dialog.getDialog().findViewById(R.id.spinner)).setSelection(2);
        ((EditText) dialog.getDialog().findViewById(R.id.edit_text)).setText("at the pump station");
        send.performClick();
        Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("BUSY", intent.getStringExtra("wrk_status"));
        assertEquals("worker", intent.getStringExtra("USER"));
        assertEquals(standIn.server.wfsUrl(), intent.getStringExtra("URL"));

        // The log size is recorded so the test can detect the row this sign-in adds.
        final int before = standIn.server.features("default_db:worker_gps_log").size();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(18.6571);
        fix.setLatitude(54.3612);
        fix.setTime(System.currentTimeMillis());
        // The fix is sent again on each poll, because the location listener may register only
        // after the first simulated fix.
        Waits.until(() -> {
            shadowOf(manager).simulateLocation(fix);
            return standIn.server.features("default_db:worker_gps_log").size() > before;
        });
        final List<Map<String, String>> log = standIn.server.features("default_db:worker_gps_log");
        final Map<String, String> entry = log.get(log.size() - 1);
        assertEquals("BUSY", entry.get("WORK_DECLARE_TYPE"));
        assertEquals("at the pump station", entry.get("WORK_DECLARE_INFO"));
        // The geometry is stored as "longitude,latitude", matching the fix set above.
        assertEquals("18.6571,54.3612", entry.get("the_geom"));
        assertTrue(entry.get("DATE_OF_LOG").length() >= 10);

        // a later change of status from the main screen is logged the same way
        shadowOf(main).clickMenuItem(2);
        final WorkerDialog again = Waits.fragment(main, WorkerDialog.class);
        Waits.until(() -> again.getDialog() != null);
        ((Spinner) again.getDialog().findViewById(R.id.spinner)).setSelection(3);
        again.getDialog().findViewById(R.id.btn).performClick();
        Waits.until(() -> {
            shadowOf(manager).simulateLocation(fix);
            // A second new row (before + 1) shows the change from the main screen was logged.
            // Position 3 is expected to give FREE.
            return standIn.server.features("default_db:worker_gps_log").size() > before + 1;
        });
        final List<Map<String, String>> log2 = standIn.server.features("default_db:worker_gps_log");
        assertEquals("FREE", log2.get(log2.size() - 1).get("WORK_DECLARE_TYPE"));
    }
}
