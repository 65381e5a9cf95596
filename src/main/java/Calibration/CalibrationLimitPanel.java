/*
 * Builds a Swing panel that shows the limits of an instrument's calibration and lets the user pick
 * a pixel range inside them. The panel is a four-column grid of label and text-field pairs. The
 * first two rows are read-only and are filled through setValues: pixel count, temperature-point
 * count, and minimum and maximum temperature. The third row holds the editable start and end
 * pixels, which are written with setPixelsRange and read back as integers with getPixelsRange.
 */
package Calibration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tfcomp.utils.Handler;

/**
 * Panel to populate information for range of the instrument.
 */
public class CalibrationLimitPanel extends JPanel {
    /**
     * Start pixel field, the first element of the range that setPixelsRange writes and
     * getPixelsRange reads.
     */
    JTextField tf_min;
    /**
     * End pixel field, the second element of the same range.
     */
    JTextField tf_max;
    JTextField tf_numPixels;
    JTextField tf_numPoints;
    JTextField tf_minTemp;
    JTextField tf_maxTemp;
    public CalibrationLimitPanel() {
        // Passing true asks JPanel for double buffering before the child components are built.
        super(true);
        initComponents();
    }
    
    /**
     * One GridBagConstraints object is reused for every cell, so each gridx or gridy change
     * carries over to all later cells. The top insets of 10 are set once and apply to every row.
     */
    private void initComponents() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gbl);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        JLabel lbl_00 = new JLabel("Pixels");
        gbl.setConstraints(lbl_00, gbc);
        this.add(lbl_00);
        gbc.gridx = 1;
        // The tips array is refilled in place before each later createTextField call instead of
        // being reallocated.
        String[] tips = {"Total number of pixels", "Calibrated in the detector"};
        tf_numPixels = Handler.instance().createTextField("0", 100, 20, tips);
        // The first two rows are display-only and are changed only through setValues.
        tf_numPixels.setEditable(false);
        gbl.setConstraints(tf_numPixels, gbc);
        this.add(tf_numPixels);
        gbc.gridx = 2;
        JLabel lbl_02 = new JLabel("Temperature Pts");
        gbl.setConstraints(lbl_02, gbc);
        this.add(lbl_02);
        gbc.gridx = 3;
        tips[0] = "Number of temperature points";
        tips[1] = "Available in the calibration data";
        tf_numPoints = Handler.instance().createTextField("0", 100, 20, tips);
        tf_numPoints.setEditable(false);
        gbl.setConstraints(tf_numPoints, gbc);
        this.add(tf_numPoints);
        gbc.gridx = 0;
        gbc.gridy = 1;
        JLabel lbl_10 = new JLabel("Min. Temperature");
        gbl.setConstraints(lbl_10, gbc);
        this.add(lbl_10);
        gbc.gridx = 1;
        tips[0] = "Minumum teperature point";
        tips[1] = "Available in  calibration data";
        tf_minTemp = Handler.instance().createTextField("0", 100, 20, tips);
        tf_minTemp.setEditable(false);
        gbl.setConstraints(tf_minTemp, gbc);
        this.add(tf_minTemp);
        gbc.gridx = 2;
        JLabel lbl_12 = new JLabel("Max. Temperature");
        gbl.setConstraints(lbl_12, gbc);
        this.add(lbl_12);
        gbc.gridx = 3;
        tips[0] = "Miximum teperature point";
        tf_maxTemp = Handler.instance().createTextField("0", 100, 20, tips);
        tf_maxTemp.setEditable(false);
        gbl.setConstraints(tf_maxTemp, gbc);
        this.add(tf_maxTemp);
        gbc.gridx = 0;
        gbc.gridy = 2;
        JLabel lbl_20 = new JLabel("Start Pixel");
        gbl.setConstraints(lbl_20, gbc);
        this.add(lbl_20);
        gbc.gridx = 1;
        tips[0] = "First pixels of the detector";
        tips[1] = "that is calibrated";
        // The start and end pixel fields stay editable because they hold the user's chosen range.
        tf_min = Handler.instance().createTextField("0", 100, 20, tips);
        gbl.setConstraints(tf_min, gbc);
        this.add(tf_min);
        gbc.gridx = 2;
        JLabel lbl_22 = new JLabel("End Pixel");
        gbl.setConstraints(lbl_22, gbc);
        this.add(lbl_22);
        gbc.gridx = 3;
        tips[0] = "Last pixels of the detector";
        tips[1] = "that is calibrated";
        tf_max = Handler.instance().createTextField("0", 100, 20, tips);
        gbl.setConstraints(tf_max, gbc);
        this.add(tf_max);
    }

    /**
     * Integers are written as decimal text, so a value of 512 shows as "512".
     */
    public void setValues(int numPixels, int numTempPts, int minTemp, 
                            int maxTemp) {
        tf_numPixels.setText(String.valueOf(numPixels));
        tf_numPoints.setText(String.valueOf(numTempPts));
        tf_minTemp.setText(String.valueOf(minTemp));
        tf_maxTemp.setText(String.valueOf(maxTemp));
        
    }

    /**
     * Expects an array of at least two elements: index 0 is the start pixel and index 1 is the end
     * pixel. Elements beyond index 1 are ignored.
     */
    public void setPixelsRange(int[] pix) {
        tf_min.setText(String.valueOf(pix[0]));
        tf_max.setText(String.valueOf(pix[1]));
    }

    /**
     * Trims whitespace before parsing, so " 12 " reads as 12. Empty or non-integer text makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public int[] getPixelsRange() {
        int[] ret = new int[2];
        ret[0] = Integer.parseInt(tf_min.getText().trim());
        ret[1] = Integer.parseInt(tf_max.getText().trim());
        return ret;
    }

    public void showPanel() {
    }

    /**
     * Stand-alone launcher that configures logging and the look and feel, then shows the panel in
     * an option dialog with Limit and Cancel buttons.
     */
    public static void main(String[] arg) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        CalibrationLimitPanel testPanel = new CalibrationLimitPanel();
        String[] options = {"Limit", "Cancel"};
        Handler.instance().popOptionDialog(testPanel, 
                                    "Limiting Calibration range", "info", options, options[0]);
    }

}
