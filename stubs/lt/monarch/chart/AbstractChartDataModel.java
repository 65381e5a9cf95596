/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model that tells its listeners when its values change.
 */
public abstract class AbstractChartDataModel implements ChartDataModel2D {

    private final CopyOnWriteArrayList<ChartDataModelListener> m_listeners = new CopyOnWriteArrayList<>();

    public void addListener(ChartDataModelListener listener) {
        m_listeners.add(listener);
    }

    public void fireModelChanged() {
        ChartDataModelChangeEvent event = new ChartDataModelChangeEvent(this);
        for (ChartDataModelListener listener : m_listeners) {
            listener.modelChanged(event);
        }
    }
}
