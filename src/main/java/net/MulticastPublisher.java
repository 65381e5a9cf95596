/*
 * Sends a fixed four-byte request over UDP to the configured multicast group and port, and does
 * not wait for any reply. The socket, group address and packet are built once in init, and each
 * sendRequest resends the same packet. After close clears the socket, the next sendRequest builds
 * all three again.
 */
package net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Category;

import tfcomp.utils.Handler;

public class MulticastPublisher {

    private static final Category m_cat = Category.getInstance(MulticastPublisher.class);
    private DatagramSocket m_socket;
    private InetAddress m_group;
    /**
     * Start byte, function value 101, then the two termination bytes; one static copy is shared by
     * all instances and is never changed.
     */
    private static final byte[] m_buffer = new byte[]{SpectrometerConstants.MESSAGE_START, 101,
        SpectrometerConstants.TERMINATION[0], SpectrometerConstants.TERMINATION[1]};
    private DatagramPacket m_packet;

    public MulticastPublisher() {
        init();
    }

    private void init() {
        try {
            m_socket = new DatagramSocket();
            m_group = InetAddress.getByName(SpectrometerConstants.MULTICAST_GROUP);
            m_packet = new DatagramPacket(m_buffer, m_buffer.length, m_group, SpectrometerConstants.MULTICAST_PORT);
        } catch (Exception ex) {
            m_cat.error("Problem sending a multicast packet", ex);
        }
    }

    public boolean sendRequest() {
        boolean ret = false;
        try {
            // If init fails again, m_socket stays null and send throws, which the catch reports as
            // false.
            if (m_socket == null) {
                init();
            }
            m_socket.send(m_packet);
            ret = true;
        } catch (Exception ex) {
            m_cat.error("Problem sending datagram", ex);
        }
        return ret;
    }

    public void close() {
        if (m_socket != null && !m_socket.isClosed()) {
            m_socket.close();
            m_socket = null;
        }
    }

    public static void main(String[] arg) {
        Handler.instance().configureLog();
        MulticastPublisher publisher = new MulticastPublisher();
        if (publisher.sendRequest()) {
            System.out.println("Sent request success...");
        } else {
            System.out.println("Problemk sending request...");
        }
    }
}
