/*
 * Counts the dark-current CSV files for each temperature in a directory and logs whether each
 * temperature has the expected number of files. The constructor builds the table of temperature
 * suffixes first. It then loads and counts the files, and checks the counts only when loading
 * ended without an exception. The suffix table and the counter array share indices, so a file
 * whose name ends in a known suffix increments the counter at that same index.
 */
package Calibration;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;

/**
 * Utility to check consistency of the temperature calibration data.
 */
public class CheckTempFilesConsstentcy {
    private static Category m_cat = 
        Category.getInstance(CheckTempFilesConsstentcy.class);
    private int minTemp = 11;
    private int maxTemp = 43;
    private int m_numInt = 30;
    private int[] m_counter;
    private String[] m_tempStr;
    int m_numTemp;
    public CheckTempFilesConsstentcy(String dir) {
        init();
        if (loadData(dir)) {
            checkCounter();
        }
        
    }
    private void init() {
        // With bounds 11 and 43 this gives 1 + 32/2 = 17 temperatures (11, 13, ..., 43), each
        // stored as a suffix such as "_11".
        m_numTemp = 1 + (maxTemp-minTemp)/2;
        m_counter = new int[m_numTemp];
        m_tempStr = new String[m_numTemp];
        for (int i=0; i<m_numTemp; i++) {
            int temp = minTemp + 2*i;
            m_tempStr[i] = "_" + String.valueOf(temp);
        }
    }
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
                    	String name = files[i].getName();
                    	if (name.indexOf("_") > 0) {
                    		// Takes the text from the last underscore up to the last dot, so
                    		// "dark_25.csv" yields "_25". A name without a dot makes substring
                    		// throw, which ends the whole loop through the catch below.
                    		String nameEnd = name.substring(name.lastIndexOf("_"), 
                    				name.lastIndexOf("."));
                    		int index = ArrayUtils.indexOf(m_tempStr, nameEnd);
                    		if (index >= 0) {
                    			m_counter[index]++;
                    		}
                    	}
                    }
                }
            }
        } catch (Exception ex) {
        	m_cat.error("Problem", ex);
        	ret = false;
        }
        return ret;
    }
    private void checkCounter() {
    	for (int i=0; i<m_numTemp; i++) {
    		// A temperature passes only with exactly 30 files; fewer and more are both reported.
    		if (m_counter[i] == m_numInt) {
    			m_cat.info(m_tempStr[i] + ": consistent");
    		} else {
    			m_cat.warn(m_tempStr[i] + ": PROBLEM");
    		}
    	}
    }

    public static void main(String[] arg) {
        Handler.instance().configureLog();
        String dir = "E:\\ellipsometry\\Development\\SpectrometerDevelopment\\CalibrationVis\\SpecVis24\\TempTest";
        new CheckTempFilesConsstentcy(dir);
    }


}
