package net;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

import utils.DataUtils;

/**
 * This Class implements the thread which receives the multicast UDP
 * messages.
 */
public class MulticastReceiver implements Runnable {
	private static final Category m_cat = Category
			.getInstance(MulticastReceiver.class);
	// the message incoming from UDP client
	// which identifies itself with its IP address
	public static final String DATA_RECEIVED = "udp_data_received";

	protected MulticastSocket m_socket;

	protected byte[] m_buff;

	private DatagramPacket m_packet;

	private InetAddress m_group;

	private boolean keepThread = true;

	// property change support for ui notification on new clients
	protected PropertyChangeSupport m_changeSupport;

	List m_responseList = Collections.synchronizedList(new LinkedList());

	/**
	 * The method creates the socket and joins the multicast group. It is called
	 * at the start of UDP listener which runs in separate tread.
	 * @return the result of the operation
	 */
	private boolean createReceiveSocket() {
		boolean ret = true;
		try {
			m_socket = new MulticastSocket(
					SpectrometerConstants.MULTICAST_PORT);

			m_socket.setSoTimeout(15000);

			m_group = InetAddress.getByName(SpectrometerConstants.MULTICAST_GROUP);
			m_socket.joinGroup(m_group);

			m_buff = new byte[1600];
			m_packet = new DatagramPacket(m_buff, m_buff.length);
		} catch (Exception ex) {
			m_cat.error("Problem creating socket", ex);
			ret = false;
		}
		return ret;
	}

	/**
	 * This method reads the elements from the buffer of responses each holding
	 * the IP address of the client who responded to broadcast.
	 * @return String representing the node replying to broadcast
	 */
	public String getResponse() {
		String ret = null;

		if (!m_responseList.isEmpty()) {
			ret = (String) m_responseList.remove(0);
		}
		return ret;
	}

	/**
	 * Sets the flag to stop the thread. The flag is checked after each
	 * receive or socket timeout and then the thread will break
	 */
	public void stopThread() {
		keepThread = false;
		// second mechanism: immediately break the thread by forcing an
		// exception
		cleanSocket();

	}

	/**
	 * Called when exception occurs and we don't want to wait . This forces an
	 * exception on the receive to break the thread
	 */
	private void cleanSocket() {
		try {
			if (m_socket != null && !m_socket.isClosed()) {
				m_socket.leaveGroup(m_group);
				m_socket.close();
			}
		} catch (IOException io) {
			m_cat.error("Problem cloasing socket", io);
		}
	}

	/**
	 * The running thread contatining receive message routine.
	 * The message received usually contains the IP address of the socket
	 * broadcasting
	 */
	public void run() {
		try {
			keepThread = true;
			if (createReceiveSocket()) {
				while (keepThread) {
					try {
						m_socket.receive(m_packet);
					} catch (SocketTimeoutException se) {
						// this is not a problem
						m_cat.warn("socket Timeout - no problem");
						continue;
					} catch (SocketException ex) {
						// this is a problem - probably the socket is closed and we 
						// better break the thread
						m_cat.warn("socket Exception - stopping the thread");
						return;
					}

					byte data[] = m_packet.getData();
					System.out.println("Received some data");
					// we check if this is the right message - based on the
					// message start code
					
					if (data== null || m_packet.getLength() <=4 || data[0] != SpectrometerConstants.MESSAGE_START){
						   continue;
				    }
				    InetAddress add = m_packet.getAddress();

				    if ((add.equals(InetAddress.getLocalHost())) || (add.isLoopbackAddress())) {
				        // It's local, so we aren't interested in- our own messages enter the game here
				        continue;
				    }
					String add_s = add.getHostAddress();
					System.out.println("Host address= " + add_s);

					// the code follows below is to obtain the string
					String recv_data = DataUtils.toByteString(data, 0, data.length);
					System.out.println("Received packet: " + recv_data);
					int length = DataUtils.registerToUnsignedShort(data, 2);
					String serNum = null;
					if (length > 0 && length < data.length) {
						serNum = new String(data, 4, length);
						System.out.println("Serial Num=" + serNum);
					}
				
					String payload = add_s;
					if (serNum != null){
						payload += "("+serNum +" )";
					}
					// adds the parsed data to the buffer
					m_responseList.add(payload);
					// notify the registered listeners
					firePropertyChange(DATA_RECEIVED, false, true);
				}
			}
		} catch (Exception ex) {
			m_cat.error("Problem receiving the data", ex);
			// close the socket
			cleanSocket();
		}
	}

	/**
	 * Add a PropertyChangeListener to the listener list.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to be added
	 */
	public synchronized void addPropertyChangeListener(
			PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (m_changeSupport == null) {
			m_changeSupport = new PropertyChangeSupport(this);
		}
		m_changeSupport.addPropertyChangeListener(DATA_RECEIVED, listener);
	}

	/**
	 * Report a bound property update to any registered listeners.
	 * 
	 * @param propertyName
	 *            The programmatic name of the property that was changed.
	 * @param oldValue
	 *            The old value of the property.
	 * @param newValue
	 *            The new value of the property.
	 */
	public void firePropertyChange(String propertyName, boolean oldValue,
			boolean newValue) {
		if (m_changeSupport == null) {
			// nobody is listening
			return;
		}
		m_changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
