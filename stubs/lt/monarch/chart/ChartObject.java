/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something a chart draws over its plot area.
 */
public abstract class ChartObject {

    /**
     * @param plot the plot area, in screen coordinates
     */
    public abstract void draw(Graphics2D g, Rectangle plot);
}
