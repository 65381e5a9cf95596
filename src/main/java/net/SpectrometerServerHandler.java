/*
 * Runs a TCP listener on a configured port and address and keeps it alive. startListener builds a
 * TCPMasterListener and, on the first call only, a daemon monitor thread that polls it once a
 * second and calls startListener again whenever the listener has stopped listening. stopServer
 * clears the shared volatile flag that ends the monitor loop, then stops and drops the current
 * listener. Port and address queries report values only while a listener is present and listening.
 */
package net;

import java.net.InetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * The class which handles the incoming TCP/IP Client connections
 *
 */
public class SpectrometerServerHandler {
	private static final Category m_cat = Category
			.getInstance(SpectrometerServerHandler.class);
	
	
	// default Port to be used
	private int m_port = SpectrometerConstants.DEFAULT_PORT;

	private InetAddress addr;

	private volatile boolean m_keepListening;

	private ListenerMonitor m_listenerMonitor;

	TCPMasterListener m_listener = null;

	public SpectrometerServerHandler(int port, String address) {
		m_port = port;
		initAddress(address);
	}

	/**
	 * A blank address binds to the local host; if resolution fails the error is only logged and
	 * addr stays null, and that null is then passed on to the listener.
	 */
	private void initAddress(String address_) {
		try {
			if (StringUtils.isNotBlank(address_)) {
				addr = InetAddress.getByName(address_);
			} else {
				// will take local host
				addr = InetAddress.getLocalHost();
			}
		} catch (Exception e) {
			// this must not happen
			m_cat.error("Cannot resolve the address " + address_, e);
		}
	}

	public boolean startListener() {
		boolean success = true;
		try {
			// Each call, including restarts from the monitor, replaces m_listener with a new
			// listener whose thread pool holds 3 handler threads.
			m_listener = new TCPMasterListener(3, addr);
			m_listener.setPort(m_port);
			m_listener.start();
			// keep the monitor running until the server is stopped
			m_keepListening = true;

			// The null check keeps restarts from spawning a second monitor, since the monitor
			// itself calls this method.
			if (m_listenerMonitor == null) {

				m_listenerMonitor = new ListenerMonitor(this);
				Thread thread_ = new Thread(m_listenerMonitor,
						"PM Modbus Listener Monitor");
				thread_.setDaemon(true);
				thread_.start();
			}

		} catch (Throwable th) {
			m_cat.error("Problem starting PM Modbus Listener or monitor", th);
			success = false;
		}
		return success;
	}

	public void stopServer() {
		m_keepListening = false;
		if (m_listener != null) {
			m_listener.stop();
			m_listener = null;
		}
	}

	public boolean isAlive() {

		return (m_listener != null && m_listener.isListening());
	}

	/**
	 * Returns 0 while no listener is running, even though m_port holds the configured port from
	 * the constructor.
	 */
	public int getPort() {
		int ret = 0;
		if (isAlive()) {
			ret = m_listener.getPort();
		}
		return ret;
	}

	public InetAddress getAddress() {
		InetAddress ret = null;
		if (isAlive()) {
			ret = m_listener.getHostAddress();
		}
		return ret;
	}

	class ListenerMonitor implements Runnable {

		SpectrometerServerHandler s_handler;

		ListenerMonitor(SpectrometerServerHandler handler_) {
			s_handler = handler_;
		}

		public void run() {
			while (m_keepListening) {
				try {
					if (m_listener != null) {
						if (!m_listener.isListening()) {
							// restart listener
							if (s_handler != null) {
								s_handler.startListener();
								Thread.sleep(1000);
							}
						} else {
							// everything is fine
							Thread.sleep(1000);
						}
					}
				} catch (Throwable th) {
					m_cat.error("Modbus Listener monitor threads problem", th);
				}
			}

		}
	}

	// test main for standalone
	public static void main(String[] arg) {
		SpectrometerConstants.configureLog("log_config.properties");
		SpectrometerServerHandler handler = new SpectrometerServerHandler(
				SpectrometerConstants.DEFAULT_PORT, null);
		handler.startListener();
	}
}
