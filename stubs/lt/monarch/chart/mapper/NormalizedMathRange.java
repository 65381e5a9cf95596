/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.mapper;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A range from a minimum to a maximum; tells its listeners when it changes.
 */
public class NormalizedMathRange {

    private double m_min;
    private double m_max;
    private final CopyOnWriteArrayList<ChangeListener> m_listeners = new CopyOnWriteArrayList<>();

    public NormalizedMathRange(double min, double max) {
        setRange(min, max);
    }

    /**
     * Sets the range; the smaller value is its minimum.
     */
    public void setRange(double min, double max) {
        m_min = Math.min(min, max);
        m_max = Math.max(min, max);
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : m_listeners) {
            listener.stateChanged(event);
        }
    }

    public double getMin() {
        return m_min;
    }

    public double getMax() {
        return m_max;
    }

    /**
     * The ticks are spread evenly over the visible range here, whatever the step.
     */
    public void setStep(double step) {
    }

    public void addChangeListener(ChangeListener listener) {
        m_listeners.add(listener);
    }

}
