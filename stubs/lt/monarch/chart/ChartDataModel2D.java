/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart;

/**
 * Points of a 2D chart: x and y values as numbers.
 */
public interface ChartDataModel2D {

    int getValueCount();

    Object getXValueAt(int index);

    Object getYValueAt(int index);
}
