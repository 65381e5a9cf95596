/*
 * Stand-in for the commercial IMSL library (com.imsl.stat.Summary), which no registry serves.
 */
package com.imsl.stat;

import org.apache.commons.math3.stat.StatUtils;

public class Summary {

    public static double mean(double[] x) {
        return StatUtils.mean(x);
    }

    public static double minimum(double[] x) {
        return StatUtils.min(x);
    }

    public static double maximum(double[] x) {
        return StatUtils.max(x);
    }
}
