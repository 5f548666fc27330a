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
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SearchView;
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
import org.robolectric.shadows.ShadowPopupMenu;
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
 * list, or a tab of tabs), "menu ITEM_ID", "popup TITLE" (the item of the latest popup menu),
 * "back", "wait MS", "show", "rows TYPE" (the stand-in's features of a type); "text" types a
 * search view's query; IDs are the
 * names of R.id (else of android.R.id: button1 is a dialog's positive button). Run it with the README's start command; it is not a test.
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
                final View field = find(s[1]);
                if (field instanceof SearchView) {
                    ((SearchView) field).setIconified(false);
                    ((SearchView) field).setQuery(s.length > 2 ? s[2] : "", false);
                } else {
                    ((TextView) field).setText(s.length > 2 ? s[2] : "");
                }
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
                    row = (row instanceof ScrollView ? (ViewGroup) ((ViewGroup) row).getChildAt(0) : (ViewGroup) row).getChildAt(Integer.parseInt(a[0]));
                }
                (a.length > 1 ? row.findViewById(R.id.class.getField(a[1]).getInt(null)) : row).performClick();
                break;
            case "select":
                ((AdapterView<?>) find(s[1])).setSelection(Integer.parseInt(s[2]));
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(s[1].matches("\\d+") ? Integer.parseInt(s[1])
                        : R.id.class.getField(s[1]).getInt(null));
                break;
            case "popup":
                final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                final String title = String.join(" ", java.util.Arrays.copyOfRange(s, 1, s.length));
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    if (popup.getMenu().getItem(i).getTitle().toString().trim().equals(title)) {
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                    }
                }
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
        // R.id names, else android.R.id ones (button1 = a dialog's positive button)
        final int id = (java.util.Arrays.stream(R.id.class.getFields()).anyMatch(f -> f.getName().equals(idName))
                ? R.id.class : android.R.id.class).getField(idName).getInt(null);
        final Dialog dialog = dialog();
        final View inDialog = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        return inDialog != null ? inDialog : activity.findViewById(id);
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
