/*
 * Accepts TCP connections on one port and address in its own thread and hands each accepted
 * socket, wrapped in a TCPConnectionHandler, to a fixed-size thread pool. start launches run on a
 * new thread; stop clears the volatile m_Listening flag and closes the server socket so the
 * blocking accept fails, then joins that thread. When run ends on a socket or I/O failure that
 * stop did not cause, it leaves m_Listening false, which is what SpectrometerServerHandler's
 * monitor polls to restart it.
 */
package net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import net.wimpi.modbus.util.ThreadPool;

import org.apache.log4j.Category;

public class TCPMasterListener implements Runnable {

    private static Category m_cat = Category.getInstance(TCPMasterListener.class);
    /**
     * Static, so the count of accepted connections toward the next garbage collection is shared by
     * every listener instance.
     */
    private static int c_requestCounter = 0;
    private static final int REQUESTS_TOGC = 10;
    private ServerSocket m_serverSocket = null;
    private ThreadPool m_ThreadPool;
    private Thread m_Listener;
    private int m_Port = SpectrometerConstants.DEFAULT_PORT;
    /**
     * Passed as the server socket's backlog, the requested maximum number of pending connections
     * queued before accept takes them.
     */
    private int m_FloodProtection = 5;
    private volatile boolean m_Listening;
    private InetAddress m_Address;
    private String m_connectPoint;

    public TCPMasterListener(int poolsize, InetAddress addr) {

        m_ThreadPool = new ThreadPool(poolsize);
        m_Address = addr;
    }

    public String getConnectPoint(){
        return m_connectPoint;
    }

    public void setPort(int port) {
        m_Port = port;
    }

    public int getPort() {
        return m_Port;
    }

    public InetAddress getHostAddress() {
        return m_Address;
    }

    public void setAddress(InetAddress addr) {
        m_Address = addr;
    }

    public void start() {
        m_Listener = new Thread(this);
        m_Listener.start();
        m_Listening = true;
    }

    public void stop() {
        m_Listening = false;
        try {
            m_serverSocket.close();
            m_Listener.join();
        } catch (Exception ex) {
            m_cat.error("TCPMasterListener::stop", ex);
        }
    }

    public boolean isListening() {
        return m_Listening;
    }

    private void count() {
        c_requestCounter++;
        if (c_requestCounter == REQUESTS_TOGC) {
            System.gc();
            c_requestCounter = 0;
        }
    }

    private void closeServerSocket() {
        try {
            if (m_serverSocket != null) {
                m_serverSocket.close();
            }
        } catch (IOException ex) {
            m_cat.warn("Closing the server socket", ex);
        }
        m_serverSocket = null;
    }

    public void run() {
        try {

            m_serverSocket = new ServerSocket(m_Port, m_FloodProtection,
                    m_Address);
            m_cat.info("Listenening to " + m_serverSocket.toString() +
                    "(Port " + m_Port + ")");
            // DEFAULT_TIMEOUT is 0, which makes accept wait indefinitely, so the timeout branch
            // below only matters if that constant is changed.
            m_serverSocket.setSoTimeout(SpectrometerConstants.DEFAULT_TIMEOUT);
            do {

                Socket incoming;
                try {
                    incoming = m_serverSocket.accept();
                } catch (SocketTimeoutException ex) {
                    continue; // no client within the timeout: keep listening
                }

                // Each client socket reads with a 10000 ms timeout (LONG_TIMEOUT), and Nagle's
                // algorithm is disabled so small replies are sent at once.
                incoming.setSoTimeout(SpectrometerConstants.LONG_TIMEOUT);

                m_connectPoint = incoming.toString();
                m_cat.info("Making new connection " + m_connectPoint);
                incoming.setTcpNoDelay(true);
                if (m_Listening) {

                    m_ThreadPool.execute
                            (new TCPConnectionHandler
                            (new TCPSlaveConnection(incoming)));
                    count();
                } else {
                    // A connection accepted after stop cleared the flag is closed rather than
                    // served.
                    incoming.close();
                }

            } while (m_Listening);
        } catch (SocketException iex) {
            closeServerSocket();
            // A closed socket after stop is the normal shutdown path, so it returns without
            // logging an error.
            if (!m_Listening) {
                return;
            }
            m_cat.error("Socket problem", iex);
            m_serverSocket = null;
            m_Listening = false;
        } catch (IOException e) {
            m_cat.error("Major Modbus connection failure", e);
            closeServerSocket();
            m_Listening = false;
        }
    }
}
