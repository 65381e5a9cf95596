/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.mapper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Maps values of a range to 0..1 over the visible part of it. The view range is the visible part
 * as fractions of the whole (0..1 shows everything).
 */
public class AxisMapper {

    protected final NormalizedMathRange m_range;
    protected final NormalizedMathRange m_viewRange = new NormalizedMathRange(0.0, 1.0);
    protected int m_precision = 1;
    protected int m_minimumSteps = 5;

    public AxisMapper(double min, double max) {
        m_range = new NormalizedMathRange(min, max);
    }

    public NormalizedMathRange getRange() {
        return m_range;
    }

    public NormalizedMathRange getViewRange() {
        return m_viewRange;
    }

    public void setRange(double min, double max) {
        m_range.setRange(min, max);
    }

    public void setPrecision(int precision) {
        m_precision = precision;
    }

    public void setMinimumSteps(int steps) {
        m_minimumSteps = steps;
    }

    public double getVisibleMin() {
        return m_range.getMin() + m_viewRange.getMin() * (m_range.getMax() - m_range.getMin());
    }

    public double getVisibleMax() {
        return m_range.getMin() + m_viewRange.getMax() * (m_range.getMax() - m_range.getMin());
    }

    /**
     * @return the value's place in the visible part, 0 at its start and 1 at its end
     */
    public double map(double value) {
        double span = getVisibleMax() - getVisibleMin();
        return span == 0 ? 0.5 : (value - getVisibleMin()) / span;
    }

    /**
     * @return the value at a place of the visible part
     */
    public double unmap(double fraction) {
        return getVisibleMin() + fraction * (getVisibleMax() - getVisibleMin());
    }

    /**
     * @return evenly spaced tick values over the visible part, at least the minimum steps
     */
    public double[] ticks() {
        int steps = Math.max(Math.min(m_minimumSteps, 20), 4);
        double[] ret = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            ret[i] = unmap((double) i / steps);
        }
        return ret;
    }

    public String format(double value) {
        return new BigDecimal(value).setScale(Math.max(0, m_precision), RoundingMode.HALF_UP).toPlainString();
    }
}
