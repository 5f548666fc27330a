package pl.renrarex.procesy5;

import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;

import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.LayersIo;
import server.GisServer;

/** Starts the stand-in server in-process for one test and points the app's API address at it. */
public final class StandIn extends ExternalResource {
    public GisServer server;

    public String wfsUrl() {
        return server.wfsUrl();
    }

    /** The main screen as SignInActivity starts it for the worker signed in to the stand-in. */
    MainActivity mainScreen() {
        final Intent intent = new Intent(App.instance, MainActivity.class)
                .putExtra("URL", wfsUrl()).putExtra("USER", "worker").putExtra("PASS", "secret")
                .putExtra("TOKEN", ServerSettings.computeKey(wfsUrl(), "worker")).putExtra("SSL", 0)
                .putExtra("wrk_status", "WORK");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Override
    protected void before() {
        server = GisServer.start(0, "stubs/server/seed.xml");
        LayersIo.currentTask = null; // a layers file task an earlier test left running
        AppSettings.setDbUrl(server.wfsUrl());
    }

    @Override
    protected void after() {
        // A request still under way would fail against the stopped server and show that in the next test.
        try {
            Waits.until(() -> RequestManager.getActiveCount() == 0);
        } finally {
            server.stop();
        }
    }
}
