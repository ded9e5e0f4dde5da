package com.mivenex;

import org.junit.After;
import org.junit.Before;

import server.PlatformServer;

/**
 * Base of the tests that run the app against the platform server stand-in: each test starts the
 * stand-in at the ports of the app's config, and ends the app and the stand-in after it.
 */
abstract class ServerFlow
{
    PlatformServer _server;

    @Before
    public void startServer() throws Exception
    {
        _server = PlatformServer.fromConfig(Flow.APP_XML);
        _server.start();
    }

    /** Ends the app if the test started it, then the stand-in. */
    @After
    public void stopServer()
    {
        // Flow.app is null when the test never started the app.
        if (Flow.app != null)
            Flow.stop();
        _server.stop();
    }
}
