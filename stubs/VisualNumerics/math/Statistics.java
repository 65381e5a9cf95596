/*
 * Stand-in for the commercial IMSL library (VisualNumerics.math.Statistics), which no registry serves.
 */
package VisualNumerics.math;

import org.apache.commons.math3.stat.StatUtils;

public class Statistics {

    public static double average(double[] x) {
        return StatUtils.mean(x);
    }

    /**
     * Sample standard deviation (n - 1).
     */
    public static double standardDeviation(double[] x) {
        return Math.sqrt(StatUtils.variance(x));
    }

    public static double minimum(double[] x) {
        return StatUtils.min(x);
    }

    public static double maximum(double[] x) {
        return StatUtils.max(x);
    }
}
