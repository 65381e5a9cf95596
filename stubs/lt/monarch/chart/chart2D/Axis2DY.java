/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.mapper.AxisMapper;

public class Axis2DY extends Axis2D {

    private boolean m_right;

    public Axis2DY(AxisMapper mapper) {
        super(mapper);
    }

    void setRight(boolean right) {
        m_right = right;
    }

    @Override
    public void draw(Graphics2D g, Rectangle plot) {
        drawAxis(g, plot, m_right ? 1 : -1);
    }
}
