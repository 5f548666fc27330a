package pl.renrarex.procesy5;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import pl.renrarex.procesy5.settings.AppSettings;
import server.GisServer;

/**
 * The app's start in its host, Robolectric: starts the stand-in server, points the API address at
 * it, starts the launcher SignInActivity, prints the texts on screen and saves a screenshot.
 * A script file (-Dstart.script) may then act as the user, one step a line: "text ID VALUE",
 * "click ID", "select ID POSITION", "item LIST_ID POSITION [CHILD_ID]" (a row of a
 * list), "tap ID X Y [2]" (a touch at pixel X,Y of a view, twice for a double tap), "field CLASS N [VALUE]"
 * (the Nth view, from 0, of that class in the dialog in front, else on screen, for views without
 * an id: a Spinner selects position VALUE, a NumberPicker or a TextView takes VALUE, without VALUE it is clicked), "menu ITEM_ID", "back", "wait MS", "show", "rows TYPE" (the stand-in's
 * features of a type); IDs are the
 * names of R.id (the one shown on screen where several views share an id). Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {

    private final Location fix = new Location(LocationManager.GPS_PROVIDER);
    private ShadowLocationManager gps;
    private Activity activity;
    private GisServer server;
    private int shots;
    private int toasts;

    @Test
    public void run() throws Exception {
        server = GisServer.start(Integer.getInteger("start.port", 0), "stubs/server/seed.xml");
        AppSettings.setDbUrl(System.getProperty("start.url", server.wfsUrl()));
        // the device: location allowed, and its GPS gives a fix in Gdansk whenever the app asks
        final Application app = (Application) App.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        fix.setLongitude(18.6466);
        fix.setLatitude(54.3520);
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        idle(2000);
        show();
        final String script = System.getProperty("start.script");
        if (script != null) {
            for (final String line : Files.readAllLines(Paths.get(script))) {
                if (!line.trim().isEmpty()) {
                    System.out.println("> " + line.trim());
                    step(line.trim().split(" ", 3));
                }
            }
        }
        server.stop();
    }

    private void step(final String[] s) throws Exception {
        switch (s[0]) {
            case "text":
                ((TextView) find(s[1])).setText(s.length > 2 ? s[2] : "");
                break;
            case "click":
                find(s[1]).performClick();
                break;
            case "item":
                final String[] a = s[2].split(" ");
                View row = find(s[1]);
                if (row instanceof AdapterView) {
                    final AdapterView<?> list = (AdapterView<?>) row;
                    row = list.getChildAt(Integer.parseInt(a[0]) - list.getFirstVisiblePosition());
                } else {
                    row = ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(Integer.parseInt(a[0]));
                }
                (a.length > 1 ? row.findViewById(R.id.class.getField(a[1]).getInt(null)) : row).performClick();
                break;
            case "tap":
                final String[] xy = s[2].split(" ");
                final View target = find(s[1]);
                final long t = android.os.SystemClock.uptimeMillis();
                for (int i = xy.length > 2 ? 2 : 1, k = 0; k < i; k++) {
                    for (final int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                        target.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100 * k + (action == 0 ? 0 : 20), action,
                                Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    }
                }
                ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
                break;
            case "field":
                final String[] f = s[2].split(" ", 2);
                final Dialog front = dialog();
                final List<View> views = new java.util.ArrayList<>();
                collect((front != null ? front.getWindow() : activity.getWindow()).getDecorView(), s[1], views);
                final View field = views.get(Integer.parseInt(f[0]));
                if (f.length < 2) {
                    field.performClick();
                } else if (field instanceof AdapterView) {
                    ((AdapterView<?>) field).setSelection(Integer.parseInt(f[1]));
                } else if (field instanceof android.widget.NumberPicker) {
                    ((android.widget.NumberPicker) field).setValue(Integer.parseInt(f[1]));
                } else {
                    ((TextView) field).setText(f[1]);
                }
                break;
            case "select":
                ((AdapterView<?>) find(s[1])).setSelection(Integer.parseInt(s[2]));
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(s[1].matches("\\d+") ? Integer.parseInt(s[1])
                        : R.id.class.getField(s[1]).getInt(null));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                idle(Integer.parseInt(s[1]));
                break;
            case "rows":
                for (final Object feature : server.features(s[1])) {
                    System.out.println("== " + s[1] + ": " + feature);
                }
                break;
            case "show":
                show();
                break;
            default:
                System.out.println("unknown step " + s[0]);
        }
        idle(1500);
    }

    /** Runs the main looper while the app and the stand-in work; starts activities the app asks for. */
    private void idle(final int ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            fix.setTime(System.currentTimeMillis());
            gps.simulateLocation(fix);
            final Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("== started " + next.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(50);
        }
    }

    private Dialog dialog() {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View find(final String idName) throws Exception {
        final int id = R.id.class.getField(idName).getInt(null);
        final Dialog dialog = dialog();
        final View inDialog = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        final View shown = shown(activity.getWindow().getDecorView(), id);
        return inDialog != null ? inDialog : shown != null ? shown : activity.findViewById(id);
    }

    private static void collect(final View view, final String type, final List<View> out) {
        if (view.getClass().getSimpleName().equals(type) && view.isShown()) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** The view with the id that is shown on screen, where several views share it. */
    private static View shown(final View view, final int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void show() throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (API address " + AppSettings.getDbUrl() + ")");
        print(activity.getWindow().getDecorView());
        final Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== message: " + ShadowToast.getTextOfLatestToast());
        }
        final View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        final int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File png = new File("target/start" + (shots++ == 0 ? "" : "-" + shots) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void print(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            final CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println("[" + view.getClass().getSimpleName() + (view.isEnabled() ? "" : ", disabled")
                        + (view instanceof Checkable && ((Checkable) view).isChecked() ? ", checked" : "")
                        + (view.isSelected() ? ", selected" : "") + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
