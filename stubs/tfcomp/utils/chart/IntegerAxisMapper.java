/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.chart), which no registry serves:
 * chart helpers over the lt.monarch.chart stand-in.
 */
package tfcomp.utils.chart;

import lt.monarch.chart.mapper.AxisMapper;

/**
 * An axis of whole numbers (a measurement sequence) that grows as values arrive.
 */
public class IntegerAxisMapper extends AxisMapper {

    public IntegerAxisMapper(String[] labels, int min, int max) {
        super(min, max);
        m_precision = 0;
    }

    public void setVisibleRange(double from, double to) {
        m_viewRange.setRange(from, to);
    }

    /**
     * The axis now reaches the value given; its ticks are numbered, so the label is not drawn.
     */
    public void updateMapper(int value, String label) {
        setRange(m_range.getMin(), Math.max(value, m_range.getMin() + 1));
    }

}
