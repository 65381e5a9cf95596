package Calibration;

import com.imsl.stat.ANOVA;
import com.imsl.stat.LinearRegression;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

/** The class NLCalibration implements the non-linearity correction calculations
 *
 */
public class NLCalibration
   {
    private static final Category m_cat = Category.getInstance(NLCalibration.class);   //implements the logging of messages in the application

    public static final int CALIBRATION_SIGNAL = 0; //the nonlinearity calibration data type
    public static final int DARK_SIGNAL = 1;        //the dark signal data type

    private double[][] m_data;  //2D array with stored data entries  for calibration signal
    private double[][] m_darkData; //2D array with stored data entries for dark signal
    private double[] m_intTimes; //the integration times array

    private int m_minValue; //the minimum accepted value for calibration data
    private int m_maxValue; //the maximum accepted value for calibration data
    private int m_minPoints; //the minimum points needed for linearity check
    private int m_maxLinearityRange; // Max. level considered for linearity region
    private int m_minLinearityRange; // Lower bound for the Max. level of the linearity region
    private int m_decreaseStep; // Step used to decrease Max. Linearity Range
    private double m_maxNonLinearity; // Max. acceptable NL
    /**
     * Element k is the chosen pixel's value in spectrum first+k. The calculations index m_intTimes
     * with that offset.
     */
    double[] m_regressionData; // 1D array for data used for calculation of regression coefficients
    double[] m_coeff;     // 1D array for the regression coefficients
    double m_offset;        //dark current offset value


    public  NLCalibration()
        {
        init();
        }

    private void init()
        {
           m_minValue = 3000;
           m_maxValue = 65000;
           m_minPoints =7;
           m_maxLinearityRange = 30000;
           m_maxNonLinearity = 0.01;
           m_decreaseStep = 2000;
           m_minLinearityRange = 5000;
        }

    /** Sets minimum different values  for the calibration  */
    public void setMinValue(int value)  {  m_minValue = value; }
    public void setMaxValue(int value)  {  m_maxValue = value; }
    public void setMaxNLRange(int value)  {  m_maxLinearityRange = value; }
    public void setDecreaseStep(int step) {  m_decreaseStep= step; }
    public void setMinNLRange(int value)  {  m_minLinearityRange = value; }
    public void setMaxAcceptableNL(double frac)  {  m_maxNonLinearity = frac; }
    public void setOffset(double offset)  {  m_offset = offset; }


    /** Load fileList for  the specified  type*/
    public boolean loadData(String dir, int type)
        {
        boolean ret = false;  // boolean indicating success of the operation
        IntensitySpectrum[] specs = null; //array of impSpectra
        try
            {
                //get a list of files cossponding to the the dialog selection
                File[] files = Handler.instance().listDirectory(dir,"Select Intensity spectra","csv");
                 if (files!=null && files.length>0)
                      {
                         int length = files.length;
                         for(int i=0; i<length; i++)
                            {
                               if (!files[i].isDirectory())
                                  {
                                      IntensitySpectrum sp = new IntensitySpectrum();
                                      // Files whose name or contents give no values are dropped,
                                      // so the row count can be smaller than the file count.
                                      if (sp.parseSpectrum(files[i])!=null) //if spectrum is not null
                                            {
                                              specs = (IntensitySpectrum[])ArrayUtils.add(specs,sp); //add to the specs array
                                            }
                                   }
                                 }
                if (specs!=null &&  specs.length>0)  //there are spectra in the specs array
                    {
                      ret = true;
                      // Sorting by integration time makes row i of the data and m_intTimes[i]
                      // increase together. The regression scaling depends on this order.
                      Arrays.sort(specs);   //sort the specs array
                      length = specs.length;  //get the specs length
                      // A type other than the two constants still returns true but stores nothing.
                      if (type==CALIBRATION_SIGNAL)   //if Calibration signal
                            {
                                m_data = new double[length][];  //get a data array at for each spectrum
                                m_intTimes = new double[length]; //get a integrations times array for each spectrum
                                for(int i=0; i<length; i++)
                                    {
                                        m_data[i]= specs[i].getData();  //load the spectrum data
                                        m_intTimes[i] =  specs[i].getIntegrationTime(); //load the integration times
                                    }
                            }
                        else if (type==DARK_SIGNAL) //  if Dark Signal
                            {
                                m_darkData = new double[length][]; //get a data array at for each spectrum
                                for(int i=0; i<length; i++)
                                    {
                                        m_darkData[i]= specs[i].getData(); //load the spectrum data
                                    }
                            }
                    }
                  }
                }
             catch (Exception e)
               {
                 m_cat.error("Problem loading the spectra", e);
                 ret = false;
               }
         return ret;
        }

  /** Correct spectra for dark signal */
  private boolean correctData()
    {
        boolean ret = true;
        // Dark rows are paired with data rows by position after sorting, so both sets need the
        // same count and the same integration times. Each dark row must be at least as long as its
        // data row.
        if (m_darkData!=null && m_data!=null &&
            m_darkData.length!=0 && m_darkData.length == m_data.length)
                {
                  for (int i=0; i<m_data.length;i++)
                    {
                      for(int j=0;j<m_data[i].length;j++)
                        {
                          m_data[i][j]-= m_darkData[i][j];
                        }
                     }
                }
        else
             {ret = false;}

    return ret;
    }


  /** Correct spectra for dark current offset */
  public void correctOffset()
    {
        // A zero offset skips the pass, since it would change nothing.
        if (m_offset!=0 && m_data!=null &&
            m_data.length>0)
                {
                  for (int i=0; i<m_data.length;i++)
                    {
                      for(int j=0;j<m_data[i].length;j++)
                        {
                          m_data[i][j]-= m_offset;
                        }
                     }
                }
     }

    /** Adjust the linearity range to include only data that deviate less than the specified max. residual */
    private int adjustLinearityRange( int index)
        {
          int ret  =-1;
          // Each failed check lowers the range by the step. With the defaults it tries 30000,
          // 28000 and so on down to 6000, which is 13 checks. The lowered range stays in the field
          // afterwards.
          while (ret<0 && m_maxLinearityRange>m_minLinearityRange)
           {
              ret = checkLinearity(index);
              if (ret<0)
                {
                   m_maxLinearityRange=m_maxLinearityRange-m_decreaseStep;
                }
           }
         // If no range passes, 0 is returned and the fit starts at the first point, covering the
         // whole curve.
         if (ret == -1)
            {
              m_cat.info("Cannot find linear region- correcting all curve");
              ret =0;
            }
          return ret;
        }


    /** Check data within  the  linearity range for to see if they are
     *  a true linear sequence (based on least squares best fit model).
     *  Checks are done based on R^2 and Max Residual NL
       */
     private int checkLinearity(int index)
        {
        int ret = -1;
        // Calculate the y=a+bx regression model using the IMSL lib
         //a=coeff[0];  b=coeff[1].
        LinearRegression reg = new LinearRegression(1,true);
        //input values
        double[] input = new double[1];
        // The first point is its own ideal value and anchors the expected straight line.
        input[0] = m_regressionData[0];
        reg.update(input,m_regressionData[0]);
        // Find the range to be included
        for(int i=1; i<m_regressionData.length; i++)
           {
              if  (m_regressionData[i]<m_maxLinearityRange)
                 {
                   input = new double[1];
                   input[0] = m_regressionData[i];
                   // Calculate the corresponding ideal reading based on expected
                   //behavior of detector (short integration time represent dark
                   // current+calculated interpolated intensity for the longer time)
                   double y= m_regressionData[0]*m_intTimes[i+index]/m_intTimes[index];
                   reg.update(input,y);
                   ret = i-1;
                 }
              else
                {
                 // When the loop breaks, ret is the index of the last point below the range.
                 ret = i-1;
                 break;
                }
            }
        // calculate the linear regression coeffients
        double[] coeff = reg.getCoefficients();
        ANOVA an = reg.getANOVA();
        double rSq =  an.getAdjustedRSquared();
        m_cat.info("Linearity Coeff (low int)="+coeff[0]+","+coeff[1]);
        m_cat.info("Raq="+ rSq);
        m_cat.info("Number of points used: "+ret);
        m_cat.info("Maximum value="+m_regressionData[ret]);
        double nl = 0.0;
        for (int i=0; i<=ret; i++)
           {
              //calculate the idead value based on the fitting
              double idealValue = coeff[0] + coeff[1]* m_regressionData[i];
              // Relative deviation from the fit. The default limit of 0.01 allows 1%.
              double nl_value  = Math.abs(m_regressionData[i]-idealValue)/m_regressionData[i];
              if (nl_value>nl) nl = nl_value;
           }
        if(nl<=m_maxNonLinearity)
          {
           m_cat.info("SUCCESS: low intensity nonlinearity is acceptable");
          }
          else
          {
            // A deviation above the limit makes the caller retry with a smaller range.
            ret = -1;
          }
       nl=nl*100.0;
       m_cat.info("Maximum nonLinearity(low intensity)="+UtilsLeo.trimDoubleToString(nl,1)+"%");
       return ret;
        }


 /** calculate the coefficients of the 3rd order polynomial (y=a+bx+cx^2+dx^3)
  * and do relevant checks of stitch correction
  * @param first index of the spectrum that the regression data start at
  */
  private double[]    calculateRegression(int index, int first)
            {
                m_cat.info("Max. uncorrected Linearity Range: "+m_regressionData[index]);
                // The cubic fit needs at least m_minPoints values from the stitch point on.
                // Otherwise the method returns m_coeff unchanged, which is null until a fit has
                // been made.
                if (m_regressionData.length-index>=m_minPoints)
                      {
                        double[] idealY = new  double[m_regressionData.length-index];
                        idealY[0] = m_regressionData[index];
                        // Calculate the y=a+bx+cx^2+dx^3 regression model using the IMSL lib
                        //a=coeff[0];  b=coeff[1].
                        LinearRegression reg = new LinearRegression(3,true);
                        //input values
                        double[] input = new double[3];
                        input[0] = m_regressionData[index];
                        input[1] = m_regressionData[index]*m_regressionData[index];
                        input[2] = m_regressionData[index]*m_regressionData[index]*m_regressionData[index];
                        reg.update(input,m_regressionData[index]);
                        // The increment maps i=index to idealY[1]. The decrement below restores
                        // index to the stitch point.
                        index++;
                        // Find the range to be included
                        for(int i=index; i<m_regressionData.length; i++)
                            {
                             input = new double[3];
                             input[0] = m_regressionData[i];
                             input[1] = m_regressionData[i]*m_regressionData[i];
                             input[2] = m_regressionData[i]*m_regressionData[i]*m_regressionData[i];
                             // The ideal value scales the stitch-point reading by the integration
                             // time ratio. For example, 20000 at 100 gives 30000 at 150.
                             idealY[i-index+1] =   m_regressionData[index-1]*m_intTimes[i+first]/m_intTimes[index-1+first];
                             reg.update(input,idealY[i-index+1]);
                             }
                      // calculate the linear regression coeffients
                      m_coeff = reg.getCoefficients();
                      ANOVA an = reg.getANOVA();
                      double rSq =  an.getAdjustedRSquared();
                      m_cat.info("Linearity Coeff (high int)="+m_coeff[0]+","+m_coeff[1]+","+m_coeff[2]+","+m_coeff[3]);
                      m_cat.info("Raq="+ rSq);
                      m_cat.info("Number of points used: "+ String.valueOf(m_regressionData.length-index));
                      index--;
                      calcDiff(idealY,index);
                      double corrValue = m_coeff[0] + m_regressionData[index] * m_coeff[1] +
                                        m_regressionData[index]*m_regressionData[index] * m_coeff[2]+
                                        m_regressionData[index]*m_regressionData[index]*m_regressionData[index]*m_coeff[3];
                      // Shifting the constant term makes the corrected value equal the raw value
                      // at the stitch point. This keeps the correction continuous with the linear
                      // region.
                      double stitchDiff =  corrValue - m_regressionData[index];
                      m_cat.info("Stitch point difference= "+ UtilsLeo.trimDoubleToString(stitchDiff,0));
                      m_coeff[0] = m_coeff[0] - stitchDiff;
                      m_cat.info("Final linearity Coeff (high int)="+m_coeff[0]+","+m_coeff[1]+
                                 ","+m_coeff[2]+","+m_coeff[3]);
                      m_cat.info("Max. uncorrected Linearity Range: "+m_regressionData[index]);
                      // Logged again after the shift so both deviations can be compared.
                      calcDiff(idealY,index);
                      }
                return m_coeff;
           }


   /** calculate the difference between the regression coefficient model and the values */
   private void calcDiff(double[] idealY, int index)
     {
      double diff = 0.0;
      double calc_data, temp, res_nl, temp_nl;
      res_nl = 0;
     for (int i=0; i<idealY.length;i++)
         {
          calc_data = m_coeff[0] + m_regressionData[index+i] * m_coeff[1] +
           m_regressionData[index+i]*m_regressionData[index+i] * m_coeff[2]+
           m_regressionData[index+i]*m_regressionData[index+i]*m_regressionData[index+i]*m_coeff[3];
          temp = Math.abs(calc_data-idealY[i]);
          if (temp>diff) diff  = temp;
          // idealY[i] pairs with the value at index+i. Both the absolute and the relative maximum
          // are logged.
          temp_nl = temp/m_regressionData[index+i];
          if (temp_nl>res_nl) res_nl = temp_nl;
         }
    m_cat.info("Maximum diff. from Model="+diff);
    res_nl = res_nl*100.0;
    m_cat.info("Maximumm  residual NL= "+ UtilsLeo.trimDoubleToString(res_nl,1)+"%");
   }

  /** Return the pixel index of the first values >than the mininim Value and the index  of the pixel */
   private int[]   getIndicesAndPixel()
      {
          // {spectrum index, pixel} is returned unchanged if no data is loaded.
          int[] pix  = new int[]{0,1000};//the default values
          if (m_data!=null && m_data.length>0)
           {
            int j=0;
              //iterate over the data
            while  (j<m_data.length)
             {
                 int i=0;
                 // check  the spectrum for the first pixels with value > that the minimum
                 while (i< m_data[0].length)
                    {
                     // Picks the first pixel of spectrum j above the minimum. If none exceeds it,
                     // the previous choice is kept.
                     if (m_data[j][i]>m_minValue)  {pix[1] = i; pix[0] = j; break; }
                     i++;
                    }
                 int ii=pix[0];
                 m_regressionData = null;
                 // Collects that pixel through the longer integration times until a value reaches
                 // the maximum.
                 while (ii< m_data.length && m_data[ii][pix[1]]<m_maxValue)
                    {
                        m_regressionData = ArrayUtils.add(m_regressionData,m_data[ii][pix[1]]);
                        ii++;
                    }
                // The search stops at the first spectrum giving at least m_minPoints values.
                // Otherwise the next spectrum is tried.
                if(m_regressionData!=null && m_regressionData.length>= m_minPoints)
                    {
                    break;
                    }
                         j=j+1;
                  }

           }
      return pix;
   }


  /** Main program body*/
  public static void main(String[] args)
         {
            boolean darkCorrectNeeded = false;    //a boolean indicating that correction with dark signal will take place
            boolean success =  true;              //a boolean indicating successful operation of loading data
            Handler.instance().configureLog();    // configure the log
            NLCalibration calib = new NLCalibration();  //instantiate a non-Linearity calibration object
            calib.setMinValue(4000);
            calib.setMaxValue(64000);
            calib.setMaxNLRange(30000);
            // A step of 1 from 30000 to 5000 allows up to 25000 linearity checks.
            calib.setDecreaseStep(1);
            calib.setMaxAcceptableNL(0.007);
            success = calib.loadData(null,CALIBRATION_SIGNAL);

            if (!success)
                 {m_cat.warn("Data was NOT loaded successfully");
                    return;
                 }
            m_cat.info("Data  loaded successfully");
            if (darkCorrectNeeded)
              {
                  success = calib.loadData(null,DARK_SIGNAL);
                  calib.correctData(); //correct with dark signal
              }
            calib.correctOffset();//correct with the determined Offset;
            int[] ind = calib.getIndicesAndPixel();//get the indices and the corresponding pixel of nonlinearity
            int index = calib.adjustLinearityRange(ind[0]);
            if (index>=0)
              {
               calib.calculateRegression(index, ind[0]);
              }
            else
              {
                  m_cat.info("Cannot find a solution");
              }
         }
   }
