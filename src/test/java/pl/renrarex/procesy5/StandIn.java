package pl.renrarex.procesy5;

import org.junit.rules.ExternalResource;

import pl.renrarex.procesy5.settings.AppSettings;
import server.GisServer;

/** Starts the stand-in server in-process for one test and points the app's API address at it. */
public final class StandIn extends ExternalResource {
    public GisServer server;

    public String wfsUrl() {
        return server.wfsUrl();
    }

    @Override
    protected void before() {
        server = GisServer.start(0, "stubs/server/seed.xml");
        AppSettings.setDbUrl(server.wfsUrl());
    }

    @Override
    protected void after() {
        server.stop();
    }
}
