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

/** The class NLCalibrationExecutor  implements the operations necessary for
 *  data collection for spectrometer non linearity correction
 */


public class NLCalibrationExecutor
   {
    static final Category m_cat = Category.getInstance(NLCalibrationExecutor.class); //implements the logging of messages in the application
    /**
     * Files are named with "us". IntensitySpectrum reads a time part without 'm' as microseconds
     * and divides it by 1000.
     */
    private static final String[] TIME_ID = new String[]{"us", "ms"}; //array of time IDs
    private SpectrometerClient m_client;  //the spectromter client object
    private String m_ip = "192.168.1.89"; //the ip of the Spectrometer control board
    private File m_dir;  //the file directory where data will be stored
    private int m_maxTime, //the max integration time
            m_minTime, //the minimum integration time
            m_step;    //the step iu integration time

    /** Sets minimum different values  for the calibration  */
    public void   setMinMaxTime(int min, int max)
     {  //set minimum and maximum integration times
        m_minTime = min; m_maxTime=max;
     }

    /** Sets the step  for the calibration  */
    public void   setStep(int step)
     {  //set step of integration times
        m_step = step;
     }

    /** Sets the the Spectrometer image first pixel and the number of pixels to be read */
    public void setPixels(int firstPixel, int numPixel)
        {
            // Changes the image held by the system snapshot, which measure reads as well.
            SpectrometerImage image_  =  SystemImage.getInstance().getSnapshot().getSpectrometerImage();
            image_.setFirstPixel(firstPixel);
            image_.setNumberPixels(numPixel);
        }

   /** Set the IP address of the remote client  */
    public void setIPAddress(String ip) //set the IP address of the spectrometer control board
    { m_ip=ip;}

   // Sets the file  directory where spectra files are to be saved/or imported
   public boolean  setFileDiretory(String dir)
    {
      boolean ret = true;
      try
        {
         m_dir = new File(dir);
         // An existing path returns true. A new directory returns the result of mkdirs.
         if (!m_dir.exists())
            {ret = m_dir.mkdirs();}
        }
         catch (Exception ex)
        {ret = false;}
      return ret;
      }


   /**
    * connects the spectrometer client; type 0 creates a TCP client,
    *  any other type uses the USB client
    * @param type the connection type
    * @return <CODE>true</CODE>if connection successful
    */
   public boolean connectClient( int type)
    {
        boolean ret = false;
        // Type 0 builds a TCP client. Any other value takes the shared USB client instance.
        if (type==0)
           {
            m_client = new TCPClient(m_ip,7);
            m_cat.info("Created  TCP client");
           }
       else
           {
            m_client = USBClient.getInstance();
            m_cat.info("Created USB client");
           }
        ret = m_client.connect();
        return ret;
    }

     /** create a file corresponding to this measurement with speecivied integration time*/
    private File createFile(String timeID, int intTime)
        {
            // Gives, for example, "NLSignal_25us.csv", whose '_'-split part 1 holds the
            // integration time.
            String fileName = "NLSignal_" + String.valueOf(intTime) + timeID + ".csv";
            String filePath = m_dir.getPath() + File.separator + fileName;
            File ret = new File(filePath);
            return ret;
        }

  /** Perform the  measurements and store the data */
   public void measure()
    {
     SpectrometerImage image_  =  SystemImage.getInstance().getSnapshot().getSpectrometerImage();
      try
         {
          int intTime = m_minTime;
          MeasurementDataWriter writer_  =  new  MeasurementDataWriter();
          // Each setting is placed on the spectrometer image before its matching request is sent.
          image_.setTempCorrection(true);
          m_client.sendRequest(SpectrometerConstants.WRITE_DARK_CORR,0); //turn on temperature correction;
          image_.setNumAverages((byte)10);
          m_client.sendRequest(SpectrometerConstants.WRITE_SIGNAL_AVG,0); //set the number of averages
          image_.setNLCorrection(false);
          m_client.sendRequest(SpectrometerConstants.WRITE_NL_CORRECTION_STATUS,0); //turn the  Non Linear correction off
          image_.setIntTime(intTime);
          m_client.sendRequest(SpectrometerConstants.WRITE_INT_TIME,0); //set the integration time
          m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM,0);
          float[] data =image_.getSpectrum();
          m_cat.info("Starting collecting uS integration data");
          // The sweep includes m_maxTime. m_step must be positive or the loop never ends. With 10,
          // 230 and step 1, 221 files are written.
          while (intTime<=m_maxTime)
              {
                image_.setIntTime(intTime);
                m_client.sendRequest(SpectrometerConstants.WRITE_INT_TIME,0); //set the integration time
                m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM,0);
                data =image_.getSpectrum();  //perform measurement
                File file_ = createFile(TIME_ID[0],intTime);
                if (writer_.writeIntensity(data,file_))
                    {
                       m_cat.info("Saved data to "+file_.getName());
                    }
                intTime=intTime+m_step;
              }
         }
        catch (Exception ex)
           {
               // An exception ends the sweep, and files already written stay in the directory.
               m_cat.error("Problem measuring or saving data for NL calibration",ex);
           }
    }

   /** Main program body */
   public static void main(String[] args)
    {
      Handler.instance().configureLog();    // configure the log
      NLCalibrationExecutor calib = new NLCalibrationExecutor();
      String dir = "E:\\ellipsometry\\Development\\SpectrometerDevelopment\\CalibrationVis\\SpecVis25\\NL";
      if (!calib.setFileDiretory(dir) || !calib.connectClient(0))
        {
          m_cat.error("Cannot create "+dir+" or connect the spectrometer");
          return;
        }
      calib.setMinMaxTime(10,230);
      calib.setPixels(1,2047);
      calib.setStep(1);
      calib.measure();
      calib.m_client.disconnect();
    }
   }
