/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.mapper.AxisMapper;

public class Axis2DX extends Axis2D {

    public Axis2DX(AxisMapper mapper) {
        super(mapper);
    }

    @Override
    public void draw(Graphics2D g, Rectangle plot) {
        drawAxis(g, plot, 0);
    }
}
