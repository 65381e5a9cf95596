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

    private String m_lastLabel;

    public IntegerAxisMapper(String[] labels, int min, int max) {
        super(min, max);
        m_precision = 0;
        m_lastLabel = labels != null && labels.length > 0 ? labels[labels.length - 1] : null;
    }

    public void setVisibleRange(double from, double to) {
        m_viewRange.setRange(from, to);
    }

    /**
     * The axis now reaches the value given, with its label.
     */
    public void updateMapper(int value, String label) {
        m_lastLabel = label;
        setRange(m_range.getMin(), Math.max(value, m_range.getMin() + 1));
    }

    public String getLastLabel() {
        return m_lastLabel;
    }
}
