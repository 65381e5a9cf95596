/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.Series;

/**
 * A line through the model's points.
 */
public class ConnectedSeries extends Series {

    private final AbstractChartDataModel m_model;

    public ConnectedSeries(AbstractChartDataModel model, Axis2DX xAxis, Axis2DY yAxis) {
        super(xAxis.getMapper(), yAxis.getMapper());
        m_model = model;
    }

    @Override
    public AbstractChartDataModel getModel() {
        return m_model;
    }

    @Override
    public void draw(Graphics2D g, Rectangle plot) {
        Path2D.Double path = new Path2D.Double();
        boolean started = false;
        int count = m_model.getValueCount();
        for (int i = 0; i < count; i++) {
            double x = value(m_model.getXValueAt(i));
            double y = value(m_model.getYValueAt(i));
            if (Double.isNaN(x) || Double.isNaN(y)) {
                continue;
            }
            double px = plot.x + m_xMapper.map(x) * plot.width;
            double py = plot.y + plot.height - m_yMapper.map(y) * plot.height;
            if (started) {
                path.lineTo(px, py);
            } else {
                path.moveTo(px, py);
                started = true;
            }
        }
        g.setColor(m_lineColor);
        g.setStroke(new BasicStroke(1.2f));
        g.draw(path);
    }
}
