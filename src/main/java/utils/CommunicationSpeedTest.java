/*
 * Measures how fast spectra can be fetched from a spectrometer over TCP or USB. main parses the
 * request count, connection type, IP address and spectra per request from its arguments.
 * connectClient then creates and connects the client, and measure configures the device and times
 * a run of read requests. measure relies on m_client, so connectClient must have succeeded first.
 */
package utils;

import net.DataResponse;
import net.SpectrometerClient;
import net.SpectrometerConstants;
import net.TCPClient;

import org.apache.log4j.Category;

import procimg.SystemImage;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

import usb.USBClient;

/**
 * Test class for communication speed
 * 
 */
public class CommunicationSpeedTest {
    static final Category m_cat=Category.getInstance(CommunicationSpeedTest.class);
    SpectrometerClient m_client;
    private String m_ip = "192.168.1.88";
    /**
     * Spectra per request; a value above 1 switches measure to buffered reads, and the rate
     * calculation multiplies by it.
     */
    private int m_numBuffered;

    public void setIPAddress(String ip) {
        m_ip = ip;
    }

    public void setBufferedSpectra(int numBuff) {
        m_numBuffered = numBuff;
    }

    public boolean connectClient(int type) {
        boolean ret = false;
        // Type 0 means TCP on port 7 at m_ip; any other value uses the USB client singleton, which
        // does not use the IP.
        if (type == 0) {
            m_client = new TCPClient(m_ip, 7);
             m_cat.info("Created  TCP client");
        } else {
        
            m_client = USBClient.getInstance();
             m_cat.info("Created USB client");
        }
        ret = m_client.connect();
       return ret;
    }

     public void measure(int num) {
        int currRequest=0;
        int connType = (m_client instanceof USBClient) ? SystemImage.USB_CONNECTED : SystemImage.TCP_CONNECTED;
        try {
            // The integration time is set in the shared SystemImage model for spectrometer 0 and
            // then sent to the device with WRITE_INT_TIME.
            SystemImage.getInstance().getSpectrometer(0,connType).setIntTime(10);
            DataResponse resp = m_client.sendRequest(SpectrometerConstants.WRITE_INT_TIME, 0);
            if (m_numBuffered > 1) {
                SystemImage.getInstance().getSpectrometer(0,connType).setNumSpectra((byte) m_numBuffered);
            }
            Thread.sleep(5);
                 m_cat.info("Start requests");
            long startTime=System.currentTimeMillis();
            if (m_numBuffered > 1) {
                for(int i=0;i<num;i++){ 
                 resp = m_client.sendRequest(SpectrometerConstants.READ_BUFFERED_SPECTRA, 0);
                 // Zero-based index of the last request that returned; after an exception it shows
                 // how far the run got.
                 currRequest=i;
                }
            } else {
                for(int i=0;i<num;i++){
                resp = m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM, 0);
                currRequest=i;
                }
            }
            long endTime = System.currentTimeMillis();
            // Spectra per second, computed in integer arithmetic: 500 requests of 1 spectrum in
            // 2000 ms give 1000*500*1/2000 = 250.
            double rate= (1000*num*m_numBuffered)/(endTime - startTime);
            m_cat.info("Total time:" + (endTime - startTime) + "ms");
            m_cat.info("Measurement rate:" + rate);
           
        } catch (Exception ex) {
            m_cat.info("Exception during execution",ex);
        } finally {
            m_cat.info("Completed:" + currRequest + " requests");
            m_cat.info("Number requested: " + num);
            m_cat.info("Number buffered:" + m_numBuffered);
           
        }
    }

    public static void main(String[] arg) {
    Handler.instance().configureLog();
     
        CommunicationSpeedTest test=new CommunicationSpeedTest();  
        // Defaults are 500 requests over USB with one spectrum per request.
        int num = 500;
        int conn=1;
        int buffered=1;
        m_cat.info("Created  to spectrometer");
        if (arg != null && arg.length > 0) {
            // Arguments in order are request count, connection type (0 TCP, 1 USB), IP address and
            // spectra per request; numbers are parsed as doubles and truncated to int.
            num = (int) UtilsLeo.stringToDouble(arg[0]);
          m_cat.info("Set: " + num + " requests");
            if(arg.length>1){
                conn=(int) UtilsLeo.stringToDouble(arg[1]);
                if(conn==0){
                    m_cat.info("TCP connection is selected");
                }else if(conn==1){
                 m_cat.info("USB connection is selected");
                }
            }
            if(arg.length>2){
            test.setIPAddress(arg[2]);
            }
            if(arg.length>3){
            buffered = (int) UtilsLeo.stringToDouble(arg[3]);
            }
             test.setBufferedSpectra(buffered);
        } else {
         m_cat.info("No arguments, using defaults");
          m_cat.info("Set: " + num + " requests");
          test.setBufferedSpectra(buffered);
        }
        // Any conn value other than 0 also ends up using USB, only without the selection log line.
        if (test.connectClient(conn)) {
            m_cat.info("Connection is successful"); 
            test.measure(num);
        } else {
            m_cat.info("Cannot connect");
        }
    }
}
