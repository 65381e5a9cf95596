/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart;

public interface ChartDataModelListener {

    void modelChanged(ChartDataModelChangeEvent event);
}
