/*
 * Drives a temperature-stepped dark signal calibration. It polls the detector temperature and,
 * each time the reading sits near a whole degree at least two degrees above the last accepted
 * point, runs the inherited measurement at that rounded temperature. Before the loop it reads the
 * flash header and copies its pixel range into the spectrometer image. The accepted point is a
 * field shared by both methods, and the loop ends once it reaches the maximum.
 */
package Calibration;

import net.SpectrometerConstants;

import org.apache.log4j.Category;

import procimg.ImageSnapshot;
import procimg.SystemImage;
import procimg.Temperature_Image;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

/**
 * Executor for obtaining temperature dark signal calibration.
 */
public class DarkCalibrationTempExecutor extends DarkSignalCalibrationExecutor {
    private static final Category m_cat = 
        Category.getInstance(DarkCalibrationTempExecutor.class);
    // Minimum temperature.
    public static final int MIN_TEMP = 10;
    // Maximum temperature.
    public static final int MAX_TEMP = 44;
    // Tolerance about temperature value.
    public static final float TOLERANCE = (float) 0.25;
    public static final int STEP_TEMPERATURE = 2;
    private static final int THREAD_SLEEP = 4000;
    /**
     * Starts two degrees below the minimum, so the first accepted reading must be at least 10
     * degrees.
     */
    private float lastTemperaturePoint = MIN_TEMP - STEP_TEMPERATURE;
    private long startTime;

    private float getNextTemperature() {
	float ret = (float) 0.0;
	boolean hasNext = false;
	ImageSnapshot snap = SystemImage.getInstance().getSnapshot();
	Temperature_Image image = snap.getSpectrometerImage().getTempImage();
	while (!hasNext) {
	    // request the current detector temperature
	    m_client.sendRequest(SpectrometerConstants.READ_TEMPERATURE, 0);
	    float temp = image.getDetectorTemperature();
	    m_cat.info("Temperature:" + temp);
	    // A reading is accepted only when it is within 0.25 of an integer and at least 2 above the
	    // last point. With the last point at 10, a reading of 11.8 is refused because 11.8 - 10 =
	    // 1.8, while 12.1 is accepted and stores 12.
	    if (Math.abs(temp - Math.rint(temp)) <= TOLERANCE) {
		if (temp - lastTemperaturePoint >= STEP_TEMPERATURE) {
		    lastTemperaturePoint = (float) Math.rint(temp);
		    ret = temp;
		    hasNext = true;
		    m_cat.info("Next temperature point=" + temp);
		    double timeInt = ((double) System.currentTimeMillis() - (double) startTime)/(double) 1000;
		    m_cat.info("Time from start:" + UtilsLeo.trimDoubleToString(timeInt, 3));
		}
	    }
	    // Polls every four seconds with no limit on attempts; an interrupted sleep is logged and
	    // polling continues.
	    if (!hasNext) {
		try {
		    Thread.sleep(THREAD_SLEEP);
		} catch (InterruptedException ex) {
		    m_cat.warn("Thread interrupted while sleeping", ex);
		}
	    }
	}
	return ret;
    }

    public void measureDarkTempCalibration(int collType) {
	m_cat.info("Starting temperature calibration loop");
	ImageSnapshot snap = SystemImage.getInstance().getSnapshot();
	// read the flash header
	m_client.sendRequest(SpectrometerConstants.READ_FROM_FLASH, 0);
	m_cat.info("Read flsh");
	int firstPix = snap.getFlashImage().getFirstPixel();
	snap.getSpectrometerImage().setFirstPixel(firstPix);
	int numPix = snap.getFlashImage().getNumPixels();
	snap.getSpectrometerImage().setNumberPixels(numPix);
	m_cat.info("First Pixel=" + firstPix + " : Number pixels=" + numPix);
	startTime = System.currentTimeMillis();
	while (lastTemperaturePoint < MAX_TEMP) {
	    float temp = getNextTemperature();
	    measure(collType, (int) Math.rint(temp));
	}
    }

    public static void main(String[] arg) {
	Handler.instance().configureLog();
	DarkCalibrationTempExecutor executor = new DarkCalibrationTempExecutor();
	String dir = "E:\\ellipsometry\\Development\\SpectrometerDevelopment\\CalibrationVis\\SpecVis25\\TempTest";
	// The connection is attempted only if the directory was accepted.
	if (!executor.setFileDiretory(dir) || !executor.connectClient(0)) {
	    m_cat.error("Cannot create " + dir + " or connect the spectrometer");
	    return;
	}
	executor.measureDarkTempCalibration(COLLECTION_TYPE_BOTH);
    }
}
