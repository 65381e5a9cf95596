/*
 * Gives the application a single spectrometer client over USB. connect opens the shared
 * USBConnection and builds one USBTransaction on its transport. sendRequest reuses one
 * DataRequest, setting its function code and target device before running that transaction. The
 * remaining methods ask the connection for its state, its device count and the first device's
 * description. Because the transaction is only created in connect, requests must follow a connect
 * call.
 */
package usb;

import dialog.MessageConsumer;

import java.io.File;

import net.DataRequest;
import net.DataResponse;
import net.SpectrometerClient;
import net.SpectrometerConstants;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class USBClient implements SpectrometerClient {
  private static final Category m_cat = Category.getInstance(USBClient.class);
  /**
   * Both this client and USBTransaction reach the same USBConnection singleton, so connection
   * state is shared between them.
   */
  private final USBConnection m_usbConnect = USBConnection.getInstance();
  private USBTransaction m_transaction;
  /**
   * A single request object is reused for every call, so concurrent sendRequest calls would
   * overwrite each other's function code.
   */
  private final DataRequest m_request = new DataRequest();

  private static USBClient instance_;

  /**
   * Lazy singleton with no synchronization: the first caller creates the instance.
   */
  public static USBClient getInstance() {
    if (instance_ == null) {
      instance_ = new USBClient();
    }
    return instance_;
  }

  private USBClient() {
  }



  public void setMessageConsumer(MessageConsumer msg){
    // The consumer is only attached to an existing transport; before a successful connect this
    // call has no effect.
    if (m_usbConnect != null && m_usbConnect.isConnected()) {
      m_usbConnect.getTransport().setMessageConsumer(msg);
    }
  }

  /**
   * @return boolean
   */
  public boolean connect() {
    boolean ret = false;
    try {
      // Does nothing and returns false when already connected. The transaction is created even if
      // connectUSB reports no devices.
      if (m_usbConnect != null && !m_usbConnect.isConnected()) {
        ret = m_usbConnect.connectUSB();
        m_transaction = new USBTransaction(m_usbConnect.getTransport());
        // With reconnecting off, USBTransaction.execute leaves device 0 open after each request.
        m_transaction.setReconnecting(false);
      }
    } catch (Exception ex) {
      ret = false;
      m_cat.error("Problem connecting to spectrometer", ex);
    }
    return ret;

  }

  public void disconnect() {

    try {
      if (m_usbConnect != null && m_usbConnect.isConnected()) {
        m_usbConnect.getTransport().close();
        // Dropping the transaction means sendRequest fails until connect runs again.
        m_transaction = null;

      }
    } catch (Exception ex) {
      m_cat.error("Problem disconnecting from spectrometer", ex);

    }

  }

  /**
   * @return String
   */
  public String GetConnectionPoint() {
    String ret = null;

    if (m_usbConnect != null && m_usbConnect.isConnected()) {
      // Describes only the first device, and returns null if it is not open.
      ret = m_usbConnect.getDeviceDescriptor(0);
    }

    return ret;
  }


  /**
   * @return boolean
   */
  public boolean isClientConnected() {
    return (m_usbConnect != null) && m_usbConnect.isConnected();
  }

  /**
   * @param id int
   * @param devNum int
   * @return DataResponse
   */
  public DataResponse sendRequest(int id, int devNum) {
    DataResponse resp = null;
    try {
      m_request.setFunctionCode(id);
      m_transaction.setRequest(m_request);
      m_transaction.setDeviceIndex(devNum);
      // Any exception, including one raised when no transaction exists yet, is logged and leads to
      // a null return.
      m_transaction.execute();

      resp = m_transaction.getResponse();

    } catch (Exception ex) {
      m_cat.error("Problem executiong command" + ex.getMessage(), ex);

    }

    return resp;
  }

  public int getNumSpectrometers() {
    int ret = 0;
    if (m_usbConnect != null && m_usbConnect.isConnected()) {
      ret = m_usbConnect.getNumDevices();
    }
    return ret;

  }

  /**
   * Configures log4j from log/log_config.properties under the working directory, then sends one
   * request to device 0 if a connection succeeds.
   */
  public static void main(String[] arg) {
    String log_config_file = System.getProperty("user.dir") + File.separator + "log" +
        File.separator + "log_config.properties";
    PropertyConfigurator.configure(log_config_file);
    USBClient client = USBClient.getInstance();
    if (USBClient.getInstance().connect()) {
      client.sendRequest(SpectrometerConstants.READ_CURRENT_IP, 0);
    }
  }

}
