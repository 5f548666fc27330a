package pl.renrarex.procesy5;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.List;

import pl.renrarex.procesy5.settings.AppSettings;
import server.GisServer;

/**
 * The app's start in its host, Robolectric: starts the stand-in server, points the API address at
 * it, starts the launcher SignInActivity, prints the texts on screen and saves a screenshot.
 * A script file (-Dstart.script) may then act as the user, one step a line: "text ID VALUE" (also
 * a search view's query), "click ID", "select ID POSITION", "item LIST_ID POSITION [CHILD_ID]"
 * (a row of a list; without CHILD_ID an AdapterView's row is clicked as its item, e.g. a preference
 * of android:list), "enter ID TEXT" (typed, then the keyboard's Done), "tap ID X Y [2]" (a touch at pixel X,Y of a view, twice for a double tap),
 * "field CLASS N [VALUE]" (the Nth view, from 0, of that class in the dialog in front, else on
 * screen, for views without an id: a Spinner selects position VALUE, a NumberPicker or a TextView
 * takes VALUE, without VALUE it is clicked), "menu ITEM_ID", "popup TITLE" (an item of the popup
 * menu shown last), "back" (the dialog in front, else the activity; a finished activity returns to
 * the one that started it, with its result), "task" (the user removes the app's task), "wait MS", "show", "rows TYPE" (the stand-in's
 * features of a type), "slow MS" (the stand-in answers each GetFeature MS later), "js VALUE" (the
 * page's answer to the script that waits for one), "page NAME ARGS" (the page's script calls NAME
 * of the app's Android object; ARGS split by spaces, one a parameter, the last takes the rest, and
 * a double[] is written 1.5,2,3); IDs are the names
 * of R.id (the one shown on screen where several views share an id), or "android:NAME" for
 * android.R.id (e.g. android:button1 for a dialog's positive button); ID/I/J names the child at
 * index I of that view, then its child at index J. Run it with the README's start command; it is
 * not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp", shadows = Start.DeviceWebView.class)
public class Start {

    /**
     * The device's WebView, as far as the app relies on it: a loaded page reports itself finished,
     * and each script handed to the page is printed. The page's own logic runs only in a browser.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /** The callback of the last script that waits for the page's answer. */
        static ValueCallback<String> waiting;
        @RealObject
        private WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType,
                final String encoding, final String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, baseUrl));
        }

        @Implementation
        @Override
        protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            System.out.println("== js: " + script);
            if (callback != null) {
                waiting = callback;
            }
        }
    }

    private final Location fix = new Location(LocationManager.GPS_PROVIDER);
    private ShadowLocationManager gps;
    private Activity activity;
    private ActivityController<? extends Activity> controller;
    private GisServer server;
    private int shots;
    private int toasts;
    private final ArrayDeque<Object[]> opened = new ArrayDeque<>();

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // and an SD card
        controller = Robolectric.buildActivity(SignInActivity.class).setup();
        activity = controller.get();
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
                final View field = find(s[1]);
                if (field instanceof SearchView) {
                    ((SearchView) field).setIconified(false);
                    ((SearchView) field).setQuery(s.length > 2 ? s[2] : "", false);
                } else {
                    ((TextView) field).setText(s.length > 2 ? s[2] : "");
                }
                break;
            case "enter":
                // typed, then the keyboard's Done
                ((TextView) find(s[1])).setText(s.length > 2 ? s[2] : "");
                ((TextView) find(s[1])).onEditorAction(EditorInfo.IME_ACTION_DONE);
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
                    if (a.length == 1) {
                        list.performItemClick(row, Integer.parseInt(a[0]), list.getItemIdAtPosition(Integer.parseInt(a[0])));
                        break;
                    }
                } else {
                    // a RecyclerView's rows lie in its one child; other groups (tabs) hold them directly
                    row = (row instanceof android.support.v7.widget.RecyclerView ? (ViewGroup) ((ViewGroup) row).getChildAt(0)
                            : (ViewGroup) row).getChildAt(Integer.parseInt(a[0]));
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
                final View view = views.get(Integer.parseInt(f[0]));
                if (f.length < 2) {
                    view.performClick();
                } else if (view instanceof AdapterView) {
                    ((AdapterView<?>) view).setSelection(Integer.parseInt(f[1]));
                } else if (view instanceof android.widget.NumberPicker) {
                    ((android.widget.NumberPicker) view).setValue(Integer.parseInt(f[1]));
                } else {
                    ((TextView) view).setText(f[1]);
                }
                break;
            case "select":
                // a touch first, as the user's finger opens the list
                final View spinner = find(s[1]);
                spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
                ((AdapterView<?>) spinner).setSelection(Integer.parseInt(s[2]));
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(s[1].matches("\\d+") ? Integer.parseInt(s[1])
                        : R.id.class.getField(s[1]).getInt(null));
                break;
            case "popup":
                final Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().trim().equals(s[1] + (s.length > 2 ? " " + s[2] : ""))) {
                        menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    }
                }
                break;
            case "back":
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "task":
                // the user removes the task: the screen stops, the system tells the running
                // CloseGuardService, then fires the alarm it set
                controller.pause().stop();
                final Intent service = shadowOf((Application) App.instance).getNextStartedService();
                Robolectric.buildService(CloseGuardService.class, service).create().startCommand(0, 1).get()
                        .onTaskRemoved(null);
                final ShadowAlarmManager alarms = shadowOf((AlarmManager) App.instance.getSystemService(Context.ALARM_SERVICE));
                for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    alarms.fireAlarm(alarm);
                }
                break;
            case "wait":
                idle(Integer.parseInt(s[1]));
                break;
            case "slow":
                server.delay = Integer.parseInt(s[1]);
                break;
            case "js":
                final ValueCallback<String> answer = DeviceWebView.waiting;
                DeviceWebView.waiting = null;
                answer.onReceiveValue(s.length > 2 ? s[1] + " " + s[2] : s[1]);
                break;
            case "page":
                final Object bridge = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
                for (final Method m : bridge.getClass().getDeclaredMethods()) {
                    if (m.getName().equals(s[1])) {
                        final Class<?>[] types = m.getParameterTypes();
                        final String[] in = s.length > 2 ? s[2].split(" ", types.length) : new String[0];
                        final Object[] args = new Object[types.length];
                        for (int i = 0; i < types.length; i++) {
                            args[i] = types[i] == double[].class
                                    ? java.util.Arrays.stream(in[i].split(",")).mapToDouble(Double::parseDouble).toArray() : in[i];
                        }
                        m.setAccessible(true);
                        m.invoke(bridge, args);
                    }
                }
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
    @SuppressWarnings("unchecked")
    private void idle(final int ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            fix.setTime(System.currentTimeMillis());
            gps.simulateLocation(fix);
            final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            final Intent next = started == null ? null : started.intent;
            if (next != null && next.getComponent() != null) {
                System.out.println("== started " + next.getComponent().getShortClassName());
                opened.push(new Object[] {controller, started.requestCode, next});
                controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                activity = controller.get();
            }
            // the system ends a finished activity, which hands its result back to the one that started it
            while (activity.isFinishing() && !opened.isEmpty()) {
                final Activity done = activity;
                controller.pause().stop().destroy();
                final Object[] back = opened.pop();
                controller = (ActivityController<? extends Activity>) back[0];
                activity = controller.get();
                System.out.println("== back to " + activity.getClass().getSimpleName());
                if ((Integer) back[1] >= 0) {
                    // to the fragment or the activity that asked, as Android hands it
                    shadowOf(activity).receiveResult((Intent) back[2], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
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

    /** A view by its id name, or ID/I/J...: the child at index I, then its child at index J... */
    private View find(final String path) throws Exception {
        final String[] parts = path.split("/");
        final String idName = parts[0];
        final int id = idName.startsWith("android:") ? android.R.id.class.getField(idName.substring(8)).getInt(null)
                : R.id.class.getField(idName).getInt(null);
        final Dialog dialog = dialog();
        final View inDialog = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        final View shown = shown(activity.getWindow().getDecorView(), id);
        View view = inDialog != null ? inDialog : shown != null ? shown : activity.findViewById(id);
        for (int i = 1; i < parts.length; i++) {
            view = ((ViewGroup) view).getChildAt(Integer.parseInt(parts[i]));
        }
        return view;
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
