/*
 * Stand-in for the commercial IMSL library (com.imsl.stat.ANOVA), which no registry serves.
 */
package com.imsl.stat;

/**
 * Analysis of variance of a fitted regression.
 */
public class ANOVA {

    private final double m_rSquared;
    private final double m_errorSumOfSquares;
    private final int m_observations;
    private final int m_parameters;

    ANOVA(double rSquared, double errorSumOfSquares, int observations, int parameters) {
        m_rSquared = rSquared;
        m_errorSumOfSquares = errorSumOfSquares;
        m_observations = observations;
        m_parameters = parameters;
    }

    /**
     * R squared adjusted for the degrees of freedom, as a fraction.
     */
    public double getAdjustedRSquared() {
        int df = m_observations - m_parameters;
        return df > 0 ? 1.0 - (1.0 - m_rSquared) * (m_observations - 1) / df : m_rSquared;
    }

    /**
     * Residual sum of squares over its degrees of freedom.
     */
    public double getErrorMeanSquare() {
        int df = m_observations - m_parameters;
        return df > 0 ? m_errorSumOfSquares / df : 0.0;
    }
}
