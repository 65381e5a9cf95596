/*
 * Fits a dark-current model for each detector pixel from measurements taken at several integration
 * times. loadData reads CSV spectra and collects one data row plus one integration time per file.
 * prepareRegression then turns this into per-pixel series and runs a least-squares fit of signal
 * against time t, ln t and (ln t)² for each pixel. The results are kept as coefficient, adjusted
 * R² and root-mean-square-error arrays. transferCalibrationData copies the coefficients into the
 * system image's calibration data, so it must follow a successful load.
 */
package Calibration;

import VisualNumerics.math.DoubleMatrix;

import com.imsl.stat.ANOVA;
import com.imsl.stat.LinearRegression;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import procimg.SystemImage;

import tfcomp.utils.Handler;

/**
 * Calibration data fro dark current.
 */
public class DarkCurrentCalib {
    private static final Category m_cat = 
            Category.getInstance(DarkCurrentCalib.class);
    /**
     * Indexed by measurement file, then pixel, until prepareRegression transposes it.
     */
    private double[][] m_data;
    protected double[] m_intTimes;
    /**
     * One coefficient array per pixel, as returned by the regression.
     */
    protected double[][] m_coeff;
    protected double[] m_rSq;
    protected double[] m_mse;

    public double[][] getCoefficients() {
        return m_coeff;
    }

    public double[] getRSquared() {
        return m_rSq;
    }

    /**
     * Returns true without loading anything when the selection is null or empty. If no file
     * parses, specs stays null and Arrays.sort throws; that exception, like any other, is caught
     * and yields false.
     */
    public boolean loadData(String dir) {
        boolean ret = true;
        IntensitySpectrum[] specs = null;
        try {
            File[] files = Handler.instance().listDirectory(dir, "Select Dark currrent measurement files",
                    "csv");
            if (files != null && files.length > 0) {
                int length = files.length;
                for (int i=0; i<length; i++) {
                    if (!files[i].isDirectory()) {
                        IntensitySpectrum sp = new IntensitySpectrum();
                        if (sp.parseSpectrum(files[i]) != null) {
                            specs = (IntensitySpectrum[]) ArrayUtils.add(specs, sp);
                        }
                    }
                }
                // Sorting uses IntensitySpectrum's natural ordering, and m_data and m_intTimes are
                // then filled in that same order so their rows stay paired.
                Arrays.sort(specs);                
                length = specs.length;
                m_data = new double[length][];
                m_intTimes = new double[length];
                for (int i=0; i<length; i++) {
                    m_data[i] = specs[i].getData();
                    m_intTimes[i] = specs[i].getIntegrationTime();
                }
                prepareRegression();
            }
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    protected void prepareRegression() {
        // After transposing, each row holds one pixel's signal across all files, and the row
        // length is the number of measurements.
        double[][] data = DoubleMatrix.transpose(m_data);
        int length = data[0].length;
        double[] x2 = new double[length];
        double[] x3 = new double[length];
        for (int i=0; i<length; i++) {
            // Example: an integration time of 10 gives x2 = ln 10 ≈ 2.303 and x3 ≈ 5.302. A time
            // of zero or less gives -Infinity or NaN here.
            x2[i] = Math.log(m_intTimes[i]);
            x3[i] = x2[i]*x2[i];
        }
        int numPix = data.length;
        m_coeff = new double[numPix][];
        m_rSq = new double[numPix];
        m_mse = new double[numPix];
        for (int i=0; i<numPix; i++) {
            regressionCalculator(data[i], m_intTimes, x2, x3, i);
        }
    }

    private void regressionCalculator(double[] y, double[] x1, double[] x2, double[] x3,
                                      int pixel) {
        // Three regressors plus an intercept, so each pixel gets four coefficients with the
        // intercept first.
        LinearRegression reg = new LinearRegression(3, true);
        int length = y.length;
        for (int i=0; i<length; i++) {
            // Each observation is the triple (t, ln t, (ln t)²) paired with that pixel's signal at
            // time t.
            double[] input1 = new double[3];
            input1[0] = x1[i];
            input1[1] = x2[i];
            input1[2] = x3[i];
            reg.update(input1, y[i]);
        } 
        
        m_coeff[pixel] = reg.getCoefficients();
        ANOVA an = reg.getANOVA();
        m_rSq[pixel] = an.getAdjustedRSquared();
        // Stores the square root of the error mean square, the residual standard error in signal
        // units.
        m_mse[pixel] = Math.sqrt(an.getErrorMeanSquare());
    }

    /**
     * Returns false, and logs the error, if the image, snapshot or calibration data cannot be
     * reached.
     */
    public boolean transferCalibrationData() {
        boolean ret = false;
        try {
            SystemImage.getInstance().getSnapshot().getCalibData().setData(m_coeff);
            ret = true;
        } catch (Exception ex) {
            m_cat.error("Problem with data transfer to the Image", ex);
        }
        return ret;
    }

    /**
     * The rows of the argument are stored by reference, so later changes to the caller's arrays
     * show up in m_data.
     */
    protected void setData(double[][] data) {
        m_data = new double[data.length][data[0].length];
        for (int i=0; i<data.length; i++) {
            m_data[i] = data[i];
        }
    }

    public static void main(String[] arg) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        DarkCurrentCalib calib = new DarkCurrentCalib();
        calib.loadData(null);
    }

}
