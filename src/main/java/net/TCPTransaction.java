/*
 * Runs one request/response exchange over a MasterConnection's TCPTransport. Callers set a request
 * and a connection, then call execute(), which connects if needed, writes the request and reads
 * the reply under a lock on the transport, retrying on failure, optionally closes the connection,
 * and advances a transaction ID shared by every instance; getResponse() then returns the reply.
 */
package net;

import org.apache.log4j.Category;

import tfcomp.utils.TFCompException;

/**
 * Denotes a request/response transaction. The response is available through
 * <tt>getResponse()</tt> after <tt>execute()</tt> has completed.
 *
 */

public class TCPTransaction implements Transaction {

	private final static Category m_cat = Category.getInstance(TCPTransaction.class);
	
	/**
	 * Static, so all transactions share one counter; each successful execute() advances it,
	 * wrapping from MAX_TRANSACTION_ID back to 0.
	 */
	private static int c_TransactionID = SpectrometerConstants.DEFAULT_TRANSACTION_ID;

	private MasterConnection m_Connection;
	private TCPTransport m_IO;

	private DataRequest m_Request;
	private DataResponse m_Response;

	private boolean m_Reconnecting = SpectrometerConstants.DEFAULT_RECONNECTING;
	private int m_Retries = SpectrometerConstants.DEFAULT_RETRIES;

	// Constructors

	/**
	 * Creates a new <tt>Transaction</tt> instance.
	 */
	public TCPTransaction() {
	}

	public TCPTransaction(MasterConnection con) {
		setConnection(con);
	}

	/**
	 * Creates a new <tt>Transaction</tt> instance for outgoing (request)
	 * messages.
	 *
	 * @param request a <tt>DataRequest</tt> instance.
	 */
	public TCPTransaction(DataRequest request) {
		// Leaves the connection null, so setConnection must be called before execute() or
		// assertExecutable rejects the transaction.
		setRequest(request);
	}

	public void setConnection(MasterConnection con) {
		m_Connection = con;
		// The transport is captured here, so execute() reads and writes through the transport the
		// connection held at this point.
		m_IO = con.getTransport();
	}

	/**
	 * Sets the request that is sent when <tt>execute()</tt> is called.
	 *
	 * @see TCPTransaction#execute()
	 */
	public void setRequest(DataRequest req) {
		m_Request = req;
	}

	public DataRequest getRequest() {
		return m_Request;
	}

	public DataResponse getResponse() {
		return m_Response;
	}

	public int getTransactionID() {
		return c_TransactionID;
	}

	public void setRetries(int retries) {
		m_Retries = retries;
	}

	public int getRetries() {
		return m_Retries;
	}

	public void setReconnecting(boolean b) {
		m_Reconnecting = b;
	}

	public boolean isReconnecting() {
		return m_Reconnecting;
	}
	
	public void setCheckingValidity(boolean b) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean isCheckingValidity() {
		return true;
	}

	public void execute() throws TFCompException {

		assertExecutable();

		// A failed connect is logged and rethrown as TFCompException before any write is
		// attempted.
		if (!m_Connection.isConnected()) {
			try {
				m_Connection.connect();
			} catch (Exception ex) {
				m_cat.error("Connection failed", ex);
				throw new TFCompException("Connecting failed", "Please check log file", "Operation aborted");
			}
		}

		int retryCounter = 0;
		// The counter runs from 0 to m_Retries inclusive, so m_Retries of 2 gives three attempts;
		// the exception from the last attempt is replaced by a TFCompException.
		while (retryCounter <= m_Retries) {
			try {
				// Locking the transport keeps another thread's request from slipping between this
				// write and its matching read.
				synchronized (m_IO) {
					//write, read
					m_IO.writeMessage(m_Request);
					m_Response = m_IO.readResponse();
				}
				break;//success
			} catch (Exception ex) {
				if (retryCounter == m_Retries) {
					throw new TFCompException("Executing transaction failed", "(tried " + m_Retries + " times)", "");
				} else {
					retryCounter++;
				}
			}
		}

		// Closing here makes the next execute() find the connection disconnected and reconnect
		// first.
		if (isReconnecting()) {
			m_Connection.close();
		}

		toggleTransactionID();
	}

	private void assertExecutable() throws TFCompException {
		if (m_Request == null || m_Connection == null) {
			throw new TFCompException("Assertion failed", "Transaction not executable", "Aborting operation");
		}
	}

	private void toggleTransactionID() {
		if (isCheckingValidity()) {
			if (c_TransactionID == SpectrometerConstants.MAX_TRANSACTION_ID) {
				c_TransactionID = 0;
			} else {
				c_TransactionID++;
			}
		}
	}

}
