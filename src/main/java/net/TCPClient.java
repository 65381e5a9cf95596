package net;

import dialog.MessageConsumer;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import procimg.ImageSnapshot;
import procimg.SystemImage;

import tfcomp.utils.TFCompException;

/**
 * The functionality to create generation handling of data structures in order
 * to simplify interface
 *
 */
public class TCPClient implements SpectrometerClient, Reconnectable {
	
	private static final Category m_cat = Category.getInstance(TCPClient.class);

	// The connection to the slave
	private MasterConnection m_Connection;

	// Address of the slave we talk to.
	private InetAddress m_SlaveAddress;

	// the transaction used to exchange requests and responses
	private TCPTransaction m_Transaction;

	private boolean m_Reconnecting = false;

	// only created once
	private DataRequest m_request;

	// need to ensure that the log is configured only once
	static boolean isLogConfigured;

	private String m_addr;

	private int m_port;

	private int m_specIndex;

	// flag to ensure that we created SystemImage
	private boolean m_isRegistered;

	/**
	 * An address of null or "0" means this host. The index must be assigned before
	 * prepareConnection, because MasterConnection is built with it.
	 */
	public TCPClient(String addr, int port) throws TFCompException {
		try {
			if (!isLogConfigured) {
				configureLog();
			}
			this.m_port = port;

			if (addr == null || addr.equals("0")) {
				// take local host
				addr = InetAddress.getLocalHost().getHostAddress();
			}
			// assign unique index
			assignIndex();
			m_addr = addr;
			prepareConnection();
		} catch (UnknownHostException ex) {
			m_cat.error("Problem starting connection to the client", ex);
			throw new TFCompException("TCPClient",
					"Cannot connect to the master", "IP address=" + addr + ":"
							+ "port=" + port);
		}
	}

	public ImageSnapshot getsnapshot() {
		ImageSnapshot image = null;
		if (m_Connection != null) {
			image = m_Connection.getSnapshot();
		}
		return image;
	}

	/**
	 * This function creates the master-slave connection.
	 */
	private void prepareConnection() throws UnknownHostException {
		m_SlaveAddress = InetAddress.getByName(m_addr);
		m_Connection = new MasterConnection(m_SlaveAddress, m_specIndex);

		// Port 0 keeps MasterConnection's own default port.
		if (m_port != 0) {
			m_Connection.setPort(m_port);
		}
		m_cat.info("Created connection:" + m_Connection.getAddress().getHostName());
		m_request = new DataRequest();

	}

	/**
	 * The internal index is used as slave ID. Generated locally and thereafter
	 * assigned to the spectrometer
	 */
	private void assignIndex() {
		// The index is the count of TCP spectrometers registered so far. With two already
		// registered, this client gets index 2. Registration itself happens only later, in
		// checkRegistration.
		m_specIndex = SystemImage.getInstance().getNumberSpectrometers(SystemImage.TCP_CONNECTED);
	}

	/**
	 * Ignored while not connected, so call this after connect().
	 */
	public void setMessageConsumer(MessageConsumer msg) {
		if (m_Connection != null && m_Connection.isConnected()) {
			m_Connection.setMessageConsumer(msg);
		}
	}

	/**
	 * Configures the Log4j log file
	 */
	private void configureLog() {
		// The static flag makes the log configuration run once per JVM for all clients.
		if (!isLogConfigured) {
			String log_config_file = System.getProperty("user.dir")
					+ File.separator + "log" + File.separator
					+ "log_config.properties";
			PropertyConfigurator.configure(log_config_file);

		}
		isLogConfigured = true;

	}

	/**
	 * Connect
	 *
	 * @return true if success
	 */
	public boolean connect() {
		boolean ret = true;

		try {
			if (m_Connection != null && !m_Connection.isConnected()) {
				// Connect to the slave
				m_Connection.setConnectionTimeout(0);
				m_Connection.connect();
				// Each successful connect gets a new transaction. sendRequest requires this,
				// because m_Transaction is null before connect and after disconnect.
				m_Transaction = new TCPTransaction(m_Connection);
				m_Transaction.setReconnecting(m_Reconnecting);
				// Registration needs the snapshot owned by the connection, so it can only happen
				// here, after connecting.
				checkRegistration();
			}

		} catch (Exception ex) {
			m_cat.error("Problem connecting to  server", ex);
			ret = false;
		}
		return ret;
	}

	/**
	 * Disconnect
	 */
	public void disconnect() {
		if (m_Connection != null && m_Connection.isConnected()) {
			m_Connection.close();
		}
		m_Transaction = null;
	}

	/**
	 * GetConnectionPoint: Get the IP:Port connection
	 *
	 * @return address
	 */
	public String GetConnectionPoint() {
		String ret = null;
		if (m_Connection != null && m_Connection.isConnected()) {
			ret = m_Connection.getAddress().getHostAddress();
			ret = ret + ":" + String.valueOf(m_Connection.getPort());
		}
		return ret;
	}

	/**
	 * It tests the connection of the system
	 */
	public boolean isClientConnected() {
		return (m_Connection != null && m_Connection.isConnected());
	}

	/**
	 * Ensure that we have created snapshot to find the spectrometer image -
	 */
	private void checkRegistration() {
		if (!m_isRegistered) {
			// we do this only in potential disconnected case
			ImageSnapshot sh = this.getsnapshot();
			if (sh != null) {
				SystemImage.getInstance().addSnapshot(sh, m_specIndex, SystemImage.TCP_CONNECTED);
				m_isRegistered = true;
			}

		}
	}

	/**
	 * It is a kind of unification of all functionalities These are needed to
	 * hide the restrications of Modbus style functions which are easily
	 * erroenous
	 */

	public synchronized DataResponse sendRequest(int id, int devNum) {

		if (!m_isRegistered) {
			checkRegistration();
		}
		// The single request object is reused for every call. The method is synchronized so
		// concurrent callers cannot overwrite its function code mid-transaction.
		m_request.setFunctionCode(id);

		m_Transaction.setRequest(m_request);
		// perform the transaction
		m_Transaction.execute();
		DataResponse resp = m_Transaction.getResponse();
		return resp;
	}

	public int getNumSpectrometers() {
		// Well this is good question - how to give the total count of
		// spectrometers that are on this node
		return 1;
	}

	/**
	 * Waits 10 s, then rebuilds the connection while keeping the old snapshot. Makes up to 3
	 * connect attempts, and on the first success replays the previous device settings.
	 */
	public synchronized boolean reconnect() {
		boolean ret = false;
		m_cat.info("Trying to reconnect");
		int conn_delay = 10000;
		int max_attempts = 3;
		int counter = 0;
		// for safety close the socket
		disconnect();
		// sleep for 10 sec
		try {

			Thread.sleep(conn_delay);
			// Take the snapshot before prepareConnection replaces m_Connection. Otherwise the old
			// state is lost.
			ImageSnapshot image = m_Connection.getSnapshot();
			prepareConnection();
			// sets back the image
			m_Connection.updateImage(image);

		} catch (InterruptedException | UnknownHostException ex) {
			m_cat.warn("Error reconnecting", ex);

		}

		while (counter < max_attempts) {
			try {
				ret = connect();
			} catch (Exception ex) {
				m_cat.warn("reconnect was interupted");
			} finally {
				counter++;
				if (ret) {
					// Forces the loop to end after the first success.
					counter = max_attempts;
					m_cat.info("Resettting original conditions");
					resetOriginalConditions();

				}
			}

		}
		return ret;
	}

	/**
	 * Resends settings taken from the snapshot, with a 100 ms pause between requests. Integration
	 * time is rewritten only when above 10. Trigger, strobe and frequency are resent only when
	 * trigger type 1 and strobe enable are both set. An interrupt abandons the remaining steps.
	 */
	private void resetOriginalConditions() {

		try {
			// reset conditions which at least were connected ...
			this.sendRequest(SpectrometerConstants.READ_FIRMWARE_VERSION, 0);

			Thread.sleep(100);
			// single spectrum measurement
			this.sendRequest(SpectrometerConstants.READ_SPECTRUM, 0);

			ImageSnapshot image = m_Connection.getSnapshot();

			int intTime = image.getSpectrometerImage().getInttime();
			if (intTime > 10) {
				Thread.sleep(100);
				this.sendRequest(SpectrometerConstants.WRITE_INT_TIME, 0);
			}

			Thread.sleep(100);
			this.sendRequest(SpectrometerConstants.READ_SPECTRUM, 0);

			if (image.getSpectrometerImage().istempCorrection()) {
				// was on
				Thread.sleep(100);
				this.sendRequest(SpectrometerConstants.WRITE_DARK_CORR, 0);
			}
			if (image.getSpectrometerImage().isNLCorrection()) {
				Thread.sleep(100);
				this.sendRequest(SpectrometerConstants.WRITE_NL_CORRECTION_STATUS, 0);
			}

			// the external trigger was on
			if (image.getTrigger().getTriggerType() == 1
					&& image.getTrigger().isStrobeEnable()) {
				Thread.sleep(100);
				this.sendRequest(SpectrometerConstants.WRITE_EXTERNAL_TRIG, 0);

				Thread.sleep(100);
				this.sendRequest(SpectrometerConstants.SET_SINGLE_STROBE, 0);
				Thread.sleep(100);
				this.sendRequest(SpectrometerConstants.SET_MEAS_FREQUENCY, 0);
			}

		} catch (InterruptedException ex) {
			m_cat.warn("interruptesd", ex);
		}
	}

}
