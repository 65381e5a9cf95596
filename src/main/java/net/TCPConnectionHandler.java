package net;

import org.apache.log4j.Category;

public class TCPConnectionHandler implements Runnable {
	private static Category m_cat = Category
			.getInstance(TCPConnectionHandler.class);

	private TCPSlaveConnection m_connection;

	private TCPTransport m_transport;

	// flag determining whether handler should continue to handle incoming
	// requests or be stopped asked (e.g. on shutdown).
	private boolean m_keepGoing;

	public TCPConnectionHandler(TCPSlaveConnection con) {

		setConnection(con);

	}// constructor

	/**
	 * Sets the connection to be handled by this handler. It automatically
	 * creates an appropriate transport instance.
	 * 
	 * @param con
	 *            a <tt>TCPSlaveConnection</tt> instance.
	 */
	public void setConnection(TCPSlaveConnection con) {
		m_connection = con;
		m_transport = m_connection.getTransport();
		m_keepGoing = true;
	}// setConnection
	
	/**
	 * This call attempts to stop the handler.
	 */
	public void stopHandler(){
		m_keepGoing = false;
	}

	public void run() {
		DataRequest req = null;
		DataMessageImpl res = null;
		try {
			do {
				try {
					req = m_transport.readRequest();
					res = req.createResponse();
				}
				catch (Exception ex) {
					m_cat.error("Problem reading request", ex);
					// Build Exception Response
					if (req == null) {
						// Guess request
						req = new DataRequest();
					}
					// Create Exception Response (exception code 1)
					res = req.createExceptionResponse((byte) 1);
				}
				m_transport.writeMessage(res);

			} while (m_keepGoing);

		}
		catch (Exception ex) {
			m_cat.error("TCPConnectionHandler: run", ex);
		}
		finally {
			try {
				m_connection.close();
			}
			catch (Exception ex2) {
			}
		}
	}// run


}
