/*
 * Runs a DashboardServer on a free port (0) around each test, with its URL in the dashboard.url
 * system property while it runs.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertTrue;

import dashboard.DashboardServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** A run with the dashboard stand-in in the same JVM, the app pointed at it. */
public abstract class DashboardTestBase extends TvTestBase {
    protected DashboardServer server;

    @Before
    public void startDashboard() throws Exception {
        server = new DashboardServer(0);
        System.setProperty("dashboard.url", server.url());
    }

    @After
    public void stopDashboard() {
        server.stop();
        System.clearProperty("dashboard.url");
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeps and idles in 25 ms steps, at most 200 times (about five seconds), so work posted
        // from background threads reaches the main looper. The final assert fails with "timed
        // out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
