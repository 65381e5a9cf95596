/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.mapper.AxisMapper;

/**
 * Grid lines at the ticks of both mappers.
 */
public class Grid extends ChartObject {

    private final AxisMapper m_xMapper;
    private final AxisMapper m_yMapper;

    public Grid(PlaneMapper2D plane, AxisMapper xMapper, AxisMapper yMapper) {
        m_xMapper = xMapper;
        m_yMapper = yMapper;
    }

    @Override
    public void draw(Graphics2D g, Rectangle plot) {
        g.setColor(new Color(225, 225, 225));
        for (double tick : m_xMapper.ticks()) {
            int x = plot.x + (int) Math.round(m_xMapper.map(tick) * plot.width);
            g.drawLine(x, plot.y, x, plot.y + plot.height);
        }
        for (double tick : m_yMapper.ticks()) {
            int y = plot.y + plot.height - (int) Math.round(m_yMapper.map(tick) * plot.height);
            g.drawLine(plot.x, y, plot.x + plot.width, y);
        }
        g.setColor(Color.GRAY);
        g.drawRect(plot.x, plot.y, plot.width, plot.height);
    }
}
