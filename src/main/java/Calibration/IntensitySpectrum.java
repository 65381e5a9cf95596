package Calibration;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.parse.FileReaderHelper;

/** The class IntensitySpectrum parses a single Spectrum  file for the spectrometers
 * 
 */
public class IntensitySpectrum implements Comparable    {

        private static final Category m_cat = Category.getInstance(IntensitySpectrum.class);   //implements the logging of messages in the application
 
        /**
         * Indices into the '_'-split file name: part 1 holds the integration time and part 2 the
         * detector temperature with the ".csv" suffix.
         */
        private static  final int INT_TIME =1;  //integration time location in the parsed file
        private static  final int DET_TEMP = 2; //detector temopeartue location in the parsed file
        private double[] m_value;   // The stored value of the spectrum
        private double  m_intTime;  // The corresponding integration time
        private int   m_temp;   // the corresponding temperautre
        private boolean m_hasTemperature;

        /** Get integration time */
        public double  getIntegrationTime()  {     return m_intTime; }

          /** Get detector temperature */
        public int getTemperature()  {     return m_temp; }

        /** Does the spectrum have Temperature Dependance- i.e. is a dark current spectrum */
        public boolean hasTemperatureDependance()  {     return m_hasTemperature; }

        /** Returns the array of intensity values */
        public double[] getData() {   return m_value;  }


        /** Parse a  Spectrum  file and return a Double array of the value */
        public double[] parseSpectrum(File fileName)
            {
                            // reset the stored values
            m_value = null;
            // Reset so a reused object does not keep the temperature flag of an earlier file.
            m_temp = 0;
            m_hasTemperature = false;
            //check if the file exists
            if (fileName !=null && fileName.exists())
                {
                //Get the File Name
                  String name = FileReaderHelper.getName(fileName.getName());
                  // The contents are read only when the name yields an integration time. Otherwise
                  // the method returns null.
                  if (parseName(name))  //if the filename is parsed successfully
                    {
                        String fileString = FileReaderHelper.readFileToString(fileName); //read the file into a String
                        String[] lines  = StringUtils.split(fileString,"&"); //split the string into lines on '&'
                        if (lines!=null &&  lines.length>0)
                            {
                             int numLines = lines.length;
                             String[] values_st = null;
                             // The first '&'-separated line is skipped. Each later line
                             // contributes its second field, split on commas when present and
                             // otherwise on whitespace.
                             for(int i=1; i< numLines; i++)
                                   {
                                        if (StringUtils.contains(lines[i],','))
                                            { values_st = StringUtils.split(lines[i],',');}
                                        else
                                             {values_st = StringUtils.split(lines[i]);}
                                   // Lines with fewer than two fields add nothing, so the array
                                   // can be shorter than the line count or stay null.
                                   if (values_st.length>1)
                                        {m_value = ArrayUtils.add(m_value,UtilsLeo.stringToDouble(values_st[1]));}
                                   }
                            }
                    }
                }
            return (m_value);
            }

        /** Extracts the intergration time  and temperature  from the filename */
         private boolean parseName(String name)
            {
            boolean ret = false;
            try
              {
                  //expected format is *.csv
                 if (name.endsWith("csv"))
                      {
                        // expected structure is Dark or Processed_time_units_temp.csv
                        // Dark_30ms_25.csv or Processed_38ms.csv
                         String[] parts = name.split("_");
                         boolean ms = false;
                         // Any 'm' in part 1 selects milliseconds. Otherwise the text before 'u'
                         // is read as microseconds. "Dark_30ms_25.csv" gives 30, and
                         // "NLSignal_10us.csv" gives 10/1000 = 0.01.
                         if (parts!=null && parts.length>=2)
                            {
                            //get a boolean indicating units ie. ms or us
                             if (parts[INT_TIME].contains("m"))
                                {
                                    ms =true;
                                }
                            //if "ms" is true
                            if (ms)
                                {//parse the value of integration time and remove the corresponding substring describing the
                                //units
                                    m_intTime = UtilsLeo.stringToDouble(parts[INT_TIME].substring(0,parts[INT_TIME].indexOf('m')));
                                }
                            else
                                {  //parse the value of integration time and remove the corresponding substring describing the
                                   //units and divide to 1000 to get ms (considered output units);
                                    m_intTime = UtilsLeo.stringToDouble(parts[INT_TIME].substring(0,parts[INT_TIME].indexOf('u')));
                                    // Output is always in milliseconds, so 250us becomes 0.25.
                                    m_intTime = m_intTime/1000.0;
                                }
                            // Only a three-part name whose last part contains '.' carries a
                            // temperature. "Dark_30ms_25.csv" gives 25, and "25.5.csv" is cut at
                            // the first '.' to 25.
                            if (parts.length == 3 && parts[DET_TEMP].contains(".")) //dark current spectrum
                                {   //parse the value of detector temperature and remove the .csv and get as integer
                                    String temp_string = parts[DET_TEMP].substring(0,parts[DET_TEMP].indexOf('.'));
                                    m_temp = (int)(UtilsLeo.stringToDouble(temp_string));
                                    m_hasTemperature = true;
                                }
                            ret = true;
                          }
                       }
              }
               catch (Exception ex)
                    {
                      // Any parse failure is logged and the name is rejected, so the spectrum is
                      // not read. An example is a time part with neither 'm' nor 'u', which makes
                      // substring throw.
                      m_cat.error("Problem in parsing file name",ex);
                    }
             return ret;
            }


   /**
    * Compares this object with the specified object for order.
    * @param   obj the Object to be compared.
    * @return a negative integer, zero, or a positive integer as this object
    *	      is less than, equal to, or greater than the specified object.
    * @throws ClassCastException if the specified object's type prevents it
    *	         from being compared to this Object.
    */
    public int compareTo(Object obj)
     {  int ret = 1;
        // Orders by ascending integration time. Equal times compare as 0, and Arrays.sort keeps
        // such spectra in their list order.
        if (m_intTime < ((IntensitySpectrum)obj).getIntegrationTime())
             {
                ret =-1;
             }
         else if (m_intTime==((IntensitySpectrum)obj).getIntegrationTime())
            {
                ret = 0;
            }
      return ret;
      }

    public static void main(String[] args)
      {
          Handler.instance().configureLog();
          String file_path = "E:\\ellipsometry\\Development\\SpectrometerDevelopment\\VisTesting\\DarkCurrent\\dark03052010\\Dark_1ms.csv";
          File file = new File(file_path);
          IntensitySpectrum impSpec = new IntensitySpectrum();
          double[] data = impSpec.parseSpectrum(file);
          m_cat.info("File read data length:"+data.length);
      }

  }
