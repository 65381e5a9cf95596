/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.chart), which no registry serves:
 * chart helpers over the lt.monarch.chart stand-in.
 */
package tfcomp.utils.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.Series;
import lt.monarch.chart.chart2D.StockDataModel;

/**
 * Draws a StockDataModel: mode 1 as candles from minimum to maximum, mode 2 as a line through the open values.
 */
public class ScienceSeries extends Series {

    private final StockDataModel m_model;
    private Color m_candleColor = Color.RED;
    private int m_drawMode = 2;

    public ScienceSeries(StockDataModel model, IntegerAxisMapper xMapper, TFCScrollMathAxisMapper yMapper) {
        super(xMapper, yMapper);
        m_model = model;
    }

    @Override
    public AbstractChartDataModel getModel() {
        return (AbstractChartDataModel) m_model;
    }

    public void setCandleColor(Color color) {
        m_candleColor = color;
    }

    public void setDrawMode(int mode) {
        m_drawMode = mode;
    }

    private double px(Rectangle plot, int i) {
        return plot.x + m_xMapper.map(value(m_model.getXValueAt(i))) * plot.width;
    }

    private double py(Rectangle plot, double v) {
        return plot.y + plot.height - m_yMapper.map(v) * plot.height;
    }

    @Override
    public void draw(Graphics2D g, Rectangle plot) {
        int count = m_model.getValueCount();
        if (m_drawMode == 1) {
            g.setColor(m_candleColor);
            for (int i = 0; i < count; i++) {
                double x = px(plot, i);
                double top = py(plot, m_model.getMaximumValue(i));
                double bottom = py(plot, m_model.getMinimumValue(i));
                if (bottom - top >= 1) {
                    g.drawLine((int) x, (int) top, (int) x, (int) bottom);
                    g.drawLine((int) x - 2, (int) top, (int) x + 2, (int) top);
                    g.drawLine((int) x - 2, (int) bottom, (int) x + 2, (int) bottom);
                }
            }
            return;
        }
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                path.moveTo(px(plot, i), py(plot, m_model.getOpenValue(i)));
            } else {
                path.lineTo(px(plot, i), py(plot, m_model.getOpenValue(i)));
            }
        }
        g.setColor(m_lineColor);
        g.setStroke(new BasicStroke(1.2f));
        g.draw(path);
    }
}
