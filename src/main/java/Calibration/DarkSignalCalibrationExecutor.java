package Calibration;

import java.io.File;

import net.SpectrometerClient;
import net.SpectrometerConstants;
import net.TCPClient;

import org.apache.log4j.Category;

import procimg.SpectrometerImage;
import procimg.SystemImage;

import tfcomp.utils.Handler;

import usb.USBClient;

import utils.MeasurementDataWriter;

/**
 * DarkSignalCalibrationExecutor executes multiple collections at different integration times
 * to support regression for dark currect signal.
 * Supports non-liner linear regression:
 * y = b0 + b1 * (intTime_i) + b2 * (intTime_i)**2
 * 
 */
public class DarkSignalCalibrationExecutor {
    static final Category m_cat = Category.getInstance(DarkSignalCalibrationExecutor.class);
    /**
     * Index 0 marks microsecond files and index 1 millisecond files, as a file-name suffix.
     */
    private static final String[] TIME_ID = {"us", "ms"};
    /**
     * Sent unchanged, so setIntTime takes microseconds. Collected from last to first.
     */
    private static final int[] INT_TIME_US = {10, 20, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Multiplied by 1000 before sending, so 2 ms goes out as 2000. Starting at 2 keeps these apart
     * from the 1000 us point.
     */
    private static final int[] INT_TIME_MS = {2, 3, 4, 5, 10, 20, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    
    private static final int[] TIME_TYPE_COLLECTION = {0, 1, 2};
    
    /** constant indicating type of collection us array */
    protected static final int COLLECTION_TYPE_US = 0;
    /** constant indicating type of collection milliseconds array */
    protected static final int COLLECTION_TYPE_MS = 1;
    /** constant indicating type of collection containing both arrays */
    protected static final int COLLECTION_TYPE_BOTH = 2;

    /**
     * Null until connectClient runs, and measure needs it.
     */
    protected SpectrometerClient m_client;
    private String m_ip = "192.168.1.89";
    private File m_dir;
    
      /**
     * Assigns IP address
     * @param ip - ip address
     */
    public void setIPAddress(String ip){
        // Only connectClient reads this, so set it before connecting.
        m_ip = ip;
    }
    
    /**
     * Assign directory for measured dark current files
     * @param dir - directory for current measurements
     * @return true for success
     */
    public boolean setFileDiretory(String dir){
        boolean ret = true;
        try{
            // A null path throws here and gives false.
            m_dir = new File(dir);
            if (!m_dir.exists()){
                ret = m_dir.mkdirs();
            }
        }
        catch(Exception ex){
            ret = false;
        }
        return ret;
    }

    /**
     * Creates and connects a Spectrometer client for USB or TCP transport
     * @param type transport type: 0 for socket connection, other for USB
     * @return true for success
     */
   public boolean  connectClient(int type){
        boolean ret = false;
       if (type == 0){
           m_client = new TCPClient(m_ip, 7);
           m_cat.info("Created  TCP client");
       }
       else{
           // The USB client is a shared instance, while each call builds a new TCP client.
           m_client = USBClient.getInstance();
           m_cat.info("Created USB client");
       }
       ret = m_client.connect();
       
       return ret;
   }
   
    /**
     * Creates new file with the dark currect data for the integrationTimeValue
     * @param timeID - text (us or ms) indicating integration time dimension
     * @param intTime - integration time value 
     * @param temp - current sensor temperature
     * @return file in the measurement directory
     */
    private File createFile(String timeID, int intTime, int temp){
        File ret = null;
        StringBuilder name = new StringBuilder();
        name.append("DarkSignal_");
        name.append(String.valueOf(intTime));
        name.append(timeID);
        // Temperatures of 0 or below are left out of the name. Example: ("ms", 10, 25) gives
        // DarkSignal_10ms_25.csv, and with -1 it gives DarkSignal_10ms.csv.
        if (temp > 0){
             name.append("_");
             name.append(String.valueOf(temp));
        }
        name.append(".csv");
        String fileName = name.toString();
        // Needs m_dir from setFileDiretory. With a null m_dir this throws and ends measure.
        String filePath = m_dir.getPath() + File.separator + fileName;        
        ret = new File (filePath);   
        return ret;
    }
   
    /**
     * Method collects dark current data multiple times for different integration time
     * Numbers of collections are set by the arrays of integration times
     * Saves spectral data into csv files
     * @param collectionType type of measurements - us, ms, or both types
     * @param temp - temperature of the sensor at the time of data collection
     */
    public void measure(int collectionType, int temp){
        SpectrometerImage image_ = SystemImage.getInstance().getSnapshot().getSpectrometerImage();
        try{
            MeasurementDataWriter writer_ = new MeasurementDataWriter();
            // The value is put in the image first and the write request then sends it. Each
            // integration time below follows the same pattern.
            image_.setNumAverages((byte)10);
            m_client.sendRequest(SpectrometerConstants.WRITE_SIGNAL_AVG, 0);
            
            if ((collectionType == COLLECTION_TYPE_US) || (collectionType == COLLECTION_TYPE_BOTH)) {
                //do for microseconds
                int count = INT_TIME_US.length - 1;
                m_cat.info("Starting collecting uS integration data");
                boolean firstCollection = true;
                // Counts down, so microsecond data runs from 1000 down to 10.
                for (;count >= 0; count--) {
                    image_.setIntTime(INT_TIME_US[count]);
                    m_client.sendRequest(SpectrometerConstants.WRITE_INT_TIME, 0);
                    m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM, 0);
                    // The first spectrum of a series is read and dropped, and a second one is
                    // requested.
                    if (firstCollection){
                        // the first spectrum is discarded
                        image_.getSpectrum();
                        m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM, 0);
                        firstCollection = false;
                    }
                    float[] data = image_.getSpectrum();
                    
                    File file_ = createFile(TIME_ID[0], INT_TIME_US[count], temp);
                    // A failed write is not logged, and the loop continues.
                    if (writer_.writeIntensity(data, file_)){
                        m_cat.info("Saved data to " + file_.getName());
                    }
                }
            }
            
            
            if ((collectionType == COLLECTION_TYPE_MS) || (collectionType == COLLECTION_TYPE_BOTH)) {
               //do for milliseconds
                m_cat.info("Starting collecting Ms integration data");
                for (int count = 0; count < INT_TIME_MS.length; count++) {
                    image_.setIntTime(INT_TIME_MS[count] * 1000);
                    m_client.sendRequest(SpectrometerConstants.WRITE_INT_TIME, 0);
                    m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM, 0);
                    if (count == 0){
                        // the first spectrum is discarded
                        image_.getSpectrum();
                        m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM, 0);
                    }
                    float[] data = image_.getSpectrum();
                    
                    File file_ = createFile(TIME_ID[1], INT_TIME_MS[count], temp);
                    if (writer_.writeIntensity(data, file_)){
                        m_cat.info("Saved data to " + file_.getName());
                    }
                }
            }
        }
        catch(Exception ex){
            // Any exception stops all remaining collections, including the millisecond series.
            m_cat.error("Problem collecting dark current", ex);
        }
    }
    
  
   
    public static void main(String[] arg){
               
        Handler.instance().configureLog();
        
        DarkSignalCalibrationExecutor calib = new DarkSignalCalibrationExecutor();
        
        String dir = "E:\\ellipsometry\\Development\\SpectrometerDevelopment\\CalibUVVis\\SpectUV3\\DarkCurrent";
        
        // Short-circuit: no connection is tried if the directory cannot be made.
        if (!calib.setFileDiretory(dir) || !calib.connectClient(0)){
            m_cat.error("Cannot create " + dir + " or connect the spectrometer");
            return;
        }
        // Temperature -1 keeps the temperature out of the file names.
        calib.measure(COLLECTION_TYPE_BOTH, -1);

    }
}
