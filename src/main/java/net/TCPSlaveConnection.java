package net;

import procimg.ImageSnapshot;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * Represents a connection handled by a slave.
 */
public class TCPSlaveConnection {

	private static Category m_cat = Category.getInstance(TCPSlaveConnection.class);

	private Socket m_socket;

	private boolean m_connected;

	private TCPTransport m_transport;

	private int m_timeout = SpectrometerConstants.DEFAULT_TIMEOUT;

	/**
	 * Constructs a slave connection handler with the given socket.
	 * 
	 * @param socket
	 *            a socket.
	 * @throws IllegalStateException
	 *             if the socket streams cannot be prepared.
	 */
	public TCPSlaveConnection(Socket socket) {
		try {
			setSocket(socket);
		} catch (java.io.IOException ex) {
			m_cat.error("TCPSlaveConnection::Socket invalid",ex);
			throw new IllegalStateException("TCPSlaveConnection::Socket invalid");
		}
	}

	public int getTimeout() {
		return m_timeout;
	}

	public void setTimeout(int timeout) {
		m_timeout = timeout;
		try {
			m_socket.setSoTimeout(m_timeout);
		} catch (IOException ex) {
			m_cat.error("TCPSlaveConnection::problem setting timeout", ex);
		}
	}

	/**
	 * Sets the socket this connection handler is dealing with.
	 * 
	 * @param socket
	 *            an open socket.
	 * @throws IOException
	 *             if the socket streams cannot be prepared.
	 */
	private void setSocket(Socket socket) throws IOException {
		m_socket = socket;
		if (m_transport == null) {
			m_transport = new TCPTransport(m_socket);
			// the slave answers from its own image, as master of its data
			ImageSnapshot image = new ImageSnapshot(0);
			image.getFlashImage().setMaster(true);
			image.getSpectrometerImage().setMaster(true);
			m_transport.setImage(image);
		} else {
			m_transport.setSocket(m_socket);
		}

		m_connected = true;
	}// setSocket

	/**
	 * Closes this connection.
	 */
	public void close() {
		if (m_connected) {
			try {
				m_transport.close();
				m_socket.close();
			} catch (IOException ex) {
				m_cat.error("TCPSlaveConnection::problem closing connection", ex);
			}
			m_connected = false;
		}
	}// close

	/**
	 * Returns the currently associated transport for this connection.
	 * 
	 * @return a TCPTransport.
	 */
	public TCPTransport getTransport() {
		return m_transport;
	}

	/**
	 * Returns the port used by this connection.
	 * 
	 * @return the port as an <tt>int</tt>.
	 */
	public int getPort() {
		return m_socket.getLocalPort();
	}// getPort

	/**
	 * Returns the <tt>InetAddress</tt> being used by this slave connection.
	 * 
	 * @return the local <tt>InetAddress</tt>.
	 */
	public InetAddress getAddress() {
		return m_socket.getLocalAddress();
	}// getAddress

	/**
	 * Tests if this <tt>TCPSlaveConnection</tt> is currently connected.
	 * 
	 * @return true if connected, false otherwise.
	 */
	public boolean isConnected() {
		return m_connected;
	}// isConnected
}// class TCPSlaveConnection
