/*
 * Stand-in for the commercial IMSL library (com.imsl.stat.LinearRegression), which no registry serves.
 * The least-squares fit is handed on to commons-math3, for any number of observations.
 */
package com.imsl.stat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Multiple linear regression, fed one observation at a time.
 */
public class LinearRegression {

    private final int m_numVariables;
    private final boolean m_intercept;
    private final List<double[]> m_x = new ArrayList<>();
    private final List<Double> m_y = new ArrayList<>();
    private OLSMultipleLinearRegression m_fit;

    public LinearRegression(int nVariables, boolean intercept) {
        m_numVariables = nVariables;
        m_intercept = intercept;
    }

    public void update(double[] x, double y) {
        m_x.add(x.clone());
        m_y.add(y);
        m_fit = null;
    }

    /**
     * The least-squares fit of the observations so far, made once.
     */
    private OLSMultipleLinearRegression fit() {
        if (m_fit != null) {
            return m_fit;
        }
        OLSMultipleLinearRegression ols = new LeastSquares();
        ols.setNoIntercept(!m_intercept);
        double[] y = new double[m_y.size()];
        for (int i = 0; i < y.length; i++) {
            y[i] = m_y.get(i);
        }
        ols.newSampleData(y, m_x.toArray(new double[0][]));
        m_fit = ols;
        return ols;
    }

    /**
     * @return the intercept (when fitted) first, then one coefficient per variable
     */
    public double[] getCoefficients() {
        return fit().estimateRegressionParameters();
    }

    public ANOVA getANOVA() {
        OLSMultipleLinearRegression ols = fit();
        int parameters = m_numVariables + (m_intercept ? 1 : 0);
        return new ANOVA(ols.calculateRSquared(), ols.calculateResidualSumOfSquares(), m_y.size(), parameters);
    }

    /**
     * commons-math3's least squares, which asks for more observations than predictors, made to fit fewer too:
     * a singular value decomposition solves a system of any shape, and with fewer observations than parameters
     * its answer is the least-squares one of least norm (an exact fit, for observations that differ).
     */
    private static class LeastSquares extends OLSMultipleLinearRegression {

        @Override
        protected void validateSampleData(double[][] x, double[] y) {
            // any number of observations; newSampleData still refuses none
        }

        @Override
        protected RealVector calculateBeta() {
            if (getX().getRowDimension() < getX().getColumnDimension()) {
                return new SingularValueDecomposition(getX()).getSolver().solve(getY());
            }
            return super.calculateBeta();
        }

        /**
         * Observations that do not spread, as a single one, are fitted exactly: all of their variance is explained.
         */
        @Override
        public double calculateRSquared() {
            return calculateTotalSumOfSquares() == 0 ? 1.0 : super.calculateRSquared();
        }
    }
}
