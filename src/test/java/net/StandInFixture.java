package net;

import java.io.IOException;

import javax.swing.SwingUtilities;

import procimg.ImageSnapshot;
import standin.SpectrometerStandIn;

/**
 * One device stand-in on a free loopback port and one TCPClient connected to it, shared by the tests.
 * The detector warms 2 degrees at each temperature read, so a temperature sweep proceeds without waiting.
 */
public final class StandInFixture {

    private static SpectrometerStandIn s_standIn;
    private static TCPClient s_client;

    /**
     * Synchronized, so that concurrent callers share one device and one client. Both are made on
     * first use and never closed here, so they live for the whole JVM.
     */
    public static synchronized TCPClient client() throws IOException {
        if (s_client == null) {
            s_standIn = new SpectrometerStandIn(0, 2.0);
            s_client = new TCPClient("127.0.0.1", s_standIn.getPort());
            if (!s_client.connect()) {
                throw new IOException("No connection to the stand-in");
            }
        }
        return s_client;
    }

    public static ImageSnapshot snapshot() throws IOException {
        return client().getsnapshot();
    }

    public static int port() throws IOException {
        // Makes sure the device exists before its port is read.
        client();
        return s_standIn.getPort();
    }

    /** Runs what the client queued on the event thread. */
    public static void flushEvents() throws Exception {
        // An empty task passed to invokeAndWait returns only after every event queued before it
        // has run.
        SwingUtilities.invokeAndWait(() -> { });
    }
}
