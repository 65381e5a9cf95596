/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

/**
 * The flat plane of a 2D chart: x to the right, y upwards.
 */
public class PlaneMapper2D {
}
