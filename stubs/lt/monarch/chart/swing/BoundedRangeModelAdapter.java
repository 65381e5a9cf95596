/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.swing;

import javax.swing.DefaultBoundedRangeModel;

import lt.monarch.chart.mapper.NormalizedMathRange;

/**
 * A scroll bar model over a view range: the bar's value and extent are the visible part of 0..maximum,
 * and moving the bar moves the view.
 */
public class BoundedRangeModelAdapter extends DefaultBoundedRangeModel {

    private final NormalizedMathRange m_view;
    private boolean m_updating;

    public BoundedRangeModelAdapter(NormalizedMathRange view) {
        m_view = view;
        view.addChangeListener(e -> fromView());
        addChangeListener(e -> toView());
        fromView();
    }

    @Override
    public void setMaximum(int maximum) {
        super.setMaximum(maximum);
        fromView();
    }

    private void fromView() {
        if (m_updating) {
            return;
        }
        m_updating = true;
        int max = getMaximum();
        int value = (int) Math.round(m_view.getMin() * max);
        int extent = Math.max(1, (int) Math.round((m_view.getMax() - m_view.getMin()) * max));
        setRangeProperties(value, Math.min(extent, max - value), 0, max, false);
        m_updating = false;
    }

    private void toView() {
        if (m_updating || getMaximum() == 0) {
            return;
        }
        m_updating = true;
        double max = getMaximum();
        m_view.setRange(getValue() / max, (getValue() + getExtent()) / max);
        m_updating = false;
    }
}
