/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.UtilsLeo), which no registry serves.
 */
package tfcomp.utils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import javax.swing.JFrame;

/**
 * String checks and conversions, simple statistics and window placement.
 */
public class UtilsLeo {

    private static JFrame s_frame;

    public static boolean isDoubleString(String value) {
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static boolean isFloatString(String value) {
        return isDoubleString(value);
    }

    public static boolean isIntegerString(String value) {
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static boolean isValidDoubleString(String value, double min, double max) {
        return isDoubleString(value) && stringToDouble(value) >= min && stringToDouble(value) <= max;
    }

    public static boolean isValidIntegerString(String value, int min, int max) {
        return isIntegerString(value) && Integer.parseInt(value.trim()) >= min && Integer.parseInt(value.trim()) <= max;
    }

    /**
     * @return the number, 0 when the text is not a number
     */
    public static double stringToDouble(String value) {
        return isDoubleString(value) ? Double.parseDouble(value.trim()) : 0.0;
    }

    public static float stringToFloat(String value) {
        return (float) stringToDouble(value);
    }

    public static String trimDoubleToString(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    public static String trimDoubleToStringExp(double value, int digits) {
        return String.format(Locale.US, "%." + digits + "E", value);
    }

    /**
     * @return the smallest and the largest value
     */
    public static double[] findMinMax(double[] data) {
        double[] ret = {Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double d : data) {
            ret[0] = Math.min(ret[0], d);
            ret[1] = Math.max(ret[1], d);
        }
        return ret;
    }

    public static double min(float[] data) {
        double ret = Double.MAX_VALUE;
        for (float d : data) {
            ret = Math.min(ret, d);
        }
        return ret;
    }

    public static double max(float[] data) {
        double ret = -Double.MAX_VALUE;
        for (float d : data) {
            ret = Math.max(ret, d);
        }
        return ret;
    }

    /**
     * Running mean: the mean of n values from the mean of the first n-1 and the n-th value.
     */
    public static double updateAverage(double average, int n, double value) {
        return average + (value - average) / n;
    }

    /**
     * Running sample standard deviation (Welford): from that of n values, their mean and the
     * new mean, to that of n+1 values.
     */
    public static double updateSTdev(double stDev, double value, double oldAverage, double newAverage, int n) {
        double sum = stDev * stDev * Math.max(0, n - 1) + (value - oldAverage) * (value - newAverage);
        return n > 0 ? Math.sqrt(Math.max(0.0, sum / n)) : 0.0;
    }

    public static void centerDialog(Window window) {
        window.setLocationRelativeTo(null);
    }

    /**
     * Sizes the window to the given percentages of the screen and centres it.
     */
    public static void sizeCenterDialog(Window window, int widthPercent, int heightPercent) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        window.setSize(screen.width * widthPercent / 100, screen.height * heightPercent / 100);
        centerDialog(window);
    }

    /**
     * The program's visible frame, or a hidden one, as owner of dialogs.
     */
    public static synchronized Frame getFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible()) {
                return frame;
            }
        }
        if (s_frame == null) {
            s_frame = new JFrame();
        }
        return s_frame;
    }
}
