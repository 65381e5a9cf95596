/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.chart), which no registry serves:
 * chart helpers over the lt.monarch.chart stand-in.
 */
package tfcomp.utils.chart;

import lt.monarch.chart.mapper.AxisMapper;

/**
 * A numeric axis mapper whose range follows the data.
 */
public class TFCScrollMathAxisMapper extends AxisMapper {

    public TFCScrollMathAxisMapper(double min, double max) {
        super(min, max);
    }

    /**
     * Keeps the minimum and sets the maximum.
     */
    public void updateRange(double max) {
        setRange(m_range.getMin(), max);
    }
}
