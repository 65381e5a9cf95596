/*
 * Tests the TCP and USB transports under conditions a plain loopback call does not produce. A
 * relay built from daemon threads and pump re-sends every chunk in two delayed writes, so messages
 * arrive split. A raw ServerSocket answers with bytes that lack the start byte, the server's
 * accept timeout is shortened, and a buffered-spectra count beyond the signed byte range is sent.
 * connect and writeReadAndMeasure are package-level helpers that ToolsTest also uses.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import procimg.ImageSnapshot;
import tfcomp.utils.TFCompException;
import usb.USBClient;
import usb.USBPacket;

import org.junit.Test;

/**
 * Jobs 1, 2, 32 and 33 where the transport meets a slow network, a broken answer, a reconnect or a large count.
 */
public class TransportTest {

    /** Runs a thread that ends with the test JVM. */
    private static void daemon(Runnable task) {
        // Daemon status lets relay and fake-server threads stay blocked in accept or read after a
        // test ends without keeping the JVM alive.
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Passes each chunk on in two writes with a pause between, as a slow network splits a message. */
    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[200000];
            // With a non-empty buffer, read blocks until at least one byte arrives or returns -1
            // at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Math.max keeps a one-byte chunk from making an empty first write. For n = 1,
                // half = 1 and the second write sends 0 bytes; for n = 5 the writes send 2 and
                // then 3 bytes.
                int half = Math.max(1, n / 2);
                out.write(buffer, 0, half);
                out.flush();
                // The pause, together with TCP_NODELAY, makes the receiver likely to see the two
                // halves in separate reads, which the client must join into one message.
                Thread.sleep(30);
                out.write(buffer, half, n - half);
                out.flush();
            }
        } catch (IOException | InterruptedException ex) {
            // the other side closed
        }
    }

    /** A loopback port whose one connection is relayed to the target port, split both ways. */
    private static int splittingRelay(int target) throws IOException {
        // Uses a backlog of 1 on the loopback address. The relay accepts exactly one connection,
        // and the try-with-resources then closes the listening socket.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try (ServerSocket listen = server; Socket in = listen.accept(); Socket out = new Socket("127.0.0.1", target)) {
                in.setTcpNoDelay(true);
                out.setTcpNoDelay(true);
                // The server-to-client direction runs on its own daemon thread and
                // client-to-server runs on this one. When this pump ends, the sockets close, which
                // also ends the other pump through an exception or end of stream.
                daemon(() -> pump(out, in));
                pump(in, out);
            } catch (IOException ex) {
                // relay ends
            }
        });
        // The port is returned before accept runs; the socket is already bound, so a connect that
        // arrives first waits in the backlog.
        return server.getLocalPort();
    }

    static TCPClient connect(int port) throws Exception {
        TCPClient client = new TCPClient("127.0.0.1", port);
        // Tries up to 100 times with 20 ms sleeps, about two seconds, before failing the test.
        for (int i = 0; i < 100; i++) {
            if (client.connect()) {
                return client;
            }
            Thread.sleep(20);   // the listener binds its socket on its own thread
        }
        throw new AssertionError("no connection to port " + port);
    }

    /** Writes the flash with the serial (fn 1), reads it back (fn 2) and measures count pixels from first (fn 12). */
    static void writeReadAndMeasure(TCPClient client, String serial, int first, int count) throws Exception {
        // The snapshot is the client's image: the setters below fill in the requests, and the
        // asserts read the answers back from the same objects.
        ImageSnapshot snap = client.getsnapshot();
        snap.getFlashImage().setSerNumber(serial);
        assertNotNull(client.sendRequest(1, 0));
        // Clearing the serial before the read-back means the equality below can come only from the
        // answer to function 2, not from the value set above.
        snap.getFlashImage().setSerNumber("");
        assertNotNull(client.sendRequest(2, 0));
        assertEquals(serial, snap.getFlashImage().getSerNumber());
        snap.getSpectrometerImage().setFirstPixel(first);
        snap.getSpectrometerImage().setNumberPixels(count);
        assertNotNull(client.sendRequest(12, 0));
        // The spectrum length must equal count, for example 1000 pixels from pixel 0 through the
        // splitting relay.
        assertEquals(count, snap.getSpectrometerImage().getSpectrum().length);
    }

    @Test(timeout = 20000)
    public void messagesSplitAcrossSegmentsArriveWhole() throws Exception {
        int port = ToolsTest.freePort();
        SpectrometerServerHandler server = new SpectrometerServerHandler(port, "127.0.0.1");
        assertTrue(server.startListener());
        try {
            // A direct connect, which retries, confirms the listener is accepting. The relay's own
            // Socket to the target makes only one attempt and needs this.
            connect(port).disconnect();
            TCPClient client = connect(splittingRelay(port));
            writeReadAndMeasure(client, "SPLIT1", 0, 1000);
            client.disconnect();
        } finally {
            server.stopServer();
        }
    }

    @Test
    public void testServerKeepsListeningPastItsAcceptTimeout() throws Exception {
        int timeout = SpectrometerConstants.DEFAULT_TIMEOUT;
        // DEFAULT_TIMEOUT is a mutable static shared by all code. It is cut to 100 so the 400 ms
        // sleep spans several timeouts, and the finally block restores it for later tests.
        SpectrometerConstants.DEFAULT_TIMEOUT = 100;
        int port = ToolsTest.freePort();
        SpectrometerServerHandler server = new SpectrometerServerHandler(port, "127.0.0.1");
        try {
            assertTrue(server.startListener());
            Thread.sleep(400);
            TCPClient client = new TCPClient("127.0.0.1", port);
            assertTrue(client.connect());
            assertNotNull(client.sendRequest(0, 0));
            client.disconnect();
        } finally {
            server.stopServer();
            SpectrometerConstants.DEFAULT_TIMEOUT = timeout;
        }
    }

    @Test
    public void aBrokenAnswerFailsTheRequestAfterItsRetries() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try (ServerSocket listen = server; Socket socket = listen.accept()) {
                byte[] buffer = new byte[1000];
                // Each read from the client gets a two-byte reply, and the loop ends when the
                // client closes.
                while (socket.getInputStream().read(buffer) > 0) {
                    socket.getOutputStream().write(new byte[]{0, 0});   // no start byte 47
                }
            } catch (IOException ex) {
                // client gone
            }
        });
        TCPClient client = connect(server.getLocalPort());
        try {
            client.sendRequest(0, 0);
            fail("a broken answer passed as a response");
        } catch (TFCompException ex) {
            // sendRequest must throw TFCompException rather than return, and the first description
            // line names the failed transaction.
            assertEquals("Executing transaction failed", ex.getMessageDescription()[0]);
        }
        client.disconnect();
    }

    @Test
    public void bufferedSpectraCountAbove127IsReadWhole() throws Exception {
        TCPClient client = StandInFixture.client();
        ImageSnapshot snap = client.getsnapshot();
        snap.getSpectrometerImage().setFirstPixel(0);
        snap.getSpectrometerImage().setNumberPixels(10);
        // (byte) 130 holds -126, so code that treats the count as signed would see a negative
        // number. The 2048-pixel measurement that follows must still arrive with its full length.
        snap.getSpectrometerImage().setNumSpectra((byte) 130);
        assertNotNull(client.sendRequest(35, 0));
        snap.getSpectrometerImage().setNumberPixels(2048);
        assertNotNull(client.sendRequest(12, 0));
        assertEquals(2048, snap.getSpectrometerImage().getSpectrum().length);
    }

    @Test
    public void usbConnectsAgainAfterDisconnectAndCountsItsPackets() {
        USBClient usb = USBClient.getInstance();
        // Connects and disconnects first, so the assertion covers a reconnect; the result of the
        // first connect is ignored.
        usb.connect();
        usb.disconnect();
        assertTrue(usb.connect());
        assertNotNull(usb.sendRequest(0, 0));

        byte[] first = {(byte) 0xA1, (byte) 0xA0, 1, 2, 12, 0, 0, 4, 1, 2, 3, 4};
        byte[] second = {(byte) 0xA1, (byte) 0xA0, 2, 2, 12, 0, 0, 4, 5, 6, 7, 8};
        // Joins two 12-byte packets into one 24-byte buffer, so isTransmissionFull is checked on
        // input that holds more than one packet.
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        USBPacket packet = new USBPacket();
        assertTrue(packet.isTransmissionFull(both));
    }
}
