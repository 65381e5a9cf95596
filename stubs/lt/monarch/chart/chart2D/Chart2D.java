/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Series;

/**
 * A 2D chart: its objects drawn over one plot area, with an x axis and a y axis at either side.
 * It calls its repaint hook when a model of its series changes.
 */
public class Chart2D {

    private ChartObject[] m_objects = new ChartObject[0];
    private Axis2DY m_rightAxis;
    private final List<BoxZoomer> m_plugins = new ArrayList<>();
    private Runnable m_repaint = () -> { };

    public void setObjects(ChartObject[] objects) {
        m_objects = objects.clone();
        for (ChartObject object : m_objects) {
            if (object instanceof Series) {
                ((Series) object).getModel().addListener(e -> m_repaint.run());
            }
        }
    }

    public ChartObject[] getObjects() {
        return m_objects.clone();
    }

    public void setXAxis(Axis2DX axis) {
        // the x axis is drawn as one of the objects
    }

    public void setYAxis(Axis2DY axis) {
        setLeftYAxis(axis);
    }

    public void setLeftYAxis(Axis2DY axis) {
        axis.setRight(false);
    }

    public void setRightYAxis(Axis2DY axis) {
        m_rightAxis = axis;
        axis.setRight(true);
    }

    public void addPlugin(BoxZoomer plugin) {
        m_plugins.add(plugin);
    }

    public List<BoxZoomer> getPlugins() {
        return m_plugins;
    }

    public void setRepaintHook(Runnable repaint) {
        m_repaint = repaint;
    }

    /**
     * @return the plot area inside the bounds, leaving room for the axes
     */
    public Rectangle getPlotArea(Rectangle bounds) {
        int right = m_rightAxis != null ? 85 : 20;
        return new Rectangle(bounds.x + 85, bounds.y + 10, Math.max(10, bounds.width - 85 - right),
                Math.max(10, bounds.height - 55));
    }

    public void paint(Graphics2D g, Rectangle bounds) {
        Rectangle plot = getPlotArea(bounds);
        for (ChartObject object : m_objects) {
            Shape clip = g.getClip();
            if (object instanceof Series) {
                g.clip(plot);
            }
            object.draw(g, plot);
            g.setClip(clip);
        }
    }
}
