/*
 * Holds the process-wide list of USB devices and moves raw bytes to and from them by index.
 * connectUSB discovers the devices, creates one ImageSnapshot per device registered with
 * SystemImage, and creates the shared USBTransport once. Two boolean arrays, indexed like the
 * device list, remember whether each device is currently set for reading or writing. That way
 * USBUtils.setDirection is called only when the direction changes. Reads poll the device queue
 * until data arrives or a timeout passes, and all failures are logged rather than thrown.
 */
package usb;

import java.util.ArrayList;
import java.util.List;

import net.sf.yad2xx.Device;
import net.SpectrometerConstants;
import net.sf.yad2xx.FTDIException;

import org.apache.log4j.Category;

import procimg.ImageSnapshot;
import procimg.SystemImage;

public class USBConnection {
  private static final Category m_cat = Category.getInstance(USBConnection.class);
  /**
   * The device list, both direction arrays and the snapshot list all use the same device index.
   */
  private List m_deviceList = null;
  private boolean[] m_readConfig = null;
  private boolean[] m_writeConfig = null;
  private boolean m_connected;
  private USBTransport m_transport;
  private static USBConnection instance_;
  /**
   * Snapshots are appended on every successful connectUSB and are never removed.
   */
  private final List<ImageSnapshot> m_Snapshot = new ArrayList<ImageSnapshot>();
  private USBConnection() {

  }

  public static USBConnection getInstance(){
    if (instance_==null){
      instance_=new USBConnection();
    }
    return instance_;
  }
  public ImageSnapshot getSnapshot(int index){
    return m_Snapshot.get(index);
  }

  /**
   * Returns true without rediscovering when already connected, and false only when discovery finds
   * no devices.
   */
  public synchronized boolean connectUSB(){
    boolean ret=true;
    if (!m_connected) {
      m_deviceList=USBUtils.findUSBDevices();
      if (m_deviceList!=null && !m_deviceList.isEmpty()){
        ret=true;
        int num=m_deviceList.size();
        m_readConfig=new boolean[num];
        m_writeConfig=new boolean[num];
        for(int i=0;i<num;i++){
          m_readConfig[i]=false;
          m_writeConfig[i]=false;
          ImageSnapshot sn=new ImageSnapshot(i);
          m_Snapshot.add(sn);
          // Each snapshot is registered with SystemImage under the same index as its device, so
          // getSnapshot(i) matches device i after the first connect.
          SystemImage.getInstance().addSnapshot(sn,i,SystemImage.USB_CONNECTED);

        }
        m_connected=true;
        // The transport is built once and reused across reconnects.
        if (m_transport==null) {
          m_transport = new USBTransport(this);
        }

      }else{
        ret=false;
      }
    }
    return ret;
  }

  public USBTransport getTransport(){
    return m_transport;
  }
  public boolean isConnected(){
   return m_connected;
  }

  public int getNumDevices(){
    return (m_deviceList!=null && !m_deviceList.isEmpty())?m_deviceList.size():0;
  }


/**
 *
 * @param index int
 * @return String
 */
  public String getDeviceDescriptor(int index){
    String ret=null;
    if (m_deviceList!=null && index<m_deviceList.size()){
      Device dev=(Device)m_deviceList.get(index);
      if (dev!=null && dev.isOpen()){
        ret=dev.getDescription();
      }
    }
    return ret;
  }
  /**
   * Returns the device's write result, or -1 when the index is out of range, the direction could
   * not be set, or the write throws.
   */
  public int writeToUSB(int devNum, byte[] data) {
    int ret=-1;
    try {
      if (m_deviceList!=null && m_deviceList.size()>devNum) {
        Device usb1 = (Device) m_deviceList.get(devNum);

        boolean success=m_writeConfig[devNum];
        // Switching to write clears the read flag, so the next read reconfigures the direction
        // first.
        if (!success) {
          success = USBUtils.setDirection(usb1, USBUtils.WRITE_TO);
          m_writeConfig[devNum] = success;
          m_readConfig[devNum]=false;
        }
        if (success) {
          ret = usb1.write(data);
        }
      }

    } catch (FTDIException ftdi) {
        m_cat.error("Problem writing to USB", ftdi);
    } catch (Exception io) {
      m_cat.error("IO problem writing to USB", io);
    }
    return ret;
  }
  /**
   * Returns exactly the bytes queued at the first poll that sees any, or null on timeout, bad
   * index, a failed direction switch or an exception.
   */
  public byte[] readFromUSB(int devNum) {
    byte[] ret = null;
    try {
      if (m_deviceList!=null && m_deviceList.size()>devNum) {
        Device usb1 = (Device) m_deviceList.get(devNum);

        boolean success = m_readConfig[devNum];
        if (!success) {
          success = USBUtils.setDirection(usb1, USBUtils.READ_FROM);
          // Mirror of the write path: the write flag is cleared so a later write sets its
          // direction again.
          m_writeConfig[devNum]=false;
          m_readConfig[devNum]=success;
        }
        if (success) {
          boolean wait = true;
          // USB_READ_TIMEOUT is added to wall-clock milliseconds, so it is the longest wait for
          // the first byte.
          long deadline = System.currentTimeMillis() + SpectrometerConstants.USB_READ_TIMEOUT;
          while (wait) {
            int av_bytes = usb1.getQueueStatus();
            if (av_bytes > 0) {
              wait = false;
              ret = new byte[av_bytes];
              usb1.read(ret);
            } else if (System.currentTimeMillis() > deadline) {
              // no answer: the caller sees no data
              wait = false;
            } else {
              // Short sleep between queue checks so the wait does not spin the CPU.
              Thread.sleep(3);
            }
          }
        }
      }

    } catch (FTDIException ftdi) {
      m_cat.error("Problem reading to USB", ftdi);
    } catch (Exception io) {
      m_cat.error(" Problem reading to USB", io);
    }
    return ret;

  }
  public boolean isUSBOpen(int index){
      // A device past the end of the list counts as not open.
      boolean ret=false;
      if (m_deviceList!=null && m_deviceList.size()>index){
        Device dev=(Device)m_deviceList.get(index);
        ret=dev.isOpen();
      }
      return ret;
  }

  public void close(int index){
    try {
     if (m_deviceList!=null && m_deviceList.size()>index) {
         Device dev=(Device)m_deviceList.get(index);
         if (dev!=null && dev.isOpen()) {
             dev.close();
         }
     }
    }catch (FTDIException ex){
        m_cat.warn("Problem closing USB device connection",ex);
    }
  }

  public void closeAll(){
      // The flag is cleared before the devices are closed, so isConnected is false even if a close
      // fails.
      m_connected = false;
      if (m_deviceList!=null && !m_deviceList.isEmpty()){
        int num=m_deviceList.size();
        for (int i=0;i<num;i++){
            close(i);
        }
      }
  }

  public void purge(int index){
      try {
         if (m_deviceList!=null && m_deviceList.size()>index){
             Device dev=(Device)m_deviceList.get(index);
             if (dev!=null && dev.isOpen()){
             // Both purge modes are applied in this order on the open device, and failures are
             // only logged.
             dev.purge(2);
             dev.purge(1);
             }

         }
      }catch (FTDIException ex){
          m_cat.error("Problem purging port",ex);
      }
  }


}
