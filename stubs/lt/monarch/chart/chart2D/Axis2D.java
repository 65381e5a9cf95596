/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.mapper.AxisMapper;

/**
 * An axis: ticks with their values and a title, drawn beside the plot area.
 */
public abstract class Axis2D extends ChartObject {

    protected final AxisMapper m_mapper;
    protected String m_title = "";
    protected int m_titlePosition;

    protected Axis2D(AxisMapper mapper) {
        m_mapper = mapper;
    }

    public AxisMapper getMapper() {
        return m_mapper;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public void setTitlePosition(int position) {
        m_titlePosition = position;
    }

    /**
     * Draws the x axis below the plot, or a y axis at the left or right of it.
     */
    protected void drawAxis(Graphics2D g, Rectangle plot, int side) {
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        for (double tick : m_mapper.ticks()) {
            String label = m_mapper.format(tick);
            if (side == 0) {
                int x = plot.x + (int) Math.round(m_mapper.map(tick) * plot.width);
                int y = plot.y + plot.height;
                g.drawLine(x, y, x, y + 4);
                g.drawString(label, x - fm.stringWidth(label) / 2, y + 4 + fm.getAscent());
            } else {
                int y = plot.y + plot.height - (int) Math.round(m_mapper.map(tick) * plot.height);
                int x = side < 0 ? plot.x : plot.x + plot.width;
                g.drawLine(x, y, x + 4 * side, y);
                int tx = side < 0 ? x - 6 - fm.stringWidth(label) : x + 6;
                g.drawString(label, tx, y + fm.getAscent() / 2);
            }
        }
        if (m_title == null || m_title.isEmpty()) {
            return;
        }
        int w = fm.stringWidth(m_title);
        if (side == 0) {
            g.drawString(m_title, plot.x + (plot.width - w) / 2, plot.y + plot.height + 8 + 2 * fm.getHeight());
        } else {
            AffineTransform saved = g.getTransform();
            int x = side < 0 ? plot.x - 60 : plot.x + plot.width + 60 + fm.getAscent();
            g.translate(x, plot.y + (plot.height + w) / 2);
            g.rotate(-Math.PI / 2);
            g.drawString(m_title, 0, 0);
            g.setTransform(saved);
        }
    }
}
