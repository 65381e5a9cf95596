/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import java.awt.Rectangle;

/**
 * Zooms both axes to a box dragged over the plot; reset shows everything again.
 */
public class BoxZoomer {

    private final Axis2D m_xAxis;
    private final Axis2D m_yAxis;

    public BoxZoomer(Axis2D xAxis, Axis2D yAxis) {
        m_xAxis = xAxis;
        m_yAxis = yAxis;
    }

    /**
     * @param plot the plot area
     * @param box  the box dragged, in the same coordinates
     */
    public void zoom(Rectangle plot, Rectangle box) {
        Rectangle r = box.intersection(plot);
        if (r.width < 3 || r.height < 3) {
            return;
        }
        zoomAxis(m_xAxis, (double) (r.x - plot.x) / plot.width, (double) (r.x + r.width - plot.x) / plot.width);
        zoomAxis(m_yAxis, (double) (plot.y + plot.height - r.y - r.height) / plot.height,
                (double) (plot.y + plot.height - r.y) / plot.height);
    }

    private static void zoomAxis(Axis2D axis, double from, double to) {
        double min = axis.getMapper().getViewRange().getMin();
        double span = axis.getMapper().getViewRange().getMax() - min;
        axis.getMapper().getViewRange().setRange(min + from * span, min + to * span);
    }

    public void reset() {
        m_xAxis.getMapper().getViewRange().setRange(0.0, 1.0);
        m_yAxis.getMapper().getViewRange().setRange(0.0, 1.0);
    }
}
