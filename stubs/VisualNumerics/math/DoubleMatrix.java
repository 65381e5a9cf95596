/*
 * Stand-in for the commercial IMSL library (VisualNumerics.math.DoubleMatrix), which no registry serves.
 */
package VisualNumerics.math;

import org.apache.commons.math3.linear.MatrixUtils;

public class DoubleMatrix {

    public static double[][] transpose(double[][] a) {
        return MatrixUtils.createRealMatrix(a).transpose().getData();
    }
}
