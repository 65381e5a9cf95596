package usb;

import net.DataRequest;
import net.DataResponse;
import net.SpectrometerConstants;
import net.Transaction;

import org.apache.log4j.Category;

import tfcomp.utils.TFCompException;

/**
 * Runs one request and response exchange over a USBTransport. execute first checks that a request
 * and a connection exist and reconnects if the connection is down or device 0 is closed. It then
 * attaches the target device's snapshot to the request, writes it and reads the response while
 * holding the transport's lock. Failures are retried, and a TFCompException is thrown after the
 * last attempt. The transaction ID counter is static, so every instance advances the same counter
 * after each executed exchange.
 */
public class USBTransaction implements Transaction {
   private static final Category m_cat = Category.getInstance(USBTransaction.class);
   /**
    * Shared by all transactions; toggleTransactionID wraps it from MAX_TRANSACTION_ID back to 0.
    */
   private static int c_TransactionID=SpectrometerConstants.DEFAULT_TRANSACTION_ID;

   private boolean m_Reconnecting=SpectrometerConstants.DEFAULT_RECONNECTING;
   private int m_Retries=SpectrometerConstants.DEFAULT_RETRIES;

   private DataRequest m_Request;
   private DataResponse m_Response;
   private final USBTransport m_IO;
   private int m_currentDeviceIndex;

  public USBTransaction(USBTransport trans) {
      m_IO=trans;
  }

  public void setRequest(DataRequest req) {
      m_Request=req;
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
      m_Retries=retries;
  }

  public int getRetries() {
      return m_Retries;
  }
  /**
   * Only the getter is usable. It always returns true, so the transaction ID always advances.
   */
  public void setCheckingValidity(boolean checkingValidity) {
        throw new UnsupportedOperationException("Not supported yet.");
  }

  public boolean isCheckingValidity() {
        return true;
  }

  public void setReconnecting(boolean reconnecting) {
      m_Reconnecting=reconnecting;
  }

  public boolean isReconnecting() {
      return m_Reconnecting;
  }

  public void setDeviceIndex(int devIndex){
    m_currentDeviceIndex=devIndex;
  }

  public void execute() throws TFCompException {
      assertExecutable();

      //
      // Make sure we reconnect to the port first in case it is not open.
      //
      m_IO.setDeviceIndex(m_currentDeviceIndex);
      if(!m_IO.getConnection().isConnected()
          || !m_IO.getConnection().isUSBOpen(0)) {
          try {
             // Reconnection is attempted once. Any exception turns into a TFCompException and the
             // exchange is not attempted.
             m_IO.getConnection().connectUSB();
              
          } catch(Exception ex) {
              m_cat.error("Connection failed",ex);
              throw new TFCompException("Connecting failed","Please check log file","Operation aborted");
          }
      }
      
      // If the reconnect still leaves the link down or device 0 closed, execute returns without
      // error and m_Response keeps its previous value.
      if (m_IO.getConnection().isConnected()
          && m_IO.getConnection().isUSBOpen(0)) {
          int retryCounter=0;
          // Runs up to m_Retries + 1 attempts: with 2 retries, attempts 0, 1 and 2 are made before
          // the exception.
          while (retryCounter<=m_Retries) {

              try {
                  // Holding the transport's lock keeps another thread's write from landing between
                  // this write and its read.
                  synchronized (m_IO) {
                    // attach the device snapshot:
                    m_Request.setImage(m_IO.getConnection().getSnapshot(m_currentDeviceIndex));
                    m_IO.writeMessage(m_Request);
                    m_Response=m_IO.readResponse();
                  }
                  break;
              } catch (Exception ex){
                  m_cat.warn("Transaction attempt " + retryCounter + " failed", ex);
                  if (retryCounter == m_Retries) {
                      throw new TFCompException("Executing transaction failed", "(tried " + m_Retries + " times)", "");
                  }
                  retryCounter++;
              }
          }
          // In reconnecting mode device 0 is closed after each exchange, so the next execute
          // reopens the connection.
          if (isReconnecting()) {
              m_IO.getConnection().close(0);
          }
          // Reached only after a successful attempt, so failed transactions do not advance the ID.
          toggleTransactionID();

      }


  }
    private void assertExecutable() throws TFCompException {
        if (m_Request == null || m_IO.getConnection() == null) {
            throw new TFCompException("Assertion failed",
                                       "Transaction not executable",
                                       "Aborting operation");
        }
    }

  private void toggleTransactionID() {
      if (isCheckingValidity()) {
          if (c_TransactionID==SpectrometerConstants.MAX_TRANSACTION_ID) {
              c_TransactionID=0;
          } else {
              c_TransactionID++;
          }
      }
  }

}
