package Calibration;

import VisualNumerics.math.DoubleMatrix;

import com.imsl.stat.ANOVA;
import com.imsl.stat.LinearRegression;
import com.imsl.stat.Summary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import procimg.CalibDataImage;
import procimg.SystemImage;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

/**
 *
 * DarkCurrentTemperatureCalibration class contains static data related to 
 * full temperature calibration of the Spectrometer.
 * Calibration is done based on formula 
 * "y = b0 + b1 * (intTime_i) + b2 * (intTime_i)**2" for high temperature regression version 
 * and "y = b0 + b1 * (intTime_i) + b2 * log(intTime_i)**2" for low temperature regression version
 * @see IntensitySpectrum for details
 */
public class DarkCurrentTemperatureCalibration extends DarkCurrentCalib {
    private final static Category m_cat = Category.getInstance(DarkCurrentTemperatureCalibration.class);
    
    /**
     * Every parsed spectrum from all loads and all temperatures. It is sorted by temperature for
     * grouping, then re-sorted by its natural order once loading ends.
     */
    private IntensitySpectrum[] m_specs;
    /**
     * One entry per temperature group, in ascending comparator order. Index i here matches index i
     * in m_tempSpectra, m_highRegressionCoeff, m_rSqHigh_List and m_mseHigh_List.
     */
    private int[] m_temperatures;
    /**
     * Per temperature, rows are spectra in natural order and columns are pixels. Row j of every
     * group is paired with m_intTimeFull[j], so each group must hold the same integration times as
     * the first.
     */
    private List<double[][]> m_tempSpectra;
    /**
     * Filled only from the first accepted temperature group.
     */
    private double[] m_intTimeFull; // integration time points for the full integration time range
    
    /**
     * Rows 0..m_index_10 feed the low regression and rows m_index_10..end feed the high one, so
     * the point at this index is used by both.
     */
    private int m_index_10 = -1;  // index of the integration time = 10 ms, set by processing
    
    private double[] m_errorResidual;  // residual errors
    private double[] m_rSqLow; //R-Square for Low Temperature Regression [Pixels]
    
   //Low Temperature Regression
    private double[][] m_coeff_low;  // Low Temperature regression coefficients [pixel][coefficient]. Working data

    private List<double[][]> m_highRegressionCoeff;  // 4 vectors High regression (temperature)  coefficients.
    // NOT Working data
    // Contains evolution of the data for multiple temperatures/
    private List<double[]> m_rSqHigh_List;  // R Squared for each regression [Temperatures][Pixel]
    
      
//MSE
    private List<double[]> m_mseHigh_List;  //MSE for each regression [Temperatures][Pixel]
    
    private boolean isLimited = false;  // by default, there is no limitation on the range
    private int m_firstPixel = 0;
    /**
     * Set to the last calibrated pixel by prepareLowRegression; it stays 0 until then.
     */
    private int m_lastPixel = 0;
  
    /**
     * Return pixel range set by user 
     * @return - first and last pixel if limit is set (set to 0,0 by default)
     */
    public int[] getMinMaxPixels() {
        int[] ret = new int[2];
        ret[0] = m_firstPixel;
        ret[1] = m_lastPixel;
        return ret;
    }
    
    /**
     * Limits the array of data to user-defined pixel range
     * As the result only user-defined range of coefficients, residuals and R squared 
     * will be displayed/ stored.
     * Boolean variable isLimited will be set to true and used by display functions
     * to provide information to user.
     * 
     * @param firstPixel - index of the first pixel in the range
     * @param lastPixel - index of the last pixel in the range
     */
    public void limitRange(int firstPixel, int lastPixel){
        // Indices refer to the current arrays. After an earlier limit they count from the old
        // firstPixel, not from sensor pixel 0. Indices out of range make System.arraycopy throw.
        int totalPix = m_coeff_low.length;
        int limitedPix = lastPixel - firstPixel + 1;
        // Acts only when the range is strictly shorter than the data. Example: with 2048 pixels,
        // limitRange(0, 2047) gives limitedPix 2048 and changes nothing. isLimited stays false, so
        // the statistics keep skipping pixel 0.
        if (totalPix > 0 && 
           ((totalPix - limitedPix) > 0)){ // there is something to limit
            // One scratch buffer of limitedPix values is reused for every one-dimensional array
            // below.
            double[] temp = new double[limitedPix];
            
//Range limit  low temperature regression
            System.arraycopy(m_errorResidual, firstPixel, temp, 0, limitedPix);
            m_errorResidual = new double[limitedPix];
            System.arraycopy(temp, 0, m_errorResidual, 0, limitedPix);
            
            System.arraycopy(m_rSqLow, firstPixel, temp, 0, limitedPix);
            m_rSqLow = new double[limitedPix];
            System.arraycopy(temp, 0, m_rSqLow, 0, limitedPix);
            
            // have to limit array of vectors - coefficients
            int numCoeff = m_coeff_low[0].length;
            double[][] tempCoeff = new double[limitedPix][numCoeff];
            for (int i = firstPixel; i <= lastPixel; i++){
                System.arraycopy(m_coeff_low[i], 0, tempCoeff[i - firstPixel], 0, numCoeff);
            }
            m_coeff_low = new double[limitedPix][numCoeff];
            for (int i = 0; i < limitedPix; i++){
                System.arraycopy(tempCoeff[i], 0, m_coeff_low[i], 0, numCoeff);
            }
            m_cat.info( "low coeff  limit is completed");
            
            m_cat.info( "starting temperature coefficients");
            // limit the data for the high temperatures
// R Square
// MSE
            for (int i = 0; i < m_temperatures.length; i++){
                
                double[] rSqHigh = m_rSqHigh_List.get(i);
                System.arraycopy(rSqHigh, firstPixel, temp, 0, limitedPix);
                rSqHigh = new double[limitedPix];
                System.arraycopy(temp, 0, rSqHigh, 0, limitedPix);
                m_rSqHigh_List.set(i, rSqHigh);
                
                double[] mseHigh = m_mseHigh_List.get(i);
                System.arraycopy(mseHigh, firstPixel, temp, 0, limitedPix);
                mseHigh = new double[limitedPix];
                System.arraycopy(temp, 0, mseHigh, 0, limitedPix);
                m_mseHigh_List.set(i, mseHigh);
                
                double[][] coeff = m_highRegressionCoeff.get(i);
                int numCoff = coeff[0].length;
                
                double[][] t_coeff = new double[limitedPix][numCoff];
                for (int j = firstPixel; j <= lastPixel; j++){
                    System.arraycopy(coeff[j], 0, t_coeff[j - firstPixel], 0, numCoff);
                }
                // Rows are copied into t_coeff, so the stored entry no longer shares rows with the
                // full-range array.
                m_highRegressionCoeff.set(i, t_coeff);
            }
            // set the limit flag and range
            isLimited = true;
            m_firstPixel = firstPixel;
            m_lastPixel = lastPixel;
            
        }
    }

    /**
     * Returns number of pixels
     * @return size of low temperature coefficients array
     */
    public int getNumberOfCalibPixels(){
        // After limitRange this is the limited pixel count.
        return m_coeff_low.length;
    }
    
/**
 * Returns 2d array of low coefficients.
 * @return low regression coefficients [pixel num][coefficient]
 */
    public double[][] getLowCoeficents(){
        // Returns the internal array, so changes made by the caller alter the calibration data.
        return m_coeff_low;
}

/**
 * Get R square for low temperature regression
 * @return adjusted R square for each pixel
 */
public double[] getRsqLow(){
    return m_rSqLow;
    }

/**
 * Method returns array with information about calibration
 * @return array contains number of pixels, RSQ values 
 * (mean, min, max), and min/max/mean of errors
 * If user did not limit the range, then information will exclude 
 * odd (first) pixel
 */
public double[] getLowStatistics(){
    // Slots 0..6 follow getLowStatHeading and slot 7 stays 0. Slots 4..6 summarise the root error
    // mean square from lowRegressionCalculator.
    double[] ret = new double[8];// number of pixels, Mean-Min-Max(RSQ), min-max-mean(MSE) 
    
    if (isLimited){ // do not exclude the first pixel
        ret[0] = m_coeff_low.length;
        ret[1] = com.imsl.stat.Summary.mean(m_rSqLow);
        ret[2] = com.imsl.stat.Summary.minimum(m_rSqLow);
        ret[3] = com.imsl.stat.Summary.maximum(m_rSqLow);

        ret[4] = com.imsl.stat.Summary.minimum(m_errorResidual);
        ret[5] = com.imsl.stat.Summary.maximum(m_errorResidual);
        ret[6] = com.imsl.stat.Summary.mean(m_errorResidual);
    }
    else{ // exclude the first pixel. Odd
        // Pixel 0 is dropped while no range is set, so at least two pixels are needed.
        ret[0] = m_coeff_low.length - 1;
        double[] temp = new double[m_rSqLow.length - 1];
        System.arraycopy(m_rSqLow, 1, temp, 0, temp.length);
        ret[1] = com.imsl.stat.Summary.mean(temp);
        ret[2] = com.imsl.stat.Summary.minimum(temp);
        ret[3] = com.imsl.stat.Summary.maximum(temp);

        double[] MSE = new double[m_errorResidual.length - 1];
        System.arraycopy(m_errorResidual, 1, MSE, 0, MSE.length);
        ret[4] = com.imsl.stat.Summary.minimum(MSE);
        ret[5] = com.imsl.stat.Summary.maximum(MSE);
        ret[6] = com.imsl.stat.Summary.mean(MSE);
    }
    return ret;
}

/**
 * Returns string containing headings for the array returned by getLowStatistics method
 * @return colon separated string with column headings
 */
public String getLowStatHeading(){
        String ret = "Pixels:  [rSq_mean] :  Min  :  Max : MSE_min : MSE_max : MSE_mean";
        return ret;
}

/**
 * Returns number of temperature points
 * @return number/size of the high temperature regression 
 */
public int getNumTemperaturePoints(){
    // Counts stored regressions. This grows with every executeHighRegression call, not with
    // m_temperatures.
    return m_highRegressionCoeff.size();
}

/**
 * Array of temperatures for which regression is developed
 * @return Returns correspondent temperatures
 */
public int[] getTemperatures(){
    return m_temperatures;
}

/**
 * Calculates statistic info for the each Temperature coefficient calibration
 * @return 2D array containing array for each temperature. Elements in the position:
 * [0] - Temperature, 
 * [1] - Number of pixels in set, 
 * [2] - Average MSE, 
 * [3] - Mean RSQ, 
 * [4] - Minimal RSQ, 
 * [5] - Maximal RSQ 
 */
public double[][] getStatisticForTempRegression(){
    // One row per temperature. The high lists are read by the same index, so each temperature
    // needs a stored entry.
    double[][] ret = new double[m_temperatures.length][6];
    
    int numPoints = m_temperatures.length;
    for (int i = 0; i < numPoints; i++){
        ret[i][0] = m_temperatures[i];
        double[] temp = m_mseHigh_List.get(i);
        if (isLimited){
            ret[i][1] = temp.length;
            ret[i][2] = com.imsl.stat.Summary.mean(temp);
            temp = m_rSqHigh_List.get(i);
            ret[i][3] = com.imsl.stat.Summary.mean(temp);
            ret[i][4] = com.imsl.stat.Summary.minimum(temp);
            ret[i][5] = com.imsl.stat.Summary.maximum(temp);
        }
        else{ // ignore the first pixel
           // Pixel 0 is skipped as in getLowStatistics, so the count in [1] is one less than the
           // stored length.
           double[] mse_lim = new double[temp.length - 1];
           System.arraycopy(temp, 1, mse_lim, 0, mse_lim.length);
            
           ret[i][1] = mse_lim.length;
           ret[i][2] = com.imsl.stat.Summary.mean(mse_lim);
           
           temp = m_rSqHigh_List.get(i);
           double[] rSq_lim = new double[temp.length - 1];
           System.arraycopy(temp, 1, rSq_lim, 0, rSq_lim.length);
           
           ret[i][3] = com.imsl.stat.Summary.mean(rSq_lim);
           ret[i][4] = com.imsl.stat.Summary.minimum(rSq_lim);
           ret[i][5] = com.imsl.stat.Summary.maximum(rSq_lim);
        }
    }   
    return ret;
}

/**
 * Colon separated string with the headings for the columns in the 2D array returned 
 * by getStatisticForTempRegression method
 * @return colon separated string
 */
public String getTemperatureStatHeading(){
    String ret = " Num    T[C] : Pixels : [MSE] : [RSq] : Min : Max";
    return ret;
}

/**
 * Method to process dark currentcalibration files for multiple temperatures
 * @param dir - directory containing multiple spectrum files for currently 
 * selected temperatures in .csv format
 * @return false if loading failed
 */
public boolean loadDataTemperature(String dir){
    //select directory for spectrum files
    boolean ret = true;
    
    try{
        // collect multiple spectra
        File[] files = Handler.instance().listDirectory(dir, "Select Dark currrent measurement files", "csv");
        if (files != null && files.length > 0){
            int length = files.length;
            for (int i = 0; i < length; i++){
                if (files[i].isDirectory())continue;
                IntensitySpectrum sp = new IntensitySpectrum();
                // Files that do not parse are skipped without failing the load.
                if (sp.parseSpectrum(files[i]) != null){
                    // Appends to spectra from earlier calls, so loading twice mixes both sets.
                    m_specs = (IntensitySpectrum[])ArrayUtils.add(m_specs, sp);
                }
            } // for
            // sort data according to temperature
            Arrays.sort(m_specs, new TemperatureComparator());
            
            // If no file parsed, m_specs is null here. The sort above then throws and the method
            // returns false.
            IntensitySpectrum[] spec = null;
            boolean firstPass = true;
            boolean newSet = true;
            int currentTemp = 0;
            // Groups consecutive equal temperatures. A differing temperature closes the current
            // group and starts the next one, and the following iteration records that group's
            // temperature.
            for (int i = 0; i < m_specs.length; i++){
                 
                int temp = m_specs[i].getTemperature();
                if (newSet){
                    currentTemp = temp;
                    m_temperatures = ArrayUtils.add(m_temperatures, temp);
                    newSet = false;
                }
                if (temp == currentTemp){
                    spec = (IntensitySpectrum[])ArrayUtils.add(spec, m_specs[i]);                    
                }
                else{
                    newSet = true;
                    // firstPass stays true until a group is accepted, so the integration times
                    // come from the first non-empty group.
                    if (processSpecsSet(spec, firstPass)){
                        spec = null;
                        firstPass = false;
                    }
                    spec = (IntensitySpectrum[])ArrayUtils.add(spec, m_specs[i]);
                }
            } // for
            

            // Process last collected spectra set
            processSpecsSet(spec, firstPass);
            // sort data according intTime for futher processing
            Arrays.sort(m_specs);
            
        }// if data available
    }
    catch(Exception ex){
        // Any exception turns into false. Spectra and groups added before the failure remain.
        ret = false;
    }
        
     return ret;
}

/**
 * Transfers one group of data (for a temperature) to working array
 * Assign integration times, if it is first set 
 * @param spec - one set of data for single temperature
 * @param firstPass true if processing first set
 * @return true for success
 */
private boolean processSpecsSet(IntensitySpectrum[] spec, boolean firstPass){
    boolean ret = true;
    
    if (spec != null && spec.length > 0){
       double[][] data = new double[spec.length][]; //for one particular temperature
       // The natural order of IntensitySpectrum fixes the row order. On the first pass it also
       // fixes the order of m_intTimeFull.
       Arrays.sort(spec);
       for(int i = 0; i < spec.length; i++){
           data[i] = spec[i].getData();
           if (firstPass){
// collect integration times only for the first pass (first temperature)
               m_intTimeFull = ArrayUtils.add(m_intTimeFull, spec[i].getIntegrationTime());
           }
       }
       
       if (m_tempSpectra == null){
           m_tempSpectra = new ArrayList<>();
       }
       
       // Appended in call order, which follows the ascending temperature sort, so index i matches
       // m_temperatures[i].
       m_tempSpectra.add(data);
       }
    else{
        ret = false;
    }
    return ret;
}

/** 
 * Find index of the first integration time from 10 ms up in the array of Integration times
 * @return that index if present, -1 otherwise
 */
private int findIndex10(){
    int ret = -1;
    for (int i = 0; i < m_intTimeFull.length; i++){
        // With ascending times this is the boundary between the low and high ranges.
        if (m_intTimeFull[i] >= 10.){
            ret = i;
            break;
        }
    }
    return ret;
}

/**
 * Method to calculate full temperature calibration for dark background
 * for the data previously loaded into the system.
 */
public void processCalibrationdata(){
    
    //********high temperature calibration**********////////////
    executeHighRegression();
    //****************low temperature calibration*************/////////// 
    prepareLowRegression();
    // Must follow prepareLowRegression. Both residual steps read m_rSqLow, and
    // calculateResidualHigh sizes its per-temperature arrays from it.
    calculateResidualLow();
    calculateResidualHigh();
}

/**
 * Method to print the results of regression
 * @param index - index of the temperature
 */
private void printResults(int index){
    
    // Prints four inherited coefficients per pixel, so it must run after prepareRegression and
    // before the next setData.
    System.out.println("Temperature: " + m_temperatures[index]);
    double[] rsq = getRSquared();
    double[][] coeff = getCoefficients();

    for (int i = 0; i < rsq.length; i++){
        System.out.println("Pixel:" + i + 
                "Coff:" + coeff[i][0] + "," + coeff[i][1] + "," + coeff[i][2] + "," + coeff[i][3] +
                "Rsq= " + rsq[i]);
    }
}

/**
 * Method to save the results of regression to permanent storage
 */
private void storeRegression(){
    if (m_highRegressionCoeff == null){
        m_highRegressionCoeff = new ArrayList<>();
    }
    if (m_rSqHigh_List == null){
        m_rSqHigh_List = new ArrayList<>();
    }
    if (m_mseHigh_List == null){
        m_mseHigh_List = new ArrayList<>();
    }
    // Each pixel row is copied, so later changes to the inherited arrays cannot alter entries
    // already stored.
    double[][] coeff = new double[m_coeff.length][];
    for (int i = 0; i < m_coeff.length; i++){
        coeff[i] = ArrayUtils.clone(m_coeff[i]);
    }
    m_highRegressionCoeff.add(coeff);
    m_rSqHigh_List.add(ArrayUtils.clone(m_rSq));
    m_mseHigh_List.add(ArrayUtils.clone(m_mse));
}

/**
 * Method to execute multiple regression based on the data previously loaded
 */
public void executeHighRegression(){
    int num = 0;
    // Each call appends one stored regression per temperature, so calling it twice doubles the
    // lists.
    for (int i = 0; i < m_temperatures.length; i++){
        double[][] data = m_tempSpectra.get(i);
         // find index for 10 ms
        if (m_index_10 < 0){
            // Computed once and cached. At least one integration time must be 10 or more; with -1
            // the copy below throws.
            m_index_10 = findIndex10();
            // allocate array
            m_intTimes = new double[m_intTimeFull.length - m_index_10];
            System.arraycopy(m_intTimeFull, m_index_10, m_intTimes, 0, m_intTimes.length);
        }
        // Example: with 20 integration times and 10 first reached at index 12, num = 8 and rows
        // 12..19 are fitted.
        num = m_intTimeFull.length - m_index_10;
        //skip collections with integration times less than 10ms (index_10)
        double[][] dataSubset = new double[num][];
        // A group with more spectra than the first overflows dataSubset, and one with fewer leaves
        // null rows.
        for (int j = m_index_10; j < data.length; j++){
            dataSubset[j - m_index_10] = data[j];
        } 
        setData(dataSubset);
        // perform calibration
        prepareRegression();
        printResults(i);
        storeRegression();
    }
}

/**
 * Method to prepare lower temperature regression coefficients
 * Calculates average data
 * @return always null; reserved for R squared limits
 */
public double[] prepareLowRegression(){
    double[] minMax = null;       //not used
    
    double[][] ret = new double[m_index_10 + 1][];
    //*************1. Low temperature calibration for averaged temperature*********//
    // average data over the multiple temperatures for integration times up to 10 ms (index m_index_10)
    int numTemp = m_temperatures.length;
    int numPixels = 0;
    
    for (int i = 0; i < m_temperatures.length; i++){
        double[][] data = m_tempSpectra.get(i);
        numPixels = data[0].length;
        for (int j = 0; j <= m_index_10; j++){
            double[] subset = data[j];
            // Rows are allocated from the first temperature only, so every temperature must have
            // the same pixel count.
            if (i == 0){
                ret[j] = new double[numPixels];
            }
            for (int k = 0; k < numPixels; k++){
                // Dividing each term by numTemp gives the mean over temperatures. Example: values
                // 4 and 6 at two temperatures give 2 + 3 = 5.
                ret[j][k] += (subset[k]/numTemp);
            }
        }
    }
    // prepare integration times for linear regression y = a0 + a1*x1 + a2 * x4 
    // where x1 = intTIme; x4 = log(intTime)**2
    double[] intTimes = new double[m_index_10 + 1];
    System.arraycopy(m_intTimeFull, 0, intTimes, 0, m_index_10 + 1);
    double[] intTimesLog2 = new double[intTimes.length];
    double[] intTimesLog = new double[intTimes.length];
    for (int i = 0; i < intTimes.length; i++){
        // Integration times must be positive, because the log of 0 is negative infinity.
        intTimesLog[i] = Math.log(intTimes[i]);
        intTimesLog2[i] = intTimesLog[i] * intTimesLog[i];
    }
    //prepare output array
    double[][] regressionData = DoubleMatrix.transpose(ret);
    int numPix = regressionData.length;
    m_coeff_low = new double[numPix][];
    m_errorResidual = new double[numPix]; 
    m_rSqLow = new double[numPix];
    //regression for each pixel
    for ( int i = 0; i < numPix; i++){
        lowRegressionCalculator(regressionData[i], intTimes, intTimesLog, intTimesLog2, i);
    }
    // Example: 2048 pixels with m_firstPixel 0 give m_lastPixel 2047.
    m_lastPixel = m_firstPixel + numPixels - 1;
    return minMax;
}

/**
 * Method for the averaged data to calculate RSq and MSE for calibration
 * Limits information to exclude potentially incorrect 0th pixel
 * @return array with rSqLow.min, rSqLow.max
 */
public double[] calculateResidualLow(){

    // Needs at least two pixels, because pixel 0 is left out of every figure.
    double[] rSq = new double[m_rSqLow.length - 1];
    System.arraycopy(m_rSqLow, 1, rSq, 0, rSq.length);

    double[] minMax = UtilsLeo.findMinMax(rSq);
    m_cat.info("RSquare adjusted");
    m_cat.info("Min=" + minMax[0] + " Max=" + minMax[1]);
    m_cat.info("Mean rSq= " + com.imsl.stat.Summary.mean(rSq));
    
    double[] MSE = new double[m_errorResidual.length - 1];
    System.arraycopy(m_errorResidual, 1, MSE, 0, MSE.length);
    double[] MSE_range = UtilsLeo.findMinMax(MSE);
    m_cat.info("MSE");
    m_cat.info("Min=" + MSE_range[0] + " Max=" + MSE_range[1]);

    return minMax;
}

/**
 * Method for the multiple temperature data to calculate RSq and MSE for calibration
 * Limits information to exclude potentially incorrect 0th pixel
 * @return array with the lowest and the highest of the per-temperature minimal RSq
 */
public double[] calculateResidualHigh(){
    double[] minMax = null;
    double[] minRsq = null;
    double[] maxRsq = null;
    double[] meanRsq = null;
    
    double[] minMse = null;
    double[] maxMse = null;
    double[] meanMse = null;
    
    m_cat.info( "******* Residual High results ****** " );
    
    for ( int i = 0; i < m_temperatures.length; i++){
        double[] rsq = m_rSqHigh_List.get(i);
   
        // The length comes from m_rSqLow, not rsq. The low regression must have run, and each
        // stored high array must be at least that long.
        double[] rSq_lim = new double[m_rSqLow.length - 1];
        System.arraycopy(rsq, 1, rSq_lim, 0, rSq_lim.length);
        minMax = UtilsLeo.findMinMax(rSq_lim);

        m_cat.info( "Temperature: " + m_temperatures[i]);
        m_cat.info( "RSq[min, max, mean]: " + minMax[0] + " - " + minMax[1] + " - " + 
               com.imsl.stat.Summary.mean(rSq_lim));

        double[] mse = m_mseHigh_List.get(i);
        
        double[] mse_lim = new double[mse.length - 1];
        System.arraycopy(mse, 1, mse_lim, 0, mse_lim.length);

        m_cat.info( "Sqrt(MSE)[min, max, mean]: " + com.imsl.stat.Summary.minimum(mse_lim) + " - " + 
                com.imsl.stat.Summary.maximum(mse_lim) + " - " + com.imsl.stat.Summary.mean(mse_lim));
        
        minRsq = ArrayUtils.add(minRsq, minMax[0]); 
        maxRsq = ArrayUtils.add(maxRsq, minMax[1]); 
        meanRsq = ArrayUtils.add(meanRsq, com.imsl.stat.Summary.mean(rSq_lim));
        
        minMse = ArrayUtils.add(minMse, com.imsl.stat.Summary.minimum(mse_lim));
        maxMse = ArrayUtils.add(maxMse, com.imsl.stat.Summary.maximum(mse_lim));
        meanMse = ArrayUtils.add(meanMse, com.imsl.stat.Summary.mean(mse_lim));
    }
    
    m_cat.info("******************** Summary of averaged results ******************");
    
    m_cat.info("Rsq:    Min     Max      Mean");
    m_cat.info(com.imsl.stat.Summary.minimum(minRsq) +  " : " + 
            com.imsl.stat.Summary.maximum(maxRsq) + " : " +
    com.imsl.stat.Summary.mean(meanRsq));
   
    m_cat.info("Sqrt(MSE):    Min     Max      Mean");
    m_cat.info(com.imsl.stat.Summary.minimum(minMse) +  " : " + 
            com.imsl.stat.Summary.maximum(maxMse) + " : " +
    com.imsl.stat.Summary.mean(meanMse));
    
    // Reuses the last temperature's findMinMax array. [0] becomes the lowest per-temperature
    // minimum R-square and [1] the highest.
    minMax[0] = com.imsl.stat.Summary.minimum(minRsq);
    minMax[1] = com.imsl.stat.Summary.maximum(minRsq);
    
    return minMax;
}

// low temperature calibration
private void lowRegressionCalculator(double[] y, double[] x1, double[] xlog, double[] xlog2, int pixel){
    // Two regressors plus an intercept give three coefficients per pixel: b0, then b1 for intTime,
    // then b2 for log(intTime) squared.
    LinearRegression reg = new LinearRegression(2, true);
    // two regressors (intTime, log(intTime)**2) with intercept
    int length = y.length;
    for (int i = 0; i < length; i++){
        double[] input = new double[2];
        input[0] = x1[i];
        input[1] = xlog2[i];
        reg.update(input, y[i]);
    }
    // With n points there are n - 3 error degrees of freedom. At least four points (m_index_10 >=
    // 3) are needed for a usable error mean square.
    m_coeff_low[pixel] = reg.getCoefficients();
    ANOVA an = reg.getANOVA();
    m_rSqLow[pixel] = an.getAdjustedRSquared();
    // Stored as the square root of the error mean square, in the units of the spectrum values.
    m_errorResidual[pixel] = Math.sqrt(an.getErrorMeanSquare());
}

/**
 * Method to transfer low temperature regression data to image for further processing
 * @return true if the data have been sucessfully transfered
 */
public boolean transferLowRegressionData(){
    boolean ret = false;
    try{
        // Any exception is logged and reported as false.
        ret = SystemImage.getInstance().getSnapshot().getCalibData().setData(m_coeff_low);
    }
    catch(Exception ex){
      m_cat.error("Problem with data transfer to the Image", ex);
    }
    return ret;
}

/**
 * Method is designed to transfer the data for spectrometer temperature to the image
 * @param seq - number of temperature set
 * @return true if the data have been sucessfully transfered
 */
public boolean transferTemperatureRegData(byte seq){
    boolean ret = false;
    // A negative seq passes this test, but get then throws; that exception is caught and logged.
    if (seq < m_highRegressionCoeff.size()){
        try{
            final CalibDataImage image_ = SystemImage.getInstance().getSnapshot().getCalibData();//[pixels][coefficients]
            image_.setSequenceNumber(seq);
            ret = image_.setData(m_highRegressionCoeff.get(seq));
        }
        catch(Exception ex){
            m_cat.error("Problem with data transfer to the Image", ex);
        }
    } 
    else m_cat.warn("Seq = " + seq + " exceeds available data");
    return ret;
}

    public static void main(String[] arg){
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        
        DarkCurrentTemperatureCalibration calib = new DarkCurrentTemperatureCalibration();
        calib.loadDataTemperature(null);
        // Order matters. The high regression fixes m_index_10, which the low regression needs, and
        // the residual steps need both.
        calib.executeHighRegression();
        calib.prepareLowRegression();
        calib.calculateResidualLow();
        calib.calculateResidualHigh();
        calib.limitRange(0, 2047);
        calib.transferTemperatureRegData((byte)0);
        
    }

}
