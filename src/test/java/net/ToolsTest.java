/*
 * Exercises the project's SpectrometerServerHandler, CommunicationSpeedTest,
 * ClientPropertiesLoader and IPSearchRunner over loopback sockets, USB and the shared
 * StandInFixture connection. freePort is shared with TransportTest. The server test reuses
 * TransportTest.connect and writeReadAndMeasure, so it follows the same write, read-back and
 * measure path.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import utils.ClientPropertiesLoader;
import utils.CommunicationSpeedTest;
import utils.LogCapture;
import zenrafen.IPSearchRunner;

import org.junit.Test;

/**
 * Jobs 32, 33, 36 and 44: the project's own test server, the speed test, the settings and the IP search.
 */
public class ToolsTest {

    /**
     * Binds an ephemeral port and closes it at once, so the number is free only at that moment;
     * another socket may take it before the caller binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void testServerAnswersFirmwareFlashAndSpectrumRequests() throws Exception {
        int port = freePort();
        SpectrometerServerHandler server = new SpectrometerServerHandler(port, "127.0.0.1");
        assertTrue(server.startListener());
        // The finally block runs stopServer even when an assertion fails, so the listener does not
        // outlive a failed test.
        try {
            TCPClient client = TransportTest.connect(port);
            assertNotNull(client.sendRequest(0, 0));
            assertTrue(client.getsnapshot().getFlashImage().getFirmwareVersion()[0].startsWith("version"));
            TransportTest.writeReadAndMeasure(client, "SRV01", 10, 64);
            client.disconnect();
        } finally {
            server.stopServer();
        }
    }

    @Test
    public void speedTestMeasuresPlainAndBufferedSpectraOverUsb() {
        // Runs the whole check once with 1 and once with 3 buffered spectra. Each pass opens its
        // own LogCapture, closed by try-with-resources, so lines logged in the first pass cannot
        // satisfy the second.
        for (int buffered : new int[]{1, 3}) {
            try (LogCapture log = new LogCapture(CommunicationSpeedTest.class)) {
                CommunicationSpeedTest test = new CommunicationSpeedTest();
                test.setBufferedSpectra(buffered);
                // Passes if connectClient returns true or if the USB singleton already reports a
                // connection, as when the earlier pass left it connected.
                assertTrue(test.connectClient(1) || usb.USBClient.getInstance().isClientConnected());
                test.measure(5);
                // The tool's result is judged only from the captured log text.
                assertTrue(log.contains("Measurement rate"));
                assertFalse(log.contains("Exception during execution"));
            }
        }
    }

    @Test
    public void settingsPointAtTheStandInAndIpSearchFindsIt() throws Exception {
        ClientPropertiesLoader settings = ClientPropertiesLoader.getInstance();
        assertTrue(settings.isFileExist());
        assertEquals("127.0.0.1", settings.getProperty(ClientPropertiesLoader.IP_ADDRESS));
        assertTrue(settings.hasTermination());

        IPSearchRunner found = new IPSearchRunner("127.0.0.1", StandInFixture.port());
        found.run();
        assertTrue(found.isCompleted() && found.isConnected());
        // The second search targets a port that was just freed and has no listener, so it must
        // report no connection.
        IPSearchRunner missing = new IPSearchRunner("127.0.0.1", freePort());
        missing.run();
        assertFalse(missing.isConnected());
    }
}
