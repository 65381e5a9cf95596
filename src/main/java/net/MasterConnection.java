package net;

import dialog.MessageConsumer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Category;

import procimg.ImageSnapshot;

/**
 * One TCP link to a slave together with the image snapshot that holds that slave's data.
 */
public class MasterConnection {

    private static final Category m_cat = Category.getInstance(MasterConnection.class);
    /** Tcp socket */
    private Socket m_socket;
    /** Timeout value in milliseconds for read */
    private int m_timeout = SpectrometerConstants.DEFAULT_TIMEOUT;
    /** Connectivity status */
    private boolean m_connected; //false by initialization
    /**IP address of the slave*/
    private InetAddress m_address;
    /**Port number of the slave*/
    private int m_port = SpectrometerConstants.DEFAULT_PORT;
    /**Transport object used for reading<->writing to the slave*/
    private TCPTransport m_transport;
    /**Index of the slave*/
    private final int m_index;
    /**Updated isamge from the given slave*/
    private ImageSnapshot m_snapshot;

    /**
     * Constructor
     * @param adr address of the slave
     * @param index index of the slave
     */
    public MasterConnection(InetAddress adr, int index) {
        m_address = adr;
        m_index = index;
        // A snapshot exists from construction, so getSnapshot returns null only after
        // updateImage(null).
        initImage();
    }

    /**
     * Connect to the slave
     * @throws Exception if the connection cannot be set up
     */
    public synchronized void connect() throws Exception {
        // Does nothing while connected; after close it opens a new socket and reuses the existing
        // transport.
        if (!m_connected) {
            m_socket = new Socket(m_address, m_port);
            // The timeout is applied to each new socket here; setConnectionTimeout only stores the
            // value for the next connect.
            setTimeout(m_timeout);
            m_socket.setReceiveBufferSize(SpectrometerConstants.MAX_MESSAGE_LENGTH);
            m_socket.setSendBufferSize(SpectrometerConstants.MAX_MESSAGE_LENGTH);
            prepareTransport();
            // The flag is set only after every step succeeds; if one throws, the exception
            // propagates and the connection stays marked as not connected.
            m_connected = true;
        }
    }
    /**
     * Set a given message consumer to the transport of choice
     * @param cons
     * @return boolean true if the consumer was set
     */
    public boolean setMessageConsumer(MessageConsumer cons) {
        boolean ret = false;
        // Returns false before the first connect and after close.
        if (m_connected && m_transport != null) {
            m_transport.setMessageConsumer(cons);
            ret = true;
        }
        return ret;
    }

    private void initImage() {
        if (m_snapshot == null) {
            m_snapshot = new ImageSnapshot(m_index);
        }
    }

    /**
     * Obtain a snapshot for the slave
     * @return ImageSnapshot
     */
    public ImageSnapshot getSnapshot() {
        return m_snapshot;
    }

    /**
     * Update the slave data with a new snapshot
     * @param image ImageSnapshot
     */
    public void updateImage(ImageSnapshot image) {
        m_snapshot = image;
    }

    /**
     * Close the connection with the slave
     */
    public void close() {
        if (m_connected) {
            try {
                // The transport is closed first; if that throws, the socket close is skipped, but
                // the connection is still marked closed.
                m_transport.close();
                if (m_socket != null) {
                    m_socket.close();
                }
            } catch (IOException ex) {
                m_cat.info("MasterConnection:close()");
            }
            m_connected = false;
        }
    }

    /**
     * Obtain the transport object used to exchange info with the slave
     * @return TCPTransport
     */
    TCPTransport getTransport() {
        return m_transport;
    }

    private void prepareTransport() throws IOException {
        if (m_transport == null) {
            m_transport = new TCPTransport(m_socket);
            // The snapshot is handed over only when the transport is created; later updateImage
            // calls do not reach it.
            m_transport.setImage(m_snapshot);
        } else {
            // On reconnect the existing transport keeps its state and just gets the new socket.
            m_transport.setSocket(m_socket);
        }
    }

    /**
     * Set the timeout for read operation
     * @param timeout int value in milliseconds
     */
    public void setConnectionTimeout(int timeout) {
        m_timeout = timeout;
    }

    private void setTimeout(int timeout) {
        m_timeout = timeout;
        try {
            m_socket.setSoTimeout(m_timeout);
        } catch (IOException ex) {
            m_cat.error("Problem setting timeout", ex);
        }
    }

    public int getPort() {
        return m_port;
    }

    public void setPort(int port) {
        // Port and address changes take effect only at the next connect.
        m_port = port;
    }

    public InetAddress getAddress() {
        return m_address;
    }

    public void setAddress(InetAddress adr) {
        m_address = adr;
    }

    public boolean isConnected() {
        return m_connected;
    }
}
