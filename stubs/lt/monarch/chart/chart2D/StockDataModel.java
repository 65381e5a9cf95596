/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import lt.monarch.chart.ChartDataModel2D;

/**
 * Points with an open, close, minimum and maximum value each.
 */
public interface StockDataModel extends ChartDataModel2D {

    double getOpenValue(int index);

    double getCloseValue(int index);

    double getMinimumValue(int index);

    double getMaximumValue(int index);
}
